package com.evvalio.bpms.commons.pagination;

/**
 * Stand-in of the host platform: adds row paging to a complete SELECT. The first row is 0.
 */
public final class SQLPagination {

	private SQLPagination() {
	}

	/** The rows start .. start+rowCount-1 of the statement's result (LIMIT/OFFSET). */
	public static String getPaginitionSQL(String sql, int start, int rowCount) {
		return sql + " LIMIT " + Math.max(rowCount, 0) + " OFFSET " + Math.max(start, 0);
	}
}
