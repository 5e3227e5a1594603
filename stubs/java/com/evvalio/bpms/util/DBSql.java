package com.evvalio.bpms.util;

import com.evvalio.bpms.commons.database.ResultSetHandler;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.server.conf.HostConfig;
import com.evvalio.exception.AWSDataAccessException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;

/**
 * Stand-in of the host platform: JDBC access to the host database (HostConfig.jdbcUrl()).
 * Statements take positional ? parameters, or :name parameters from a map. Connections are kept
 * in a small pool, so a statement may run while another one's ResultSet is open.
 */
public final class DBSql {
	private static final Deque<Connection> IDLE = new ArrayDeque<Connection>();
	private static String poolUrl;

	private DBSql() {
	}

	private static Connection open(String url) throws SQLException {
		synchronized (IDLE) {
			if (!url.equals(poolUrl)) {
				for (Connection c : IDLE) {
					try {
						c.close();
					} catch (SQLException e) {
						// already unusable
					}
				}
				IDLE.clear();
				poolUrl = url;
			}
			while (!IDLE.isEmpty()) {
				Connection c = IDLE.pop();
				if (!c.isClosed()) {
					return c;
				}
			}
		}
		return DriverManager.getConnection(url, HostConfig.get("host.jdbc.user", "sa"), HostConfig.get("host.jdbc.password", ""));
	}

	private static void release(Connection c, String url) {
		synchronized (IDLE) {
			if (url.equals(poolUrl) && IDLE.size() < 8) {
				IDLE.push(c);
				return;
			}
		}
		try {
			c.close();
		} catch (SQLException e) {
			// nothing to do
		}
	}

	private static AWSDataAccessException fail(String sql, SQLException e) {
		return new AWSDataAccessException(e.getMessage() + " [SQL: " + sql + "]", e);
	}

	private static void bind(PreparedStatement ps, Object[] args) throws SQLException {
		if (args == null) {
			return;
		}
		for (int i = 0; i < args.length; i++) {
			Object v = args[i];
			if (v instanceof Boolean) {
				ps.setInt(i + 1, ((Boolean) v) ? 1 : 0);
			} else if (v instanceof java.util.Date && !(v instanceof java.sql.Date) && !(v instanceof Timestamp) && !(v instanceof java.sql.Time)) {
				ps.setTimestamp(i + 1, new Timestamp(((java.util.Date) v).getTime()));
			} else {
				ps.setObject(i + 1, v);
			}
		}
	}

	/** What runs on a prepared, bound statement. */
	private interface Work<T> {
		T run(PreparedStatement ps) throws SQLException;
	}

	/** Prepares the statement on a pooled connection, binds the arguments and runs the work. */
	private static <T> T run(String sql, Object[] args, Work<T> work) {
		String url = HostConfig.jdbcUrl();
		Connection c = null;
		try {
			c = open(url);
			try (PreparedStatement ps = c.prepareStatement(sql)) {
				bind(ps, args);
				return work.run(ps);
			}
		} catch (SQLException e) {
			throw fail(sql, e);
		} finally {
			if (c != null) {
				release(c, url);
			}
		}
	}

	/** Runs an INSERT, UPDATE or DELETE with positional parameters; returns the affected rows. */
	public static int update(String sql, Object... args) {
		return run(sql, args, PreparedStatement::executeUpdate);
	}

	/** Runs a statement whose :name parameters are taken from the map (null binds SQL NULL). */
	public static int update(String sql, Map<String, Object> params) {
		List<String> names = new ArrayList<String>();
		String jdbcSql = toPositional(sql, names);
		Object[] args = new Object[names.size()];
		for (int i = 0; i < args.length; i++) {
			args[i] = params.get(names.get(i));
		}
		return update(jdbcSql, args);
	}

	/** INSERT INTO table (K1,..) VALUES (:K1,..) over the map's keys. */
	public static String getInsertStatement(String table, Map<String, Object> columns) {
		StringBuilder cols = new StringBuilder();
		StringBuilder values = new StringBuilder();
		for (String key : columns.keySet()) {
			if (cols.length() > 0) {
				cols.append(',');
				values.append(',');
			}
			cols.append(key);
			values.append(':').append(key);
		}
		return "INSERT INTO " + table + " (" + cols + ") VALUES (" + values + ")";
	}

	/**
	 * First column of the first row as an int (0 when no row or NULL). A single String argument
	 * is the column label to read when the statement has no ? parameter.
	 */
	public static int getInt(String sql, Object... args) {
		boolean byLabel = args != null && args.length == 1 && args[0] instanceof String && countPlaceholders(sql) == 0;
		String column = byLabel ? (String) args[0] : null;
		Integer value = getObject(sql, (rs, rowNum) -> column == null ? rs.getInt(1) : rs.getInt(column), byLabel ? new Object[0] : args);
		return value == null ? 0 : value;
	}

	/** All rows mapped by the mapper, in a new mutable list. */
	public static <T> List<T> query(String sql, RowMapper<T> mapper, Object... args) {
		List<T> list = new ArrayList<T>();
		query(sql, rs -> {
			int row = 0;
			while (rs.next()) {
				list.add(mapper.mapRow(rs, row++));
			}
		}, args);
		return list;
	}

	/** Hands the open ResultSet (before its first row) to the handler. */
	public static void query(String sql, ResultSetHandler handler, Object... args) {
		run(sql, args, ps -> {
			try (ResultSet rs = ps.executeQuery()) {
				handler.handle(rs);
			}
			return null;
		});
	}

	/** The first row mapped, or null when there is none. */
	public static <T> T getObject(String sql, RowMapper<T> mapper, Object... args) {
		List<T> first = new ArrayList<T>(1);
		query(sql, rs -> {
			if (rs.next()) {
				first.add(mapper.mapRow(rs, 0));
			}
		}, args);
		return first.isEmpty() ? null : first.get(0);
	}

	/** Escapes LIKE wildcards with backslash, so the text matches literally. */
	public static String convertLike(String s) {
		if (s == null) {
			return null;
		}
		return s.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
	}

	private static int countPlaceholders(String sql) {
		int n = 0;
		boolean quoted = false;
		for (int i = 0; i < sql.length(); i++) {
			char ch = sql.charAt(i);
			if (ch == '\'') {
				quoted = !quoted;
			} else if (ch == '?' && !quoted) {
				n++;
			}
		}
		return n;
	}

	/** Replaces each :name outside quotes with ? and collects the names in order. */
	private static String toPositional(String sql, List<String> names) {
		StringBuilder out = new StringBuilder(sql.length());
		boolean quoted = false;
		int i = 0;
		while (i < sql.length()) {
			char ch = sql.charAt(i);
			if (ch == '\'') {
				quoted = !quoted;
			}
			if (!quoted && ch == ':' && i + 1 < sql.length() && Character.isJavaIdentifierStart(sql.charAt(i + 1))
					&& (i == 0 || sql.charAt(i - 1) != ':')) {
				int end = i + 1;
				while (end < sql.length() && Character.isJavaIdentifierPart(sql.charAt(end))) {
					end++;
				}
				names.add(sql.substring(i + 1, end));
				out.append('?');
				i = end;
				continue;
			}
			out.append(ch);
			i++;
		}
		return out.toString();
	}
}
