/*
 * Records app update events in MAM_UPDATE and keeps the current version on the matching
 * MAM_INSTALL row in step. insert writes the update row first. Only when that write succeeds does
 * it load the install row for the same device and app through a lazily created AppInstallDao, set
 * its current version to the update version and save it, so the count returned then comes from
 * that second write. Other methods page and count updates, group them by update time over a range
 * of days, and move rows to a new device id.
 */
package com.evvalio.emm.mam.dao;

import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.mvc.dao.DaoObject;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.emm.mam.model.AppInstallModel;
import com.evvalio.emm.mam.model.AppUpdateModel;
import com.evvalio.emm.util.DateUtil;
import com.evvalio.exception.AWSDataAccessException;
import com.alibaba.fastjson.JSONObject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppUpdateDao extends DaoObject<AppUpdateModel> {

    /**
     * Created on first use by getAppInstallDao and reused by later inserts on the same instance.
     */
    private AppInstallDao appInstallDao;

    private AppInstallDao getAppInstallDao() {
        if (appInstallDao == null) {
            appInstallDao = new AppInstallDao();
        }
        return appInstallDao;
    }

    public String entityName() {
        return "MAM_UPDATE";
    }

    @Override
    public int insert(AppUpdateModel model) throws AWSDataAccessException {
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("APPID", model.getAppId());
        paramsMap.put("DEVICEID", model.getDeviceId());
        paramsMap.put("ID", model.getId());
        paramsMap.put("UPDATETIME", model.getUpdateTime());
        paramsMap.put("UPDATEVERSION", model.getUpdateVersion());
        // When the insert affects no rows, the install row is left alone and that zero count is
        // returned.
        int result = DBSql.update(DBSql.getInsertStatement(entityName(), paramsMap), paramsMap);
        if (result > 0) {
            AppInstallDao appInstallDao = getAppInstallDao();
            // The install row is looked up by device and app only, so a row already flagged as
            // uninstalled also gets the new current version.
            AppInstallModel appInstallModel = appInstallDao.queryByDeviceAndApp(model.getDeviceId(), model.getAppId());
            //更新已安装应用的版本号
            appInstallModel.setCurrentVersion(model.getUpdateVersion());
            //调用更新
            result = appInstallDao.update(appInstallModel);
        }
        return result;
    }

    public List<AppUpdateModel> query(int firstRow, int rowCount) {
        // Returns one page of update rows, newest first.
        return query().orderBy("UPDATETIME").desc().list(firstRow, rowCount);
    }

    /**
     * 将旧的deviceId更新为新的deviceId
     */
    public void updateDeviceId(String deviceId, String newDeviceId) {
        StringBuilder sql = new StringBuilder();
        sql.append("UPDATE ").append(entityName()).append(" SET ").append("DEVICEID").append("=?")
                .append(" WHERE ").append("DEVICEID").append("=?");
        // Moves every update row from the old device id to the new one.
        DBSql.update(sql.toString(), newDeviceId, deviceId);
    }

    @Override
    public int update(AppUpdateModel model) throws AWSDataAccessException {
        return 0;
    }

    public RowMapper<AppUpdateModel> rowMapper() {
        return new AppUpdateRowMapper();
    }

    private static class AppUpdateRowMapper implements RowMapper<AppUpdateModel> {
        @Override
        public AppUpdateModel mapRow(ResultSet rs, int rowNum) throws SQLException {
            AppUpdateModel model = new AppUpdateModel();
            model.setAppId(rs.getString("APPID"));
            model.setDeviceId(rs.getString("DEVICEID"));
            model.setId(rs.getString("ID"));
            model.setUpdateTime(rs.getTimestamp("UPDATETIME"));
            model.setUpdateVersion(rs.getString("UPDATEVERSION"));
            return model;
        }
    }

    public List<JSONObject> versionUpdateOfCount(String appId, String begintime, String endtime) {
        StringBuffer sql = new StringBuffer();
        // Groups the app's updates in the range by exact UPDATETIME and maps each group to a
        // date/num object.
        sql.append("select UPDATETIME,count(*) num from ").append(entityName()).append(" where APPID=? and UPDATETIME between ? and ? ");
        sql.append(" group by UPDATETIME");
        // The inputs are day strings, and these suffixes mark the first and the last second of
        // their days before parsing.
        begintime += " 00:00:00";
        endtime += " 23:59:59";

        Timestamp begin = new Timestamp(DateUtil.parse(begintime, "yyyy-MM-dd HH:mm:ss").getTime());
        Timestamp end = new Timestamp(DateUtil.addDate(DateUtil.parse(endtime), Calendar.DATE, 1).getTime());
        return DBSql.query(sql.toString(), new AppUpdateMapper(), appId, begin, end);
    }

    private static class AppUpdateMapper implements RowMapper<JSONObject> {
        @Override
        public JSONObject mapRow(ResultSet rs, int i) throws SQLException {
            JSONObject json = new JSONObject();
            json.put("date", rs.getString("UPDATETIME"));
            json.put("num", rs.getString("num"));
            return json;
        }
    }

    public int updateCount(String appId) {
        StringBuffer sql = new StringBuffer();
        // Counts every update row recorded for the app.
        sql.append("select count(id) count from MAM_UPDATE where APPID=? ");
        return DBSql.getInt(sql.toString(), appId);

    }

    private static class VersionUpdateCountMapper implements RowMapper<JSONObject> {
        @Override
        public JSONObject mapRow(ResultSet rs, int i) throws SQLException {
            JSONObject json = new JSONObject();
            json.put("value", rs.getInt("count"));
            json.put("name", rs.getString("updatedate"));
            return json;
        }
    }
}
