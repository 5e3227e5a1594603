/*
 * Persists commands in MDM_COMMAND. insert writes every column, update changes the status and
 * update time by ID, batchUpdate repeats update for each model, and queryRecentCommand selects
 * rows by creation time. The row mapper turns the stored flag back into a boolean.
 */
package com.evvalio.emm.mdm.ios.dao;

import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.mvc.dao.DaoObject;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.emm.mdm.ios.model.CommandModel;
import com.evvalio.exception.AWSDataAccessException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * DAO for MDM_COMMAND rows, the commands sent to devices.
 */
public class CommandDao extends DaoObject<CommandModel> {

	@Override
	public String entityName() {
		return "MDM_COMMAND";
	}

	@Override
	public int insert(CommandModel model) throws AWSDataAccessException {
		Map<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("ID", model.getId());
		paramsMap.put("DEVICEUDID", model.getDeviceUdid());
		paramsMap.put("COMMAND", model.getCommand());
		paramsMap.put("EXT1", model.getExt1());
		paramsMap.put("EXT2", model.getExt2());
		paramsMap.put("STATUS", model.getStatus());
		// The boolean is stored as 1 or 0, and the row mapper treats only 1 as true.
		paramsMap.put("IOSMDM", model.isiOSMDM() ? 1 : 0);
		paramsMap.put("CREATETIME", model.getCreateTime());
		paramsMap.put("UPDATETIME", model.getUpdateTime());
		return DBSql.update(DBSql.getInsertStatement(entityName(), paramsMap), paramsMap);
	}

	/**
	 * Writes STATUS and UPDATETIME by ID, the only columns that change after insert.
	 */
	@Override
	public int update(CommandModel model) throws AWSDataAccessException {
		String sql = "UPDATE " + entityName() + " SET STATUS=?, UPDATETIME=? WHERE ID=?";
		// The parameter order follows the placeholders, with ID last for the WHERE clause.
		return DBSql.update(sql, new Object[] { model.getStatus(), model.getUpdateTime(), model.getId() });
	}

	public int batchUpdate(List<CommandModel> models) {
		// Adds up the values returned by each update call; an empty list gives 0.
		int r = 0;
		for (CommandModel model : models) {
			r += update(model);
		}
		return r;
	}

	/**
	 * Commands created in the last days, up to one day ahead of now.
	 */
	public List<CommandModel> queryRecentCommand(int days) {
		// The window ends one day after now; 24*60*60*1000 is 86,400,000, which fits in an int.
		Timestamp end = new Timestamp(new Date().getTime() + 24 * 60 * 60 * 1000);
		// The long literal keeps large day counts from overflowing. With days = 7 the start is the
		// end minus 7 days, which is 6 days before now, and with days = 1 the start is now itself.
		Timestamp start = new Timestamp(end.getTime() - days * 24 * 60 * 60 * 1000L);
		// BETWEEN includes both ends of the window.
		return query("CREATETIME between ? and ?", new Object[] { start, end }).list();
	}

	@Override
	public RowMapper<CommandModel> rowMapper() {
		return new CommandRowMapper();
	}

	private static class CommandRowMapper implements RowMapper<CommandModel> {

		@Override
		public CommandModel mapRow(ResultSet rs, int rowNum) throws SQLException {
			CommandModel model = new CommandModel();
			model.setId(rs.getString("ID"));
			model.setDeviceUdid(rs.getString("DEVICEUDID"));
			model.setCommand(rs.getString("COMMAND"));
			model.setExt1(rs.getString("EXT1"));
			model.setExt2(rs.getString("EXT2"));
			// getInt returns 0 for SQL NULL, so a row with no status reads as 0.
			model.setStatus(rs.getInt("STATUS"));
			model.setiOSMDM(rs.getInt("IOSMDM") == 1);
			model.setCreateTime(rs.getTimestamp("CREATETIME"));
			model.setUpdateTime(rs.getTimestamp("UPDATETIME"));
			return model;
		}
	}
}
