package com.evvalio.bpms.commons.mvc.dao;

import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.exception.AWSDataAccessException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in of the host platform: base of the DAOs over one table (entityName()) whose primary key
 * column is ID.
 */
public abstract class DaoObject<T> {

	public DaoObject() {
	}

	/** The table name. */
	public abstract String entityName();

	public abstract RowMapper<T> rowMapper();

	public abstract int insert(T model) throws AWSDataAccessException;

	public abstract int update(T model) throws AWSDataAccessException;

	/** Deletes the row with this ID; returns the deleted rows. */
	public int delete(Object id) throws AWSDataAccessException {
		return DBSql.update("DELETE FROM " + entityName() + " WHERE ID=?", id);
	}

	/** Sets the map's columns on the row with this ID; returns the updated rows. */
	protected int update(Object id, Map<String, Object> columns) throws AWSDataAccessException {
		StringBuilder sql = new StringBuilder("UPDATE ").append(entityName()).append(" SET ");
		List<Object> args = new ArrayList<Object>();
		for (Map.Entry<String, Object> e : columns.entrySet()) {
			if (!args.isEmpty()) {
				sql.append(',');
			}
			sql.append(e.getKey()).append("=?");
			args.add(e.getValue());
		}
		sql.append(" WHERE ID=?");
		args.add(id);
		return DBSql.update(sql.toString(), args.toArray());
	}

	/** The row with this ID, or null. */
	public T queryById(Object id) {
		return queryBy("ID=?", id);
	}

	/** The first row matching the WHERE fragment, or null. */
	protected T queryBy(String whereSql, Object... args) {
		return DBSql.getObject("SELECT * FROM " + entityName() + " WHERE " + whereSql, rowMapper(), args);
	}

	/** All rows of the table. */
	public Query<T> query() {
		return new Query<T>("SELECT * FROM " + entityName(), rowMapper(), new Object[0]);
	}

	/** The rows matching the WHERE fragment with positional ? arguments. */
	protected Query<T> query(String whereSql, Object... args) {
		return new Query<T>("SELECT * FROM " + entityName() + " WHERE " + whereSql, rowMapper(), args);
	}
}
