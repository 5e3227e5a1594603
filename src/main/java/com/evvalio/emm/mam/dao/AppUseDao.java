/*
 * Logs app use events in MAM_APPUSE and reports on them. insert stores one row per use, the row
 * mapper reads rows back into models, and updateDeviceId moves rows to a new device id.
 * appUseOfCount groups one app's uses by USETIME within a range of days. getAppLiveness counts
 * uses per app over a recent window and adds each app's number of devices with UNINSTALLED=0 from
 * MAM_INSTALL.
 */
package com.evvalio.emm.mam.dao;

import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.mvc.dao.DaoObject;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.emm.mam.model.AppUseModel;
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

public class AppUseDao extends DaoObject<AppUseModel> {

    public String entityName() {
        return "MAM_APPUSE";
    }

    @Override
    public int insert(AppUseModel model) throws AWSDataAccessException {
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("APPID", model.getAppId());
        paramsMap.put("DEVICEID", model.getDeviceId());
        paramsMap.put("ID", model.getId());
        paramsMap.put("APPVERSION", model.getAppVersion());
        paramsMap.put("USETIME", model.getUseTime());
        return DBSql.update(DBSql.getInsertStatement(entityName(), paramsMap), paramsMap);
    }

    public List<AppUseModel> query(int firstRow, int rowCount) {
        // Returns one page of use rows, newest first.
        return query().orderBy("USETIME").desc().list(firstRow, rowCount);
    }

    /**
     * 将旧的deviceId更新为新的deviceId
     */
    public void updateDeviceId(String deviceId, String newDeviceId) {
        StringBuilder sql = new StringBuilder();
        sql.append("UPDATE ").append(entityName()).append(" SET ").append("DEVICEID").append("=?")
                .append(" WHERE ").append("DEVICEID").append("=?");
        // Moves every use row from the old device id to the new one.
        DBSql.update(sql.toString(), newDeviceId, deviceId);
    }

    @Override
    public int update(AppUseModel model) throws AWSDataAccessException {
        return 0;
    }

    public RowMapper<AppUseModel> rowMapper() {
        return new AppUseRowMapper();
    }

    private static class AppUseRowMapper implements RowMapper<AppUseModel> {
        @Override
        public AppUseModel mapRow(ResultSet rs, int rowNum) throws SQLException {
            AppUseModel model = new AppUseModel();
            model.setAppId(rs.getString("APPID"));
            model.setAppVersion(rs.getString("APPVERSION"));
            model.setDeviceId(rs.getString("DEVICEID"));
            model.setId(rs.getString("ID"));
            model.setUseTime(rs.getTimestamp("USETIME"));
            return model;
        }
    }

    public List<JSONObject> appUseOfCount(String appId,String begintime,String endtime) {
        StringBuffer sql = new StringBuffer();
        begintime += " 00:00:00";
        endtime += " 23:59:59";
        // Uses are grouped by exact USETIME value and mapped to num/date objects by
        // AppUseCountMapper.
        sql.append("select USETIME,count(*) num from ").append(entityName()).append(" where APPID=? and USETIME between ? and ? ");
        sql.append(" group by USETIME");
        begintime += " 00:00:00";
        endtime += " 23:59:59";
        Timestamp begin = new Timestamp(DateUtil.parse(begintime, "yyyy-MM-dd HH:mm:ss").getTime());
        Timestamp end = new Timestamp(DateUtil.addDate(DateUtil.parse(endtime), Calendar.DATE, 1).getTime());
        return DBSql.query(sql.toString(), new AppUseCountMapper(), appId, begin, end);
    }

    private static class AppUseCountMapper implements RowMapper<JSONObject> {

        @Override
        public JSONObject mapRow(ResultSet rs, int i) throws SQLException {
            JSONObject json = new JSONObject();
            // The count is read as an int here, while AppUpdateMapper and AppInstallMapper read
            // their num columns as strings.
            json.put("num", rs.getInt("num"));
            json.put("date", rs.getString("USETIME"));
            return json;
        }
    }

    public List<JSONObject> getAppLiveness(){
        StringBuilder sql = new StringBuilder();
        String nowdate = "";
        String forwarddate = "";
        // The window runs from getForwardDate() at 00:00:00 to today at 23:59:59, and the upper
        // bound is then shifted by one day.
        nowdate = DateUtil.getNowDate() + " 23:59:59";
        forwarddate = DateUtil.getForwardDate() + " 00:00:00";
        // forward and now are bound in that order to the two BETWEEN placeholders in the usage
        // subquery.
        Timestamp forward = new Timestamp(DateUtil.parse(forwarddate, "yyyy-MM-dd HH:mm:ss").getTime());
        Timestamp now = new Timestamp(DateUtil.addDate(DateUtil.parse(nowdate), Calendar.DATE, 1).getTime());
        //统计时间段内各应用的使用次数及安装设备数
        sql.append("SELECT U.APPID, U.USENUM, I.DEVICENUM FROM ")
                .append("(SELECT APPID,COUNT(APPID) USENUM FROM " + entityName() + " WHERE USETIME BETWEEN ? AND ? ")
                .append(" GROUP BY APPID) U LEFT JOIN ")
                .append("(SELECT APPID, COUNT(APPID) DEVICENUM FROM MAM_INSTALL WHERE UNINSTALLED=0 GROUP BY APPID) I ON U.APPID=I.APPID");
        return DBSql.query(sql.toString(), new AppUseLivenessMapper(), forward,now);
    }

    /**
     * Maps each joined row to appId, useNum and deviceNum.
     */
    private static class AppUseLivenessMapper implements RowMapper<JSONObject> {
        @Override
        public JSONObject mapRow(ResultSet rs, int i) throws SQLException {
            JSONObject json = new JSONObject();
            json.put("appId", rs.getString("APPID"));
            json.put("useNum", rs.getInt("USENUM"));
            json.put("deviceNum", rs.getInt("DEVICENUM"));
            return json;
        }
    }
}
