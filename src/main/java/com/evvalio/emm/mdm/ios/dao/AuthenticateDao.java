/*
 * Maps enrolment records to and from MDM_IOS_AUTHENTICATE. insert writes all four columns, update
 * rewrites the three non-key columns by ID, and the row mapper reads the same four columns back
 * into an AuthenticateModel.
 */
package com.evvalio.emm.mdm.ios.dao;

import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.mvc.dao.DaoObject;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.emm.mdm.ios.model.AuthenticateModel;
import com.evvalio.exception.AWSDataAccessException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * DAO for MDM_IOS_AUTHENTICATE rows, the iOS MDM enrolments keyed by device UDID.
 */
public class AuthenticateDao extends DaoObject<AuthenticateModel> {

	@Override
	public String entityName() {
		return "MDM_IOS_AUTHENTICATE";
	}

	@Override
	public int insert(AuthenticateModel model) throws AWSDataAccessException {
		// The map keys are column names, and the same map both builds the insert statement and
		// supplies its parameters, so every key must match a column of the table.
		Map<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("ID", model.getId());
		paramsMap.put("DEVICEID", model.getDeviceId());
		paramsMap.put("TOKEN", model.getToken());
		paramsMap.put("PUSHMAGIC", model.getPushMagic());
		return DBSql.update(DBSql.getInsertStatement(entityName(), paramsMap), paramsMap);
	}

	/**
	 * Rewrites DEVICEID, TOKEN and PUSHMAGIC by ID (the UDID).
	 */
	@Override
	public int update(AuthenticateModel model) throws AWSDataAccessException {
		String sql = "UPDATE " + entityName() + " SET DEVICEID=?, TOKEN=?, PUSHMAGIC=? WHERE ID=?";
		// The parameter order must match the placeholders, with ID last for the WHERE clause.
		return DBSql.update(sql, new Object[] { model.getDeviceId(), model.getToken(), model.getPushMagic(), model.getId() });
	}

	@Override
	public RowMapper<AuthenticateModel> rowMapper() {
		return new AuthenticateRowMapper();
	}

	private static class AuthenticateRowMapper implements RowMapper<AuthenticateModel> {

		@Override
		public AuthenticateModel mapRow(ResultSet rs, int rowNum) throws SQLException {
			AuthenticateModel model = new AuthenticateModel();
			// The column labels must match those written by insert.
			model.setId(rs.getString("ID"));
			model.setDeviceId(rs.getString("DEVICEID"));
			model.setToken(rs.getString("TOKEN"));
			model.setPushMagic(rs.getString("PUSHMAGIC"));
			return model;
		}
	}
}
