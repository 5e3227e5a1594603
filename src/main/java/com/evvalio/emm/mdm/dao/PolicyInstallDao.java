/*
 * Records which version of which policy is installed on each device, in MDM_POLICY_INSTALL, and
 * keeps PolicyInstallCache in step. insert, update and both deletes touch the cache only after the
 * database reports at least one affected row. A statement that changes nothing therefore leaves
 * the cache as it was. Rows are keyed by ID but found by their device and policy pair.
 */
package com.evvalio.emm.mdm.dao;

import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.mvc.dao.DaoObject;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.emm.mdm.cache.PolicyInstallCache;
import com.evvalio.emm.mdm.model.PolicyInstallModel;
import com.evvalio.exception.AWSDataAccessException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PolicyInstallDao extends DaoObject<PolicyInstallModel> {

	/**
	 * Counts all install rows, across every device and policy.
	 */
	public int getTotalCount() {
		StringBuffer sql = new StringBuffer();
		sql.append("select count(*) from ");
		sql.append("MDM_POLICY_INSTALL");
		return DBSql.getInt(sql.toString());
	}

	public List<PolicyInstallModel> queryAll() {
		// All installs, newest INSTALLTIME first.
		return query().orderBy("INSTALLTIME").desc().list();
	}

	@Override
	public int insert(PolicyInstallModel policyInstallModel) throws AWSDataAccessException {
		// INSTALLTIME is always set to now here, and any install time on the model is ignored. The
		// cached object is the caller's model itself, not a re-read row, so its installTime is
		// whatever the caller set.
		Timestamp timestamp = new Timestamp(new Date().getTime());
		Map<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("DEVICEID", policyInstallModel.getDeviceId());
		paramsMap.put("INSTALLTIME", timestamp);
		paramsMap.put("INSTALLVERSION", policyInstallModel.getInstallVersion());
		paramsMap.put("POLICYID", policyInstallModel.getPolicyId());
		paramsMap.put("ID", policyInstallModel.getId());
		int result = DBSql.update(DBSql.getInsertStatement("MDM_POLICY_INSTALL", paramsMap),
				paramsMap);
		if(result > 0){
			PolicyInstallCache.putModel(policyInstallModel);
		}
		return result;
	}

	/**
	 * Deletes every install of one device. The cache entries for that device are dropped only when
	 * some rows were deleted.
	 */
	public int deleteByDevice(String deviceId) {
		StringBuilder sql = new StringBuilder();
		sql.append("DELETE FROM ").append(entityName()).append(" WHERE ").append("DEVICEID")
				.append("=?");
		int r = DBSql.update(sql.toString(), new Object[] { deviceId });
		if (r > 0) {
			PolicyInstallCache.removeByDevice(deviceId);
		}
		return r;
	}

	/**
	 * The parameters are policyId first, then deviceId, while getPolicyInstallModel takes deviceId
	 * first. The call below passes them in that order. If the pair has no row, nothing is deleted
	 * and 0 is returned.
	 */
	public int delete(String policyId, String deviceId) {
		int r = 0;
		PolicyInstallModel policyInstallModel = this.getPolicyInstallModel(deviceId, policyId);
		if (policyInstallModel != null) {
			r = delete(policyInstallModel.getId());
			if (r > 0) {
				PolicyInstallCache.removeById(policyInstallModel.getId());
			}
		}
		return r;
	}

	/**
	 * Only INSTALLVERSION and INSTALLTIME change. Unlike insert, the time comes from the model.
	 * After a successful write the row is re-read so the cache holds the stored values.
	 */
	@Override
	public int update(PolicyInstallModel model) throws AWSDataAccessException {
		StringBuilder sql = new StringBuilder();
		sql.append("UPDATE ");
		sql.append(entityName());
		sql.append(" SET ");
		sql.append("INSTALLVERSION").append("=?,");
		sql.append("INSTALLTIME").append("=?");
		sql.append(" WHERE ");
		sql.append("ID").append("=?");
		int r = DBSql.update(sql.toString(),
				new Object[] { model.getInstallVersion(), model.getInstallTime(), model.getId() });
		if (r > 0) {
			model = queryById(model.getId());
			PolicyInstallCache.putModel(model);
		}
		return r;
	}

	/**
	 * deviceId and policyId bind in that order to the two placeholders.
	 */
	public PolicyInstallModel getPolicyInstallModel(String deviceId, String policyId) {
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("DEVICEID").append("=? and ").append("POLICYID")
				.append("=?");
		return queryBy(sqlBuilder.toString(), new Object[] { deviceId, policyId });
	}

	@Override
	public String entityName() {
		return "MDM_POLICY_INSTALL";
	}

	@Override
	public RowMapper<PolicyInstallModel> rowMapper() {
		return new PolicyInstallModelRowMapper();
	}

	/**
	 * A NULL INSTALLVERSION is read by getInt as 0.
	 */
	public static class PolicyInstallModelRowMapper implements RowMapper<PolicyInstallModel> {

		@Override
		public PolicyInstallModel mapRow(ResultSet rs, int rowNum) throws SQLException {
			PolicyInstallModel policyInstallModel = new PolicyInstallModel();
			policyInstallModel.setId(rs.getString("ID"));
			policyInstallModel.setDeviceId(rs.getString("DEVICEID"));
			policyInstallModel.setInstallTime(rs.getTimestamp("INSTALLTIME"));
			policyInstallModel.setInstallVersion(rs.getInt("INSTALLVERSION"));
			policyInstallModel.setPolicyId(rs.getString("POLICYID"));
			return policyInstallModel;
		}
	}
}
