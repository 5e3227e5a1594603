package com.evvalio.bpms.commons.database;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Stand-in of the host platform: gets the whole ResultSet, positioned before the first row.
 */
public interface ResultSetHandler {
	void handle(ResultSet rs) throws SQLException;
}
