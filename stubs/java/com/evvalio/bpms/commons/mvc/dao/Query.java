package com.evvalio.bpms.commons.mvc.dao;

import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.pagination.SQLPagination;
import com.evvalio.bpms.util.DBSql;

import java.util.List;

/**
 * Stand-in of the host platform: a SELECT built by DaoObject, with ordering and paging (first row
 * 0).
 */
public class Query<T> {
	private final String select;
	private final RowMapper<T> mapper;
	private final Object[] args;
	private final StringBuilder order = new StringBuilder();

	Query(String select, RowMapper<T> mapper, Object[] args) {
		this.select = select;
		this.mapper = mapper;
		this.args = args == null ? new Object[0] : args;
	}

	/** Orders by the column, ascending unless desc() follows. */
	public Query<T> orderBy(String column) {
		order.append(order.length() == 0 ? " ORDER BY " : ", ").append(column);
		return this;
	}

	/** Makes the last orderBy descending. */
	public Query<T> desc() {
		if (order.length() > 0) {
			order.append(" DESC");
		}
		return this;
	}

	/** All rows, in a mutable list. */
	public List<T> list() {
		return DBSql.query(select + order, mapper, args);
	}

	/** rowCount rows starting at firstRow (0 is the first row), in a mutable list. */
	public List<T> list(int firstRow, int rowCount) {
		return DBSql.query(SQLPagination.getPaginitionSQL(select + order, firstRow, rowCount), mapper, args);
	}
}
