/*
 * Stores device handling log rows in MDM_HANDLELOG and maps them back to HandleLogModel objects.
 * insert builds a column-to-value map that DBSql turns into an INSERT. When a row is written, it
 * re-reads that row by id and puts the result into HandleLogCache. Reads use either the inherited
 * query builder or raw SQL, and every row passes through HandleLogRowMapper.
 */
package com.evvalio.emm.mdm.dao;

import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.mvc.dao.DaoObject;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.emm.mdm.cache.HandleLogCache;
import com.evvalio.emm.mdm.model.HandleLogModel;
import com.evvalio.exception.AWSDataAccessException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HandleLogDao extends DaoObject<HandleLogModel> {

	@Override
	public String entityName() {
		return "MDM_HANDLELOG";
	}

	@Override
	public int insert(HandleLogModel model) throws AWSDataAccessException {
		Map<String, Object> paramsMap = new HashMap<>();
		paramsMap.put("DEVICEID", model.getDeviceId());
		paramsMap.put("ID", model.getId());
		paramsMap.put("HANDLETIME", model.getHandleTime());
		paramsMap.put("HANDLETYPE", model.getHandleType());
		paramsMap.put("USERID", model.getUserId());
		// A null command id is left out of the map entirely, so the INSERT names no COMMANDID
		// column and the table definition decides its value.
		if(model.getCommandId() != null){
			paramsMap.put("COMMANDID", model.getCommandId());
		}
		int result = DBSql.update(DBSql.getInsertStatement(entityName(), paramsMap), paramsMap);
		if(result > 0){
			// The cache gets the row as the database stored it, not the caller's object. This
			// happens only after at least one row was written.
			model = queryById(model.getId());
			HandleLogCache.putModel(model);
		}
		return result;
	}

	public List<HandleLogModel> queryRecentHandleLogs(int days) {
		// The window ends one day after now and starts `days` days before that end. For days=7,
		// end = now + 86,400,000 ms and start = end − 604,800,000 ms, so the range is six days ago
		// to tomorrow. The long literal on the start line keeps large day counts from overflowing
		// int.
		Timestamp end = new Timestamp(new Date().getTime() + 24 * 60 * 60 * 1000);
		Timestamp start = new Timestamp(end.getTime() - days * 24 * 60 * 60 * 1000L);
		return query("HANDLETIME between ? and ?", new Object[] { start, end }).list();
	}

	/**
	 * Newest first. firstRow is the offset and rowCount the page size.
	 */
	public List<HandleLogModel> query(int firstRow, int rowCount) {
		return query().orderBy("HANDLETIME").desc().list(firstRow, rowCount);
	}

	/**
	 * Moves every log row of one device to a new device id in a single statement.
	 */
	public void updateDeviceId(String deviceId, String newDeviceId) {
		StringBuilder sql = new StringBuilder();
		sql.append("UPDATE ");
		sql.append(entityName());
		sql.append(" SET ");
		sql.append("DEVICEID").append("=?");
		sql.append(" WHERE ");
		sql.append("DEVICEID").append("=?");
		DBSql.update(sql.toString(), new Object[] { newDeviceId, deviceId });
	}

	public List<HandleLogModel> queryByDevice(String deviceId) {
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("DEVICEID").append("=?");
		// The device's log entries, newest first.
		return query(sqlBuilder.toString(), new Object[] { deviceId }).orderBy("HANDLETIME").desc().list();
	}

	public List<HandleLogModel> listByDevice(String deviceId){
		StringBuilder sqlBuilder = new StringBuilder();
		// This is an inner join on device, so each log row is repeated once per warning of that
		// device. For example, 3 logs and 2 warnings give 6 models, and a device with no warnings
		// gives none.
		sqlBuilder.append("select * from MDM_HANDLELOG h,MDM_WARNING w where h.deviceId=w.DEVICEID and w.DEVICEID=? order by h.HANDLETIME desc,w.WARNTIME desc");
		return DBSql.query(sqlBuilder.toString(),rowMapper(),new Object[]{deviceId});
	}
	@Override
	public RowMapper<HandleLogModel> rowMapper() {
		return new HandleLogRowMapper();
	}

	/**
	 * Reads columns by name. A NULL HANDLETYPE comes back from getInt as 0, while COMMANDID may
	 * stay null.
	 */
	private static class HandleLogRowMapper implements RowMapper<HandleLogModel> {

		@Override
		public HandleLogModel mapRow(ResultSet rs, int rowNum) throws SQLException {
			HandleLogModel model = new HandleLogModel();

			model.setId(rs.getString("ID"));
			model.setDeviceId(rs.getString("DEVICEID"));
			model.setHandleTime(rs.getTimestamp("HANDLETIME"));
			model.setHandleType(rs.getInt("HANDLETYPE"));
			model.setUserId(rs.getString("USERID"));
			model.setCommandId(rs.getString("COMMANDID"));
			return model;
		}
	}

	@Override
	public int update(HandleLogModel model) throws AWSDataAccessException {
		return 0;
	}

}
