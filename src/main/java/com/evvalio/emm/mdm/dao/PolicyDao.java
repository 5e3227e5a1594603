/*
 * Keeps policy definitions in MDM_POLICY. insert stamps CREATETIME and UPDATETIME with one shared
 * timestamp. update rewrites the editable columns and refreshes only UPDATETIME, so FILE_NAME and
 * CREATETIME stay as first written. ALLOW_ROOT is stored as 1 or 0 and turned back into a boolean
 * by PolicyModelRowMapper. Listings come newest-created first, and search returns at most ten
 * case-insensitive name matches.
 */
package com.evvalio.emm.mdm.dao;

import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.mvc.dao.DaoObject;
import com.evvalio.bpms.commons.pagination.SQLPagination;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.emm.mdm.model.PolicyModel;
import com.evvalio.exception.AWSDataAccessException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PolicyDao extends DaoObject<PolicyModel> {

	/**
	 * Counts every policy row, with no filter.
	 */
	public int getTotalCount() {
		StringBuffer sql = new StringBuffer();
		sql.append("select count(*) from ");
		sql.append("MDM_POLICY");
		return DBSql.getInt(sql.toString());
	}

	@Override
	public int insert(PolicyModel policyModel) throws AWSDataAccessException {
		// One instant serves both columns, so a new row starts with equal create and update times.
		Timestamp timestamp = new Timestamp(new Date().getTime());
		Map<String, Object> paramsMap = new HashMap<String, Object>();
		// The boolean is written as 1 for true and 0 for false, matching the `== 1` test in the
		// row mapper.
		paramsMap.put("ALLOW_ROOT", policyModel.isAllowRoot() ? 1 : 0);
		paramsMap.put("CREATETIME", timestamp);
		paramsMap.put("DESCRIPTION", policyModel.getDescription());
		paramsMap.put("FILE_NAME", policyModel.getFileName());
		paramsMap.put("ID", policyModel.getId());
		paramsMap.put("NAME", policyModel.getName());
		paramsMap.put("POLICYVERSION", policyModel.getVersion());
		paramsMap.put("STATUS", policyModel.getStatus());
		paramsMap.put("UPDATETIME", timestamp);
		return DBSql.update(DBSql.getInsertStatement("MDM_POLICY", paramsMap), paramsMap);
	}

	public List<PolicyModel> query(int firstRow, int rowCount) {
		// A page of policies, most recently created first. firstRow is the offset.
		return query().orderBy("CREATETIME").desc().list(firstRow, rowCount);
	}

	public List<PolicyModel> queryAll() {
		// Every policy, unpaged, newest created first.
		return query().orderBy("CREATETIME").desc().list();
	}

	/**
	 * The bind array must follow the placeholder order: version, allow-root flag, description,
	 * name, current time, status, then id last for the WHERE. FILE_NAME and CREATETIME are never
	 * changed here. The return value is the affected row count, 0 when no row has that id.
	 */
	@Override
	public int update(PolicyModel model) throws AWSDataAccessException {
		StringBuilder sql = new StringBuilder();
		sql.append("UPDATE ");
		sql.append(entityName());
		sql.append(" SET ");
		sql.append("POLICYVERSION").append("=?,");
		sql.append("ALLOW_ROOT").append("=?,");
		sql.append("DESCRIPTION").append("=?,");
		sql.append("NAME").append("=?,");
		sql.append("UPDATETIME").append("=?,");
		sql.append("STATUS").append("=?");
		sql.append(" WHERE ");
		sql.append("ID").append("=?");
		return DBSql.update(sql.toString(),
				new Object[] { model.getVersion(), (model.isAllowRoot() ? 1 : 0), model.getDescription(),
						model.getName(), new Timestamp(new Date().getTime()), model.getStatus(),
						model.getId() });
	}

	@Override
	public String entityName() {
		return "MDM_POLICY";
	}

	@Override
	public RowMapper<PolicyModel> rowMapper() {
		return new PolicyModelRowMapper();
	}

	public static class PolicyModelRowMapper implements RowMapper<PolicyModel> {

		@Override
		public PolicyModel mapRow(ResultSet rs, int rowNum) throws SQLException {
			PolicyModel policyModel = new PolicyModel();
			policyModel.setId(rs.getString("ID"));
			// Only a stored 1 reads as true. Any other value, including NULL (which getInt returns
			// as 0), reads as false.
			policyModel.setAllowRoot(rs.getInt("ALLOW_ROOT") == 1 ? true : false);
			policyModel.setCreateTime(rs.getTimestamp("CREATETIME"));
			policyModel.setDescription(rs.getString("DESCRIPTION"));
			policyModel.setFileName(rs.getString("FILE_NAME"));
			policyModel.setName(rs.getString("NAME"));
			policyModel.setVersion(rs.getInt("POLICYVERSION"));
			policyModel.setStatus(rs.getInt("STATUS"));
			policyModel.setUpdateTime(rs.getTimestamp("UPDATETIME"));
			return policyModel;
		}
	}

	/**
	 * Looks up a single policy by its ID with a bound parameter.
	 */
	public PolicyModel getPolicyModel(String policyId) {
		String sql = " SELECT * FROM MDM_POLICY WHERE ID = ? ";
		return DBSql.getObject(sql, rowMapper(), new Object[] { policyId });
	}

	/**
	 * name must not be null, because toLowerCase is called on it first. Both sides are lowercased,
	 * so the match ignores case. For example, "Wifi" becomes the pattern "%wifi%" after
	 * convertLike and matches "Office WIFI". The SQL is wrapped for rows 0 to 10 and has no ORDER
	 * BY, so the database decides which ten come back.
	 */
	public List<PolicyModel> search(String  name) {
		name = name.toLowerCase();
		name = DBSql.convertLike(name);
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT * FROM ").append(entityName()).append(" WHERE lower(").append("NAME")
		.append(") LIKE ? ");
		return DBSql.query(SQLPagination.getPaginitionSQL(sql.toString(), 0, 10), rowMapper(),new Object[] { "%" + name + "%" });
	}
}
