/*
 * Reads and writes MAM_APP_CATEGORY rows and mirrors each successful write into AppCategoryCache.
 * insert assigns a fresh UUID id, update rewrites the category for rows matching the app id, and
 * deleteApp removes rows by app id. Each of these touches the cache only when the database reports
 * at least one affected row. queryAll maps every row through AppCategoryRowMapper and feeds
 * AppCategoryCache.load.
 */
package com.evvalio.emm.mam.dao;

import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.mvc.dao.DaoObject;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.emm.mam.cache.AppCategoryCache;
import com.evvalio.emm.mam.model.AppCategoryModel;
import com.evvalio.exception.AWSDataAccessException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppCategoryDao extends DaoObject<AppCategoryModel>{

	public String entityName() {
		return "MAM_APP_CATEGORY";
	}
	
	@Override
	public int insert(AppCategoryModel model) throws AWSDataAccessException {
		// The id is overwritten with a new UUID even if the caller already set one.
		model.setId(UUIDGener.getUUID());
		Map<String,Object> paramsMap=new HashMap<String,Object>();
		paramsMap.put("ID", model.getId());
		paramsMap.put("APPID", model.getAppId());
		paramsMap.put("CATEGORY", model.getCategory());
		// Column names come from the map keys.
		int result = DBSql.update(DBSql.getInsertStatement(entityName(), paramsMap), paramsMap);
		if(result>0) AppCategoryCache.putModel(model);
		return result;
	}
	
	public List<AppCategoryModel> queryAll(){
		return query().list();
	}
	
	public RowMapper<AppCategoryModel> rowMapper() {
		return new AppCategoryRowMapper();
	}

	private static class AppCategoryRowMapper implements RowMapper<AppCategoryModel>{

		@Override
		public AppCategoryModel mapRow(ResultSet rs, int rowNum) throws SQLException {
			AppCategoryModel model=new AppCategoryModel();
			model.setId(rs.getString("ID"));
			model.setAppId(rs.getString("APPID"));
			model.setCategory(rs.getString("CATEGORY"));
			return model;
		}
		
	}

	@Override
	public int update(AppCategoryModel model)  throws AWSDataAccessException {
		Map<String,Object> paramsMap=new HashMap<String,Object>();
		StringBuffer sql=new StringBuffer();
		paramsMap.put("appId", model.getAppId());
		paramsMap.put("category", model.getCategory());
		sql.append(" UPDATE ")
			.append("MAM_APP_CATEGORY")
			.append(" SET CATEGORY=:category")
			.append(" WHERE APPID =:appId");
		int r=DBSql.update(sql.toString(), paramsMap);
		// The cache entry, keyed by app id, is replaced by the passed model as is, including
		// whatever id it carries.
		if(r>0) AppCategoryCache.putModel(model);
		return r;
	}
	
	public void deleteApp(String appId) {
		StringBuilder sql = new StringBuilder();
		sql.append("delete from MAM_APP_CATEGORY where APPID=?");
		int r=DBSql.update(sql.toString(),new Object[]{appId});
		// When zero rows are deleted, the cache entry stays in place.
		if(r>0) AppCategoryCache.removeById(appId);
	}

}
