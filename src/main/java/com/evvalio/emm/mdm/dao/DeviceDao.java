/*
 * Stores and reads device records in the MDM_DEVICE table, mapping each row into a DeviceModel
 * through DeviceModelRowMapper and producing counts and grouped statistics. Write methods run an
 * SQL statement through DBSql and then refresh DeviceCache, mostly by re-reading the row by id
 * with getDeviceModel so that the cache holds the stored values; delete drops the cache entry
 * instead. Most counts bind UNREGISTERED to 0, so devices flagged by unregisterDevice stay in the
 * table but leave the totals, and an int filter of -1 means "no filter". queryAdvance and
 * getAdvancedsearchEquipmentCount build the same WHERE clause, so a paged list and its total
 * agree. Some queries join ORGUSER on USERID to filter by user.
 */
package com.evvalio.emm.mdm.dao;

import com.evvalio.bpms.commons.database.ColumnMapRowMapper;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.mvc.dao.DaoObject;
import com.evvalio.bpms.commons.pagination.SQLPagination;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.emm.mdm.cache.DeviceCache;
import com.evvalio.emm.mdm.model.DeviceModel;
import com.evvalio.exception.AWSDataAccessException;
import com.alibaba.fastjson.JSONObject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Typed to DeviceModel; entityName and rowMapper below supply the table name and row mapping that
 * the overridden and inherited members work with.
 */
public class DeviceDao extends DaoObject<DeviceModel> {

	/**
	 * Counts registered devices only: the single parameter binds UNREGISTERED to 0, so rows set to
	 * 1 by unregisterDevice are left out.
	 */
	public int getTotalCount(){
		StringBuffer sql = new StringBuffer();
		sql.append("select count(*) from ").append("MDM_DEVICE")
			.append(" WHERE ").append("UNREGISTERED").append("=?");
	   	
	   return DBSql.getInt(sql.toString(), new Object[]{0});
	}

	/**
	 * Like getTotalCount but also matches DEVICETYPE; type binds to the first placeholder and 0 to
	 * the second, in placeholder order.
	 */
	public int getDeviceCountByType(int type) {
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT COUNT(*) FROM ").append("MDM_DEVICE")
		   .append(" WHERE ").append("DEVICETYPE").append("=? and ").append("UNREGISTERED").append("=?");
				
		return DBSql.getInt(sql.toString(), new Object[] { type, 0 });
	}
	
	/**
	 * Returns the number of rows written; the cache is touched only when that number is positive.
	 */
	@Override
	public int insert(DeviceModel deviceModel) throws AWSDataAccessException {
		// The map keys are column names, and the same map builds the INSERT statement and supplies
		// its values, so a key that is never put (PHONENUMBER when null) is absent from the
		// statement altogether.
		Map<String, Object> paramsMap = new HashMap<String, Object>();

		paramsMap.put("ASSETTYPE", deviceModel.getAssetType());
		paramsMap.put("DEVICEBRAND", deviceModel.getDeviceBrand());
		paramsMap.put("DEVICEMODEL", deviceModel.getDeviceModel());
		paramsMap.put("DEVICESTATUS", deviceModel.getDeviceStatus());
		paramsMap.put("DEVICETYPE", deviceModel.getDeviceType());
		paramsMap.put("ID", deviceModel.getId());
		paramsMap.put("LASTLOGINTIME", deviceModel.getLastLoginTime());
		paramsMap.put("OSNAME", deviceModel.getOsName());
		paramsMap.put("OSTYPE", deviceModel.getOsType());
		if(deviceModel.getPhoneNumber() != null){
			paramsMap.put("PHONENUMBER", deviceModel.getPhoneNumber());	
		}
		paramsMap.put("REGISTERTIME", deviceModel.getRegisterTime());
		paramsMap.put("REGISTERUSERID", deviceModel.getRegisterUserId());
		paramsMap.put("SECURITYSTATUS", deviceModel.getSecurityStatus());
		paramsMap.put("USERID", deviceModel.getUserId());
		// Booleans are stored as 1 or 0; mapRow turns them back by comparing with 1.
		paramsMap.put("ROOTED", deviceModel.isRoot() ? 1 : 0);
		paramsMap.put("UNREGISTERED", deviceModel.isUnregistered() ? 1 : 0);
		paramsMap.put("SESSIONID", deviceModel.getSessionId());

		int result = DBSql.update(DBSql.getInsertStatement("MDM_DEVICE", paramsMap), paramsMap);
		// On success the row is read back by id and that copy is cached, so the cache holds what
		// getDeviceModel returns rather than the caller's object.
		if (result > 0) {
			deviceModel = this.getDeviceModel(deviceModel.getId());
			DeviceCache.putModel(deviceModel);
		}
		return result;
	}

	/**
	 * Passes -1 for every int filter and null for model and organization, so only the user name
	 * narrows the list; the overload then adds -1 for unregistered, so unregistered devices are
	 * listed too.
	 */
	public List<DeviceModel> queryByUserName(String userName, int startNum, int pageSize) {
		return queryAdvance(userName, -1, -1, null, -1, null, startNum, pageSize);
	}

	/**
	 * Counts registered devices per distinct combination of the three columns; each map in the
	 * result is one group with its count and the three values.
	 */
	public List<Map<String, Object>> getStatusStatistic() {
		StringBuilder sql = new StringBuilder();
		sql.append("select count(*), DEVICESTATUS, SECURITYSTATUS, ASSETTYPE from ").append("MDM_DEVICE").append(" WHERE ")
		   .append("UNREGISTERED").append("=?").append(" GROUP BY ")
		   .append("DEVICESTATUS").append(", ").append("SECURITYSTATUS").append(", ")
		   .append("ASSETTYPE");

		return DBSql.query(sql.toString(), new ColumnMapRowMapper(), new Object[] { 0 });
	}
	
	public List<Map<String, Object>> getAssetStatistic() {
		StringBuilder sql = new StringBuilder();
		// Each row holds the count and the asset type of its group.
		sql.append("select count(*), ASSETTYPE from ").append("MDM_DEVICE")
		   .append(" WHERE ").append("UNREGISTERED").append("=?").append(" GROUP BY ")
		   .append("ASSETTYPE");

		return DBSql.query(sql.toString(), new ColumnMapRowMapper(), new Object[] { 0 });
	}

	/**
	 * Pages through all rows, newest REGISTERTIME first, through the inherited query builder;
	 * unlike the counts, no UNREGISTERED filter is applied.
	 */
	public List<DeviceModel> query(int firstRow, int rowCount) {
		return query().orderBy("REGISTERTIME").desc().list(firstRow, rowCount);
	}

	/**
	 * Same ordering as the paged query, but returns every row, registered or not.
	 */
	public List<DeviceModel> queryAll() {
		return query().orderBy("REGISTERTIME").desc().list();
	}

	/**
	 * Writes eleven columns keyed by ID; ASSETTYPE, DEVICEBRAND, DEVICETYPE, REGISTERTIME and
	 * REGISTERUSERID keep their stored values.
	 */
	@Override
	public int update(DeviceModel model) throws AWSDataAccessException {
		StringBuilder sql = new StringBuilder();
		sql.append("UPDATE ").append(entityName()).append(" SET ")
				.append("DEVICESTATUS").append("=?,")
				.append("LASTLOGINTIME").append("=?,")
				.append("SECURITYSTATUS").append("=?,")
				.append("ROOTED").append("=?,")
				.append("OSNAME").append("=?,")
				.append("OSTYPE").append("=?,")
				.append("PHONENUMBER").append("=?,")
				.append("DEVICEMODEL").append("=?,")
				.append("UNREGISTERED").append("=?,")
				.append("USERID").append("=?,")
				.append("SESSIONID").append("=?")
				.append(" WHERE ").append("ID").append("=?");

		// Values must follow the placeholder order above, with the id last for the WHERE clause; a
		// new column needs its value at the matching position.
		int result = DBSql.update(sql.toString(), new Object[] { 
				model.getDeviceStatus(), 
				model.getLastLoginTime(),
				model.getSecurityStatus(), 
				model.isRoot() ? 1 : 0, 
				model.getOsName(), 
				model.getOsType(),
				model.getPhoneNumber(), 
				model.getDeviceModel(), 
				model.isUnregistered() ? 1 : 0, 
				model.getUserId(), 
				model.getSessionId(), 
				model.getId() });

		// The caller's model is cached as passed, without a re-read and whatever the result, so
		// the cached values of the five unwritten columns come from the object, not the row.
		DeviceCache.putModel(model);
		return result;
	}
	
	public int updateDeviceId(String oldDeviceId, String newDeviceId) {
		StringBuilder sql = new StringBuilder();
		sql.append("UPDATE ").append(entityName()).append(" SET ")
		.append("ID").append("=?")
		.append(" WHERE ").append("ID").append("=?");
	  
		// The row is renamed in place. The entry under oldDeviceId leaves the cache and the new id
		// is re-read into it.
		int result = DBSql.update(sql.toString(), new Object[]{newDeviceId,oldDeviceId});
		
		// These cache steps run whatever the update count is; with no matching row, the entry for
		// oldDeviceId is still removed before newDeviceId is looked up.
		DeviceCache.removeById(oldDeviceId);
		DeviceModel model=getDeviceModel( newDeviceId);
		DeviceCache.putModel(model);
		return result;
	}
	
	/**
	 * Changes only PHONENUMBER for the model's id.
	 */
	public int updatePhoneNumber(DeviceModel model) throws AWSDataAccessException{
		StringBuilder sql = new StringBuilder();
		sql.append("UPDATE ").append(entityName()).append(" SET ")
			.append("PHONENUMBER").append("=?")
			.append(" WHERE ").append("ID").append("=?");
	  
	  int result = DBSql.update(sql.toString(), new Object[]{
			  							model.getPhoneNumber(), 
			  							model.getId()});
	  
	  // The parameter is replaced by a fresh read, so every cached field reflects the row and not
	  // just the phone number.
	  model = getDeviceModel(model.getId());
	  DeviceCache.putModel(model);
	  return result;
	}
	
	/**
	 * Changes only ROOTED, then refreshes the cache from a re-read, as updatePhoneNumber does.
	 */
	public int updateRoot(DeviceModel model) throws AWSDataAccessException{
		StringBuilder sql = new StringBuilder();
		sql.append("UPDATE ").append(entityName()).append(" SET ")
			.append("ROOTED").append("=?")
			.append(" WHERE ").append("ID").append("=?");
	  
	  int result = DBSql.update(sql.toString(), new Object[]{
			  							model.isRoot(), 
			  							model.getId()});
	  
	  model = getDeviceModel(model.getId());
	  DeviceCache.putModel(model);
	  return result;
	}

	/**
	 * Table name used to build the UPDATE statements in this class.
	 */
	@Override
	public String entityName() {
		return "MDM_DEVICE";
	}

	@Override
	public RowMapper<DeviceModel> rowMapper() {
		// A new mapper per call; the mapper keeps no state between rows.
		return new DeviceModelRowMapper();
	}

	/**
	 * Builds a DeviceModel from one row by column name, so any query using it must return all
	 * seventeen columns read here, as SELECT * and D.* do.
	 */
	public static class DeviceModelRowMapper implements RowMapper<DeviceModel> {

		@Override
		public DeviceModel mapRow(ResultSet rs, int rowNum) throws SQLException {
			DeviceModel deviceModel = new DeviceModel();

			deviceModel.setId(rs.getString("ID"));
			// ResultSet.getInt yields 0 for SQL NULL, so a null in any int column reads as 0.
			deviceModel.setAssetType(rs.getInt("ASSETTYPE"));
			deviceModel.setDeviceBrand(rs.getString("DEVICEBRAND"));
			deviceModel.setDeviceModel(rs.getString("DEVICEMODEL"));
			
			deviceModel.setDeviceStatus(rs.getInt("DEVICESTATUS"));
			deviceModel.setDeviceType(rs.getInt("DEVICETYPE"));
			deviceModel.setLastLoginTime(rs.getTimestamp("LASTLOGINTIME"));
			deviceModel.setOsName(rs.getString("OSNAME"));
			deviceModel.setOsType(rs.getInt("OSTYPE"));
			deviceModel.setPhoneNumber(rs.getString("PHONENUMBER"));
			deviceModel.setRegisterTime(rs.getTimestamp("REGISTERTIME"));
			deviceModel.setRegisterUserId(rs.getString("REGISTERUSERID"));
			deviceModel.setSecurityStatus(rs.getInt("SECURITYSTATUS"));
			deviceModel.setUserId(rs.getString("USERID"));
			// Any value other than 1, including a NULL read as 0, becomes false.
			deviceModel.setRoot(rs.getInt("ROOTED") == 1 ? true : false);
			deviceModel.setUnregistered(rs.getInt("UNREGISTERED") == 1 ? true : false);
			deviceModel.setSessionId(rs.getString("SESSIONID"));

			return deviceModel;
		}
	}

	/**
	 * Reads one device by primary key straight from the table, without DeviceCache and without an
	 * UNREGISTERED filter; the write methods other than update and delete use it to refresh the
	 * cache.
	 */
	public DeviceModel getDeviceModel(String deviceId) {
		String sql = " SELECT * FROM MDM_DEVICE WHERE ID = ? ";

		return DBSql.getObject(sql, this.rowMapper(), new Object[] { deviceId });
	}

	/**
	 * Soft removal: the row stays with UNREGISTERED=1, so counts that bind 0 skip it while
	 * getDeviceModel still finds it. Returns true when at least one row changed.
	 */
	public boolean unregisterDevice(DeviceModel device) {

		// The flag is set on the caller's object before the update, so that object shows
		// unregistered even if no row matches.
		device.setUnregistered(true);

		StringBuilder sql = new StringBuilder();
		sql.append("UPDATE ").append(entityName()).append(" SET ")
		.append("UNREGISTERED").append("=?")
		.append(" WHERE ").append("ID").append("=?");

		int result = DBSql.update(sql.toString(), new Object[] { device.isUnregistered() ? 1 : 0, device.getId() });

		// Re-read by id so the cache holds the stored row rather than the caller's object.
		device = this.getDeviceModel(device.getId());

		DeviceCache.putModel(device);
		return result > 0 ? true : false;
	}

	/**
	 * Removes the row through the base class; the cache entry goes only when a row was deleted. id
	 * must be a String, since the cast runs after the row is gone.
	 */
	@Override
	public int delete(Object id) throws AWSDataAccessException {
		int result = super.delete(id);
		if (result > 0) {
			DeviceCache.removeById((String)id);
		}
		return result;
	}
	
	/**
	 * Sets DEVICESTATUS to the value given; unlike most refresh steps here, the cache is written
	 * only when the re-read finds the row.
	 */
	public int forbiddenOrStart(int deviceStatus, String deviceId){
		StringBuilder sql = new StringBuilder();
		sql.append("UPDATE ").append(entityName()).append(" SET ")
		   .append("DEVICESTATUS").append("=?")
		   .append(" WHERE ").append("ID").append("=?");

		int result = DBSql.update(sql.toString(), new Object[] { deviceStatus, deviceId });
		
		DeviceModel model = this.getDeviceModel(deviceId);
		if(model != null){
			DeviceCache.putModel(model);
		}
		return result;
	};
	
	public int count(int deviceStatus,int securityStatus,int assetType){
	   StringBuilder sql = new StringBuilder();

	   // Only four combinations of the -1 ("any") markers get their own query. Every other
	   // combination falls into the final branch, where a -1 value matches any value of its
	   // column.
	   if((deviceStatus == -1) && (securityStatus == -1) && (assetType != -1)){
		   sql.append("select count(*) from ").append("MDM_DEVICE").append("  where ASSETTYPE=? and UNREGISTERED=?");
		   
		   return DBSql.getInt(sql.toString(), new Object[]{assetType,0});
	   }
	   else if((deviceStatus != -1) && (securityStatus == -1) && (assetType == -1)){
		   sql.append("select count(*) from ").append("MDM_DEVICE").append(" where DEVICESTATUS=? and UNREGISTERED=?");
		   
		   return DBSql.getInt(sql.toString(), new Object[]{deviceStatus, 0});
	   }
	   else if((deviceStatus != -1) && (securityStatus != -1) && (assetType == -1)){
		   sql.append("select count(*) from ").append("MDM_DEVICE").append(" where ")
		   		.append("DEVICESTATUS").append("=? and ")
		   		.append("SECURITYSTATUS").append("=? and ")
		   		.append("UNREGISTERED").append("=?");
		   
		   return DBSql.getInt(sql.toString(), new Object[]{deviceStatus, securityStatus, 0});
	   }
	   else if((deviceStatus != -1) && (securityStatus == -1) && (assetType != -1)){
		   sql.append("select count(*) from ").append("MDM_DEVICE").append(" where ")
		   		.append("DEVICESTATUS").append("=? and ")
		   		.append("ASSETTYPE").append("=? and ")
		   		.append("UNREGISTERED").append("=?");
	   
		   return DBSql.getInt(sql.toString(), new Object[]{deviceStatus, assetType, 0});
	   }
	   else{
		   // Worked case: (-1, 3, -1) matches no dedicated branch and lands here, binding
		   // (-1,-1,3,3,-1,-1,0); "DEVICESTATUS=-1 or -1=-1" and the asset test are true for every
		   // row, so only SECURITYSTATUS=3 and UNREGISTERED=0 filter. All three at -1 counts every
		   // registered device.
		   sql.append("select count(*) from ").append("MDM_DEVICE").append(" where (")
		   		.append("DEVICESTATUS").append("=? or ?=-1) and (")
		   		.append("SECURITYSTATUS").append("=? or ?=-1) and (")
		   		.append("ASSETTYPE").append("=? or ?=-1) and ")
		   		.append("UNREGISTERED").append("=?");

		   return DBSql.getInt(sql.toString(), new Object[]{deviceStatus, deviceStatus, securityStatus, securityStatus, assetType, assetType, 0});
	   }
	}
	 
	/**
	 * 获取离职员工的设备列表
	 * @param isclose
	 * @return 设备列表
	 */
	public List<DeviceModel> equipmentListOfCloseUserSearch(int isclose,int startNum,int pageSize){
		// The LEFT JOIN keeps devices whose USERID has no ORGUSER row; their U.USERID is null, so
		// they pass the OR. Values bind as 0 for UNREGISTERED, then isclose for CLOSED.
		StringBuilder sql = new StringBuilder();
		//未被删除  该员工离职并且该设备的员工是该员工或为空
		sql.append("select D.* from MDM_DEVICE D LEFT JOIN ORGUSER U ON D.USERID=U.USERID WHERE D.").append("UNREGISTERED").append("=? and (U.")
			.append("CLOSED").append("=? OR U.").append("USERID").append(" is null) ORDER BY ").append("REGISTERTIME").append(" desc");
		
		// The ORDER BY is already in the statement handed to SQLPagination with startNum and
		// pageSize, so each page follows REGISTERTIME descending.
		String ssql = SQLPagination.getPaginitionSQL(sql.toString(), startNum,pageSize);
		
		return DBSql.query(ssql, this.rowMapper(), new Object[]{0,isclose});
	}
	
	/****
	 * 查询带有查询条件的所有设备
	 */
	public List<DeviceModel> queryAdvance(String userName,int deviceType,int osType,String deviceModel,int deviceStatus, String organizationId,int start,int pageSize){
		// Passing -1 for unregistered leaves UNREGISTERED out of the WHERE clause, so both
		// registered and unregistered devices match.
		return this.queryAdvance(userName, deviceType, osType, deviceModel, deviceStatus, -1, organizationId, start, pageSize);
	}
	
	/**
	 * Each filter that is set appends "condition and " and adds its value to argsList at the same
	 * moment, keeping values in placeholder order. organizationId wins over userName: when both
	 * are given, only the organization condition is used.
	 */
	public List<DeviceModel> queryAdvance(String userName,int deviceType,int osType,String deviceModel,int deviceStatus, int unregistered,String organizationId,int start,int pageSize){
		// Lower-cased before convertLike so the pattern compares against lower(D.DEVICEMODEL); the
		// "%" wrapping is added where the condition is appended.
		if (deviceModel != null) {
			deviceModel = deviceModel.toLowerCase();
			deviceModel = DBSql.convertLike(deviceModel);
		}
		if (userName != null) {
			userName = userName.toLowerCase();
			userName = DBSql.convertLike(userName);
		}
		List<Object> argsList = new ArrayList<Object>();

		StringBuilder sql  = new StringBuilder();
		sql.append("select D.* from MDM_DEVICE D ");
		 
		
		if ((organizationId != null) && (organizationId.trim().length() > 0)) {
			// Joins ORGUSER only in this branch and the userName branch, so the U alias exists
			// only when one of them ran.
			sql.append("left join ORGUSER U on D.USERID=U.USERID where ").append("U.ID= ?").append(" and ");
			argsList.add(organizationId);
		} else if (userName != null && userName.length() > 0) {
			sql.append("left join ORGUSER U on D.USERID=U.USERID where ").append("lower(U.USERNAME) like ?").append(" and ");
			// The pattern is wrapped as a substring match. For example "li" becomes "%li%". Both
			// sides are lower-cased, so matching ignores case.
			argsList.add("%" + userName + "%");
		} else {
			sql.append("where ");
		}
		if (deviceType != -1) {
			sql.append("D.").append("DEVICETYPE").append(" = ?").append(" and ");
			argsList.add(deviceType);
		}
		if (osType != -1) {
			sql.append("D.").append("OSTYPE").append(" = ?").append(" and ");
			argsList.add(osType);
		}
		if ( (deviceModel != null) && (deviceModel.length() > 0)) {
			sql.append("lower(D.").append("DEVICEMODEL").append(") like ?").append(" and ");
			argsList.add("%" + deviceModel + "%");
		}
		if (deviceStatus != -1) {
			sql.append("D.").append("DEVICESTATUS").append(" = ?").append(" and ");
			argsList.add(deviceStatus);
		}
		if (unregistered != -1) {
			sql.append("D.").append("UNREGISTERED").append(" = ?").append(" and ");
			argsList.add(unregistered);
		}
		
		// Trimming trace: with deviceType=1 alone the text ends "where D.DEVICETYPE = ? and ", and
		// the cut leaves "where D.DEVICETYPE = ?". With no filters it ends "MDM_DEVICE D where ",
		// and the second cut leaves "select D.* from MDM_DEVICE D".
		String sqlString = sql.toString();
		if (sqlString.endsWith(" and ")) {
			int index = sqlString.lastIndexOf(" and ");
			sqlString = sqlString.substring(0, index);
		}
		if (sqlString.endsWith(" where ")) { //查询条件均为空返回所有设备
			int index = sqlString.lastIndexOf(" where ");
			sqlString = sqlString.substring(0, index);
		}		 
		if (sqlString.endsWith(" and")) {
			int index = sqlString.lastIndexOf(" and");
			sqlString = sqlString.substring(0, index);
		}
		
		// Appended after trimming so the ordering follows either the last condition or the table
		// alias.
		sqlString = sqlString+" order by REGISTERTIME desc";
		
		// toArray keeps insertion order, which is the placeholder order built above.
		Object[] args = new Object[argsList.size()];
		args = argsList.toArray(args);
		return DBSql.query(SQLPagination.getPaginitionSQL(sqlString, start,pageSize), this.rowMapper(), args);
	}
	/**
	 * Counts registered devices enrolled by uid for one OS type.
	 */
	public int getRegisterNum(String uid, int osType) {
		StringBuilder sql = new StringBuilder();
		sql.append("select count(*) as count from MDM_DEVICE where REGISTERUSERID=? and ostype=? and UNREGISTERED=?");

		return DBSql.getInt(sql.toString(), new Object[] { uid, osType, 0 });
	}

	/****
	 * 统计设备类型
	 * @return 各设备型号及其数量
	 */
	public List<JSONObject> getDeviceData(int deviceType, int osType, int deviceStatus, int securityStatus, int assetType) {
		// Stays empty when a status filter is set while deviceType or osType is not -1, because
		// neither outer branch matches that case.
		List<JSONObject> dataList = new ArrayList<JSONObject>();
		String s = "";
		// When all three status filters are -1, the grouping is by model within osType; an osType
		// of -1 matches every OS.
		if (((deviceStatus == -1) && (securityStatus == -1)) && (assetType == -1)) {
			if (deviceType == -1) {
				s = "select DEVICEMODEL,count(DEVICEMODEL) as count  from MDM_DEVICE where (OSTYPE=? or ?=-1) and UNREGISTERED=? group by DEVICEMODEL order by count desc";
				dataList = DBSql.query(s, new DeviceMapper(),new Object[]{osType,osType,0});
			} else {
				// Example: deviceType=1, osType=-1 binds (1,-1,-1,0), so "OSTYPE=-1 or -1=-1"
				// holds for every row and only type 1 is grouped.
				s = "select DEVICEMODEL,count(DEVICEMODEL) as count  from MDM_DEVICE where DEVICETYPE=? and (OSTYPE=? or ?=-1) and UNREGISTERED=? group by DEVICEMODEL order by count desc";
				dataList = DBSql.query(s, new DeviceMapper(),new Object[]{deviceType,osType,osType,0});
			}
		} else if ((deviceType == -1) && (osType == -1)) {
			if (((deviceStatus == -1) && (securityStatus == -1)) && (assetType != -1)) {
				s = "select DEVICEMODEL,count(DEVICEMODEL) as count  from MDM_DEVICE where ASSETTYPE=? and UNREGISTERED=? group by DEVICEMODEL order by count desc";
				dataList = DBSql.query(s, new DeviceMapper(),new Object[]{assetType,0});
			} else if (((deviceStatus != -1) && (securityStatus == -1)) && (assetType != -1)) {
				s = "select DEVICEMODEL,count(DEVICEMODEL) as count  from MDM_DEVICE where DEVICESTATUS=? and ASSETTYPE=? and UNREGISTERED=? group by DEVICEMODEL order by count desc";
				dataList = DBSql.query(s, new DeviceMapper(),new Object[]{deviceStatus,assetType,0});
			} else {
				s = "select DEVICEMODEL,count(DEVICEMODEL) as count  from MDM_DEVICE where (DEVICESTATUS=? or ?=-1) and (SECURITYSTATUS = ? or ?=-1) and (ASSETTYPE=? or ?=-1) and UNREGISTERED=? group by DEVICEMODEL order by count desc";
				dataList = DBSql.query(s, new DeviceMapper(),new Object[]{deviceStatus,deviceStatus,securityStatus,securityStatus,assetType,assetType,0});
			}
		}
		return dataList;
	}
	
	/**
	 * Turns one grouped row into a JSON object with keys "devicemodel" and "count"; the count is
	 * read with getString, so it is stored as a string.
	 */
	private static class DeviceMapper implements RowMapper<JSONObject> {

		@Override
		public JSONObject mapRow(ResultSet rs, int rowNum) throws SQLException {
			JSONObject json = new JSONObject();
			json.put("devicemodel", rs.getString("DEVICEMODEL"));
			json.put("count", rs.getString("count"));
			return json;
		}
	}
	
	/**
	 * 获取一种型号手机个数
	 * @param devicemodel
	 * @return 该型号的设备数量
	 */
	public int deviceCount(String devicemodel){
		// Exact match on DEVICEMODEL, unlike the lower-cased substring match in queryAdvance.
		String s = "select count(*) as count from MDM_DEVICE where DEVICEMODEL=? and UNREGISTERED=?";
		return (DBSql.getInt(s, new Object[]{devicemodel,0}));
		
	}
	
	/**
	 * 更新设备属主
	 * @param deviceId
	 * @param ownerType
	 * @return 更新的记录数
	 * @throws AWSDataAccessException
	 */
	public int updateDeviceOwner(String deviceId, String ownerType) throws AWSDataAccessException{
		// ownerType is parsed as an int while the argument array is built, so a non-numeric value
		// throws NumberFormatException before any update or cache change.
		StringBuilder sql = new StringBuilder();
	 	sql.append("UPDATE ").append("MDM_DEVICE").append(" SET ")
	  		.append("ASSETTYPE").append("=?")
	  		.append(" WHERE ").append("ID").append("=?");
	  
	  int result = DBSql.update(sql.toString(), new Object[]{Integer.parseInt(ownerType), deviceId});
	  
	  DeviceModel model = this.getDeviceModel(deviceId);
	  DeviceCache.putModel(model);
	  return result;
	}
	
	/**
	 * 获取离职员工的设备数量
	 * @return 设备数量
	 */
	public int getCloseUserCount(){
		// CLOSED is fixed to 1 here, while equipmentListOfCloseUserSearch takes it as isclose, so
		// the count and that list cover the same rows only when isclose is 1.
		StringBuilder sql = new StringBuilder();
		// Like equipmentListOfCloseUserSearch, this count includes devices with no matching user.
		sql.append("select count(*) as count from MDM_DEVICE D left join ORGUSER U on D.USERID=U.USERID where (U.").append("CLOSED").append("=1 OR U.").append("USERID").append(" is null) and D.").append("UNREGISTERED").append("=?");
		
		return DBSql.getInt(sql.toString(), new Object[]{0});
		
	}
	
	/****
	 * 统计满足条件的设备数量
	 * @return 设备数量
	 */
	public int getSearchEquipmentCount(String userName){
		// Uses the same filters that queryByUserName reaches through its overloads, including -1
		// for unregistered, so this is the total for that paged list.
		return getAdvancedsearchEquipmentCount(userName, -1, -1, null, -1, -1,null);
	}
	/****
	 * 统计满足条件的设备数量
	 * @return 设备数量
	 */
	public int getAdvancedsearchEquipmentCount(String userName,int deviceType,int osType,String deviceModel,int deviceStatus, int unregistered,String organizationId){
		// Mirrors queryAdvance condition by condition, with count(*) and no ordering or paging; a
		// change to either WHERE builder has to be made in both or totals and pages drift apart.
		if (deviceModel != null) {
			deviceModel = deviceModel.toLowerCase();
			deviceModel = DBSql.convertLike(deviceModel);
		}
		if (userName != null) {
			userName = userName.toLowerCase();
			userName = DBSql.convertLike(userName);
		}
		List<Object> argsList = new ArrayList<Object>();

		StringBuilder sql  = new StringBuilder();
		sql.append("select count(*) from MDM_DEVICE D ");
		if ((organizationId != null) && (organizationId.trim().length() > 0)) {
			sql.append("left join ORGUSER U on D.USERID=U.USERID where ").append("U.ID= ?").append(" and ");
			argsList.add(organizationId);
		} else if ((userName != null) && (userName.length() > 0)) {
			sql.append("left join ORGUSER U on D.USERID=U.USERID where ").append("lower(U.USERNAME) like ?").append(" and ");
			argsList.add("%" + userName + "%");
		} else {
			sql.append("where ");
		}
		
		if (deviceType != -1) {
			sql.append("D.").append("DEVICETYPE").append(" = ?").append(" and ");
			argsList.add(deviceType);
		}
		if (osType != -1) {
			sql.append("D.").append("OSTYPE").append(" = ?").append(" and ");
			argsList.add(osType);
		}
		if ((deviceModel != null) && (deviceModel.length() > 0)) {
			sql.append("lower(D.").append("DEVICEMODEL").append(") like ?").append(" and ");
			argsList.add("%" + deviceModel + "%");
		}
		if (deviceStatus != -1) {
			sql.append("D.").append("DEVICESTATUS").append(" = ?").append(" and ");
			argsList.add(deviceStatus);
		}
		if (unregistered != -1) {
			sql.append("D.").append("UNREGISTERED").append(" = ?").append(" and ");
			argsList.add(unregistered);
		}
		
		String sqlString = sql.toString();
		// Same trimming as queryAdvance: removes a trailing " and ", or a bare " where " when no
		// filter was set.
		if (sqlString.endsWith(" and ")) {
			int index = sqlString.lastIndexOf(" and ");
			sqlString = sqlString.substring(0, index);
		}
		if (sqlString.endsWith(" where ")) { //查询条件均为空返回所有设备
			int index = sqlString.lastIndexOf(" where ");
			sqlString = sqlString.substring(0, index);
		}		 
		if (sqlString.endsWith(" and")) {
			int index = sqlString.lastIndexOf(" and");
			sqlString = sqlString.substring(0, index);
		}
		
		Object[] args = new Object[argsList.size()];
		args = argsList.toArray(args);
		return DBSql.getInt(sqlString, args);
    }
	
	/**
	 * 统计不同OS中的数量
	 * @param osType
	 * @param deviceType
	 * @return 设备数量
	 */
	public int getDeviceCountByOsAndType(int osType ,int deviceType) {
		// Registered devices matching both OS type and device type; values bind in placeholder
		// order.
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT COUNT(*) FROM ").append("MDM_DEVICE")
		   .append(" WHERE ").append("OSTYPE").append("=? and ")
		   .append("DEVICETYPE").append("=? and ")
		   .append("UNREGISTERED").append("=?");
				
		return DBSql.getInt(sql.toString(), new Object[] { osType ,deviceType,0});
	}
	
	
	/**
	 * Registered devices of one OS type.
	 */
	public int getDeviceCountByOs(int osType) {
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT COUNT(*) FROM ").append("MDM_DEVICE")
		   .append(" WHERE ").append("OSTYPE").append("=? and ")
		   .append("UNREGISTERED").append("=?");
				
		return DBSql.getInt(sql.toString(), new Object[] { osType, 0 });
	}
	
	
	/**
	 * Counts ORGUSER rows with CLOSED=0, independent of devices; the value is taken from the
	 * column aliased "count".
	 */
	public int getAllUserCount(){
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT COUNT(*) count FROM ").append("ORGUSER")
		   .append(" WHERE  ").append("CLOSED").append("=0 ");
				   
		
		return DBSql.getInt(sql.toString(), "count");
	}
	/**
	 * The comma join is an inner join, so users without devices and devices without users drop
	 * out; distinct counts each open user once, so one user with three registered devices adds 1.
	 */
	public int getHaveCount(){
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT COUNT(distinct U.").append("USERID").append(") count FROM ").append("MDM_DEVICE").append(" D ,").append("ORGUSER").append(" U")
		
		   .append(" WHERE D.").append("UNREGISTERED").append("=0 AND D.").append("USERID").append("=U.").append("USERID")
		   .append(" AND U.").append("CLOSED").append("=0");
				   
		
		return DBSql.getInt(sql.toString(), "count");
	}
}
