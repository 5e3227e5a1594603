/*
 * Data access for recommended-app rows in the MAM_RECOMMEND_APP table, each row holding an app id,
 * OS type, device type and ORDERINDEX position. Writes go through DBSql; insert, update and
 * deleteApp also keep RecommandAppCache in step with the table after a successful write, while
 * updateModel only writes the row. downIndex and upIndex reorder entries by swapping ORDERINDEX
 * values with the neighbouring row, and both swap writes go through update so the cache is
 * refreshed too. RecommendAppRowMapper turns each result row into a model for every read.
 */
package com.evvalio.emm.mam.dao;

import com.evvalio.bpms.commons.database.ResultSetHandler;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.mvc.dao.DaoObject;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.emm.mam.cache.RecommandAppCache;
import com.evvalio.emm.mam.model.RecommendAppModel;
import com.evvalio.exception.AWSDataAccessException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecommendAppDao extends DaoObject<RecommendAppModel>{

	public String entityName() {
		return "MAM_RECOMMEND_APP";
	}
	
	@Override
	public int insert(RecommendAppModel model) throws AWSDataAccessException {
		// Keys must match the column names, because getInsertStatement builds the column list from
		// this map and the same map supplies the bound values.
		Map<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("ID", model.getId());
		paramsMap.put("APPID", model.getAppId());
		paramsMap.put("DEVICETYPE", model.getDeviceType());
		paramsMap.put("ORDERINDEX", model.getOrderIndex());
		paramsMap.put("OSTYPE", model.getOsType());
		int result = DBSql.update(DBSql.getInsertStatement(entityName(), paramsMap), paramsMap);
		// The cache is touched only when the insert reports at least one affected row, so a failed
		// insert leaves no entry behind.
		if(result > 0){
			RecommandAppCache.putModel(model);
		}
		return result;
	}
	
	/**
	 * 查询全部推荐应用
	 * @return
	 */
	public List<RecommendAppModel> queryAll(){
		// Highest ORDERINDEX comes first.
		return query().orderBy("ORDERINDEX").desc().list();
	}
	
	/**
	 * A value of -1 for either argument means "no filter on that column", so (-1, -1) returns the
	 * whole table unfiltered.
	 */
	public List<RecommendAppModel> queryAdvance(int osType,int deviceType){
		List<Object> argsList = new ArrayList<Object>();
		StringBuilder sql = new StringBuilder();
		sql.append("select * from MAM_RECOMMEND_APP where ");
		if(osType != -1){
			sql.append("OSTYPE = ?").append(" and ");
			argsList.add(osType);
		}
		if(deviceType != -1){
			sql.append("DEVICETYPE = ?");
			argsList.add(deviceType);
		}
		String sqlString = sql.toString();
		// With osType set and deviceType -1 the text ends "OSTYPE = ? and ", so the trailing
		// connector is cut off.
		if(sqlString.endsWith(" and ")){
			int index = sqlString.lastIndexOf(" and ");
			sqlString = sqlString.substring(0, index);
		}
		// no condition given: drop the dangling where
		if(sqlString.endsWith(" where ")){
			sqlString = sqlString.substring(0, sqlString.lastIndexOf(" where "));
		}
		// argsList is filled in the same order the placeholders were appended, so the positional
		// binding lines up.
		Object[] args = new Object[argsList.size()];
		args = argsList.toArray(args);
		return DBSql.query(sqlString, rowMapper(), args);
	}
	
	
	public RowMapper<RecommendAppModel> rowMapper(){
		return new RecommendAppRowMapper();
	}
	
	//更新Model
	public int update(RecommendAppModel model) throws AWSDataAccessException{
		Map<String, Object> paramsMap = new HashMap<String, Object>();
		StringBuffer sql = new StringBuffer();
		paramsMap.put("id", model.getId());
		paramsMap.put("appId", model.getAppId());
		paramsMap.put("osType", model.getOsType());
		paramsMap.put("deviceType", model.getDeviceType());
		paramsMap.put("orderIndex", model.getOrderIndex());
		sql.append(" UPDATE ").append(entityName()).append(" SET APPID=:appId,OSTYPE=:osType"
				+ ",DEVICETYPE=:deviceType,ORDERINDEX=:orderIndex WHERE ID =:id");
		// The row is read back from the table after the write, and that copy is what goes into the
		// cache.
		int r = DBSql.update(sql.toString(), paramsMap);
		model = getModel(model.getId());
		RecommandAppCache.putModel(model);
		return r;
	}
	
	public RecommendAppModel getModel(String id) {
		StringBuilder sql = new StringBuilder();
		sql.append("select * from MAM_RECOMMEND_APP  where id=?");
		return DBSql.getObject(sql.toString(),new RecommendAppRowMapper(),new Object[]{id});
	}
	
	/**
	 * 更新
	 * @param model
	 * @return
	 */
	public String updateModel(RecommendAppModel model){
		Map<String, Object> paramsMap = new HashMap<String, Object>();
		StringBuffer sql = new StringBuffer();
		paramsMap.put("id", model.getId());
		paramsMap.put("appId", model.getAppId());
		paramsMap.put("osType", model.getOsType());
		paramsMap.put("deviceType", model.getDeviceType());
		paramsMap.put("orderIndex", model.getOrderIndex());
		sql.append(" UPDATE ").append(entityName()).append(" SET APPID=:appId,OSTYPE=:osType"
				+ ",DEVICETYPE=:deviceType,ORDERINDEX=:orderIndex WHERE ID =:id");
		int result = DBSql.update(sql.toString(), paramsMap);
		return result > 0 ? model.getId() : null;
	}
	
	/**
	 * 删除单个已推荐应用
	 * @param id
	 */
	public void deleteApp(String id){
		StringBuilder sql = new StringBuilder();
		sql.append("delete from MAM_RECOMMEND_APP where id=?");
		int r = DBSql.update(sql.toString(),new Object[]{id});
		if(r > 0){
			RecommandAppCache.removeById(id);
		}
	}
	
	/**
	 * 应用下移
	 * @param id
	 */
	public void downIndex(String id){
		final RecommendAppModel model = new RecommendAppDao().getModel(id);
		final int oldIndex = model.getOrderIndex();
		// The nearest larger ORDERINDEX comes first. For example, with rows at 2, 5 and 9 and this
		// app at 5, the target is 9; the app gets 9 and the other row gets 5.
		String sql = "select * from MAM_RECOMMEND_APP where ORDERINDEX>? order by ORDERINDEX asc";
		final RowMapper<RecommendAppModel> mapper = rowMapper();
		DBSql.query(sql, new ResultSetHandler() {
			@Override
			public void handle(ResultSet rset) throws SQLException {
				// Only the first row is used; when no row has a larger ORDERINDEX, nothing
				// changes.
				if(rset.next()){
					final RecommendAppModel targetModel = mapper.mapRow(rset, 0);
					model.setOrderIndex(targetModel.getOrderIndex());
					update(model);
					targetModel.setOrderIndex(oldIndex);
					update(targetModel);
				}
			}
		}, new Object[]{model.getOrderIndex()});
	}
	
	/**
	 * 应用上移
	 * @param id
	 */
	public void upIndex(String id){
		final RecommendAppModel model = new RecommendAppDao().getModel(id);
		final int oldIndex = model.getOrderIndex();
		String sql = "select * from MAM_RECOMMEND_APP where ORDERINDEX<? order by ORDERINDEX desc";
		final RowMapper<RecommendAppModel> mapper = rowMapper();
		DBSql.query(sql, new ResultSetHandler() {
			@Override
			public void handle(ResultSet rset) throws SQLException {
				if(rset.next()){
					final RecommendAppModel targetModel = mapper.mapRow(rset, 0);
					model.setOrderIndex(targetModel.getOrderIndex());
					update(model);
					targetModel.setOrderIndex(oldIndex);
					update(targetModel);
				}
			}
		}, new Object[]{model.getOrderIndex()});
	}
	
	/**
	 * 添加一个必装应用
	 * @param appid
	 */
	public void addNecessaryApp(String appid,int deviceType,int osType,int orderIndex){
		RecommendAppModel model = new RecommendAppModel();
		model.setAppId(appid);
		model.setDeviceType(deviceType);
		model.setId(UUIDGener.getUUID());
		model.setOrderIndex(orderIndex);
		model.setOsType(osType);
		insert(model);
	}
	
	public int getMaxOrderIndex(){
		StringBuilder sql = new StringBuilder();
		sql.append("select max(ORDERINDEX) as m from MAM_RECOMMEND_APP");
		return DBSql.getInt(sql.toString(),"m");
	}
	
	private static class RecommendAppRowMapper implements RowMapper<RecommendAppModel>{
		/**
		 * rowNum is ignored; each call reads the five columns from the cursor's current row.
		 */
		public RecommendAppModel mapRow(ResultSet rs, int rowNum) throws SQLException {
		    RecommendAppModel model = new RecommendAppModel();
			model.setId(rs.getString("ID"));
			model.setAppId(rs.getString("APPID"));
			model.setDeviceType(rs.getInt("DEVICETYPE"));
			model.setOrderIndex(rs.getInt("ORDERINDEX"));
			model.setOsType(rs.getInt("OSTYPE"));
			return model;
		}
	}

}
