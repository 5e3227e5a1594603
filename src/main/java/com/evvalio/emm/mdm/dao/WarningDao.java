/*
 * Manages device warnings in MDM_WARNING and mirrors writes into WarningCache. insert, update and
 * updateHandle re-read the row through getWarningModel and cache it only when the row is found.
 * queryAdvance and getWarnCount build the same filtered WHERE clause from three optional filters,
 * where -1 means no filter, so a page and its total count agree. queryAdvance also sorts and pages
 * the result. The other list queries use the inherited builder, newest WARNTIME first.
 */
package com.evvalio.emm.mdm.dao;

import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.mvc.dao.DaoObject;
import com.evvalio.bpms.commons.pagination.SQLPagination;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.emm.mdm.cache.WarningCache;
import com.evvalio.emm.mdm.model.WarningModel;
import com.evvalio.exception.AWSDataAccessException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WarningDao extends DaoObject<WarningModel> {

	public WarningDao() {
	}

	@Override
	public String entityName() {
		return "MDM_WARNING";
	}

	@Override
	public int insert(WarningModel model) throws AWSDataAccessException {
		Map<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("DEVICEID", model.getDeviceId());
		paramsMap.put("HANDLED", model.getHandled());
		paramsMap.put("ID", model.getId());
		paramsMap.put("WARNMSG", model.getWarnMsg());
		paramsMap.put("WARNTIME", model.getWarnTime());
		paramsMap.put("WARNTYPE", model.getWarnType());
		// The INSERT is built from the column map, the same way as in the other DAOs.
		int result = DBSql.update(DBSql.getInsertStatement(entityName(), paramsMap), paramsMap);
		if (result > 0) {
			// Caching the re-read row keeps the cache equal to what was stored. A null result
			// skips the cache.
			model = getWarningModel(model.getId());
			if(model != null){
				WarningCache.putModel(model);
			}
		}
		return result;
	}

	public List<WarningModel> query(int firstRow, int rowCount) {
		return query().orderBy("WARNTIME").desc().list(firstRow, rowCount);
	}

	public List<WarningModel> queryRecentWarnings(int days) {
		// The window runs from `days` days before tomorrow up to tomorrow. For days=3, that is two
		// days ago to one day ahead.
		Timestamp end = new Timestamp(new Date().getTime() + 24 * 60 * 60 * 1000);
		Timestamp start = new Timestamp(end.getTime() - days * 24 * 60 * 60 * 1000L);

		return query("WARNTIME between ? and ?", new Object[] { start, end }).list();
	}

	public List<WarningModel> queryAll() {
		return query().orderBy("WARNTIME").desc().list();
	}

	public List<WarningModel> queryLast() {
		// Latest 10 warnings; the first row is 0.
		return query().orderBy("WARNTIME").desc().list(0, 10);
	}

	public List<WarningModel> queryByDevice(String deviceId) {
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("DEVICEID").append("=?");
		// All warnings of one device, newest first.
		return query(sqlBuilder.toString(), new Object[] { deviceId }).orderBy("WARNTIME").desc().list();
	}

	
	public WarningModel queryLatestWarningOfDevice(String deviceId){
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("DEVICEID").append("=?");
		// Fetches only the newest row. The method returns null when the device has no warnings.
		List<WarningModel> list = query(sqlBuilder.toString(), new Object[] { deviceId }).orderBy("WARNTIME").desc().list(0,1);
		WarningModel model = null;
		if(list.size()>0){
			model = list.get(0);
		}
		return model;
	}
	
	/**
	 * Any argument of -1 drops its filter, and start and pageSize are passed to the pagination
	 * wrapper. A deviceStatus filter left-joins MDM_DEVICE. Because the status test sits in the
	 * WHERE clause, warnings with no matching device are excluded.
	 */
	public List<WarningModel> queryAdvance(int deviceStatus, int warnType, int handled, int start, int pageSize) {
		List<Object> argsList = new ArrayList<Object>();
		StringBuilder sql = new StringBuilder();
		sql.append("select w.ID, w.DEVICEID, w.HANDLED, w.WARNMSG, w.WARNTIME,w.WARNTYPE from MDM_WARNING w ");
		if (deviceStatus != -1) {
			sql.append("left join MDM_DEVICE d on w.DEVICEID=d.ID where ").append("d.DEVICESTATUS = ?")
					.append(" and ");
			argsList.add(deviceStatus);
		} else {
			sql.append("where ");
		}
		if (warnType != -1) {
			// warnType 0 selects WARNTYPE 2 with no bound value. Any other value except -1 selects
			// WARNTYPE 1 and binds its decimal text as a contains pattern on WARNMSG. For example,
			// warnType=5 binds "%5%".
			if(warnType == 0 ) {
				sql.append("w.").append("WARNTYPE").append("=").append(2).append(" and ");
			}else{
				sql.append("w.").append("WARNTYPE").append("=").append(1).append(" and ");
				sql.append("w.").append("WARNMSG").append(" like ? ").append("and ");
				argsList.add("%"+warnType+"%");
			}
		}
		// This is the last clause and the only one without a trailing " and ".
		if (handled != -1) {
			sql.append("w.HANDLED = ?");
			argsList.add(handled);
		}
		// strip a dangling " and " / " where " left by the optional filters
		String sqlString = sql.toString();
		// The checks run once each, in this order. For example, with only warnType=0, the SQL "…w
		// where w.WARNTYPE=2 and " loses " and ". With all three filters at -1, "…w where " loses
		// " where " and no WHERE remains.
		if (sqlString.endsWith(" and ")) {
			int index = sqlString.lastIndexOf(" and ");
			sqlString = sqlString.substring(0, index);
		}
		if (sqlString.endsWith(" where ")) {
			int index2 = sqlString.lastIndexOf(" where ");
			sqlString = sqlString.substring(0, index2);
		}
		if (sqlString.endsWith(" and")) {
			int index3 = sqlString.lastIndexOf(" and");
			sqlString = sqlString.substring(0, index3);
		}
		// The ORDER BY is added only after trimming, so it never follows a dangling connector.
		sqlString = sqlString + " order by WARNTIME desc";
		// The arguments follow the placeholder order: device status, message pattern, then
		// handled.
		Object[] args = new Object[argsList.size()];
		args = argsList.toArray(args);
		return DBSql.query(SQLPagination.getPaginitionSQL(sqlString, start, pageSize), rowMapper(), args);
	}

	/**
	 * Sets HANDLED, then refreshes the cache from the re-read row whatever the update count. An
	 * unknown id leaves the cache unchanged.
	 */
	public void updateHandle(String warningId, int handled) {
		StringBuilder sql = new StringBuilder();
		sql.append("UPDATE ");
		sql.append(entityName());
		sql.append(" SET ");
		sql.append("HANDLED").append("=?");
		sql.append(" WHERE ");
		sql.append("ID").append("=?");
		DBSql.update(sql.toString(), new Object[] { handled, warningId });
		WarningModel model = getWarningModel(warningId);
		if (model != null) {
			WarningCache.putModel(model);
		}
	}

	/**
	 * Reassigns every warning of one device to a new device id.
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

	@Override
	public RowMapper<WarningModel> rowMapper() {
		return new WarningRowMapper();
	}

	/**
	 * Reads columns by name. NULL HANDLED or WARNTYPE values come back from getInt as 0.
	 */
	private static class WarningRowMapper implements RowMapper<WarningModel> {

		@Override
		public WarningModel mapRow(ResultSet rs, int rowNum) throws SQLException {
			WarningModel model = new WarningModel();
			model.setId(rs.getString("ID"));
			model.setDeviceId(rs.getString("DEVICEID"));
			model.setHandled(rs.getInt("HANDLED"));
			model.setWarnMsg(rs.getString("WARNMSG"));
			model.setWarnTime(rs.getTimestamp("WARNTIME"));
			model.setWarnType(rs.getInt("WARNTYPE"));

			return model;
		}
	}

	/**
	 * Only WARNTIME and WARNMSG are rewritten. The cache refresh runs even when no row matched,
	 * and is skipped only if the re-read finds nothing.
	 */
	@Override
	public int update(WarningModel model) throws AWSDataAccessException {
		StringBuilder sql = new StringBuilder();
		sql.append("UPDATE ");
		sql.append(entityName());
		sql.append(" SET ");
		sql.append("WARNTIME").append("=?,");
		sql.append("WARNMSG").append("=?");
		sql.append(" WHERE ");
		sql.append("ID").append("=?");
		int r = DBSql.update(sql.toString(), new Object[] { model.getWarnTime(), model.getWarnMsg(), model.getId() });
		model = getWarningModel(model.getId());
		if (model != null) {
			WarningCache.putModel(model);
		}
		return r;
	}

	/**
	 * Deletes all warnings of one device. The cached entries for that device are removed only when
	 * rows were deleted.
	 */
	public void deleteWarn(String deviceId) {
		StringBuilder sql = new StringBuilder();
		sql.append("delete from MDM_WARNING where DEVICEID=?");
		int r = DBSql.update(sql.toString(), new Object[] { deviceId });
		if (r > 0) {
			WarningCache.removeByDeviceId(deviceId);
		}
	}

	/**
	 * Builds exactly the same filters and trimming as queryAdvance, but without ordering or
	 * paging. It returns the number of matching warnings, which suits a page total.
	 */
	public int getWarnCount(int deviceStatus, int warnType, int handled) {

		List<Object> argsList = new ArrayList<Object>();
		StringBuilder sql = new StringBuilder();
		sql.append("select count(*) count from MDM_WARNING w ");
		if (deviceStatus != -1) {
			sql.append("left join MDM_DEVICE d on w.DEVICEID=d.ID where ").append("d.DEVICESTATUS = ?")
					.append(" and ");
			argsList.add(deviceStatus);
		} else {
			sql.append("where ");
		}
		if (warnType != -1) {
			if(warnType == 0 ) {
				sql.append("w.").append("WARNTYPE").append("=").append(2).append(" and ");
			}else{
				sql.append("w.").append("WARNTYPE").append("=").append(1).append(" and ");
				sql.append("w.").append("WARNMSG").append(" like ? ").append("and ");
				argsList.add("%"+warnType+"%");
			}
		}
		if (handled != -1) {
			sql.append("w.HANDLED = ?");
			argsList.add(handled);
		}
		String sqlString = sql.toString();
		if (sqlString.endsWith(" and ")) {
			int index = sqlString.lastIndexOf(" and ");
			sqlString = sqlString.substring(0, index);
		}
		if (sqlString.endsWith(" where ")) {
			int index2 = sqlString.lastIndexOf(" where ");
			sqlString = sqlString.substring(0, index2);
		}
		if (sqlString.endsWith(" and")) {
			int index3 = sqlString.lastIndexOf(" and");
			sqlString = sqlString.substring(0, index3);
		}
		Object[] args = new Object[argsList.size()];
		args = argsList.toArray(args);
		return DBSql.getInt(sqlString, args);
	}

	/**
	 * Looks up a single warning by ID. insert, update and updateHandle use this to refresh
	 * WarningCache.
	 */
	public WarningModel getWarningModel(String warnId) {
		String sql = " SELECT * FROM MDM_WARNING WHERE ID = ? ";
		return DBSql.getObject(sql, rowMapper(), new Object[] { warnId });
	}
}
