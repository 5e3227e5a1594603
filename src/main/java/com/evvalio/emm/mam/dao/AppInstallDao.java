/*
 * Reads and writes MAM_INSTALL rows, each of which ties an app to a device along with an install
 * version, a current version, an install time and an UNINSTALLED flag stored as 1 or 0. The insert
 * and update methods map the model onto columns, and AppInstallRowMapper turns rows back into
 * models. Uninstalling never deletes a row; it only sets the flag, so most device and app listings
 * filter on UNINSTALLED=0. The remaining methods count installs, versions and users, some by
 * joining MDM_DEVICE, and return plain numbers or JSONObject rows for statistics. update matches
 * rows by APPID and DEVICEID rather than by ID, and deleteAppFromDevice depends on that.
 */
package com.evvalio.emm.mam.dao;

import com.evvalio.bpms.commons.database.ColumnMapRowMapper;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.mvc.dao.DaoObject;
import com.evvalio.bpms.commons.pagination.SQLPagination;
import com.evvalio.bpms.commons.security.basic.cache.PermissionAssnCache;
import com.evvalio.bpms.commons.security.basic.cache.PermissionListCache;
import com.evvalio.bpms.commons.security.basic.model.PermissionAssnModel;
import com.evvalio.bpms.commons.security.basic.model.PermissionListModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.emm.mam.model.AppInstallModel;
import com.evvalio.emm.mdm.dao.DeviceDao;
import com.evvalio.emm.mdm.model.DeviceModel;
import com.evvalio.emm.util.DateUtil;
import com.evvalio.exception.AWSDataAccessException;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AppInstallDao extends DaoObject<AppInstallModel> {
    /**
     * Every statement built from entityName() targets MAM_INSTALL, and so do the inherited query()
     * helpers used below; a few methods write the same table name directly into their SQL.
     */
    public String entityName() {
        return "MAM_INSTALL";
    }

    @Override
    public int insert(AppInstallModel model) throws AWSDataAccessException {
        // The map keys name the columns handed to getInsertStatement, and the same map is passed
        // again as the bound values, so keys and values stay paired.
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("APPID", model.getAppId());
        paramsMap.put("CURRENTVERSION", model.getCurrentVersion());
        paramsMap.put("DEVICEID", model.getDeviceId());
        paramsMap.put("ID", model.getId());
        paramsMap.put("INSTALLTIME", model.getInstallTime());
        paramsMap.put("INSTALLVERSION", model.getInstallVersion());
        // The flag is stored as 1 or 0 because AppInstallRowMapper reads it back with getInt and
        // treats only 1 as uninstalled.
        paramsMap.put("UNINSTALLED", model.isUninstalled() ? 1 : 0);
        return DBSql.update(DBSql.getInsertStatement(entityName(), paramsMap), paramsMap);
    }

    public AppInstallModel getModel(String id) {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT * FROM ").append(entityName()).append(" WHERE ").append("ID").append("=?");
        return DBSql.getObject(sql.toString(), rowMapper(), id);
    }

    /**
     * Returns one page of all rows, newest install first, whatever their uninstalled flag.
     */
    public List<AppInstallModel> query(int firstRow, int rowCount) {
        return query().orderBy("INSTALLTIME").desc().list(firstRow, rowCount);
    }

    public List<AppInstallModel> queryByDevice(String deviceId) {
        StringBuilder sqlBuilder = new StringBuilder();
        // The 0 bound for UNINSTALLED keeps only live installs, and they are listed newest install
        // first.
        sqlBuilder.append("DEVICEID").append("=? and ").append("UNINSTALLED").append("=?");
        return query(sqlBuilder.toString(), deviceId, 0).orderBy("INSTALLTIME").desc().list();
    }

    public AppInstallModel queryByDeviceAndApp(String deviceId, String appId) {
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("DEVICEID").append("=? and ").append("APPID").append("=?");
        // There is no UNINSTALLED filter here, so a row that is already flagged is still found;
        // deleteAppFromDevice and AppUpdateDao.insert use this lookup to reach the row for one
        // device and app pair.
        return queryBy(sqlBuilder.toString(), deviceId, appId);
    }

    public List<AppInstallModel> queryByApp(String appId) {
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("APPID").append("=? and ").append("UNINSTALLED").append("=?");
        return query(sqlBuilder.toString(), appId, 0).orderBy("INSTALLTIME").desc().list();
    }

    /**
     * app被卸载的处理
     *
     * @param appId
     * @return
     */
    public int appUninstalled(String appId) {
        StringBuilder sql = new StringBuilder();
        // Flags every install of the app on every device and keeps the rows; the result is the
        // number of rows changed.
        sql.append("UPDATE ").append(entityName()).append(" SET ").append("UNINSTALLED").append("=?").append(" WHERE ").append("APPID").append("=?");
        return DBSql.update(sql.toString(), 1, appId);

    }

    /**
     * 获取使用该app的所有设备
     *
     * @param appid
     * @param firstRow
     * @param rowCount
     * @return
     */
    public List<DeviceModel> queryDevicesOfApp(String appid, int firstRow, int rowCount) {
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("SELECT D.* FROM MDM_DEVICE D LEFT JOIN MAM_INSTALL I ON D.ID=I.DEVICEID")
                .append(" WHERE I.APPID=? AND I.UNINSTALLED=?");
        // The paging clause for firstRow and rowCount is added to the SQL before the app id and
        // the 0 are bound.
        String sql = SQLPagination.getPaginitionSQL(sqlBuilder.toString(), firstRow, rowCount);
        return DBSql.query(sql, new DeviceDao.DeviceModelRowMapper(), appid, 0 /* 未被卸载 */);
    }

    /**
     * 根据引用APP的设备台数进行排序的APP列表
     *
     * @return
     */
    public List<String> sortAppIdsByInstallCount() {
        StringBuilder sqlBuilder = new StringBuilder();
        // Groups live installs by app and sorts by their count, so the first id has the most
        // devices; only APPID is mapped and the count is dropped. For example, app A on 3 devices
        // and app B on 5 give the list B, A.
        sqlBuilder.append("select ").append("APPID")
                .append(", count(*) from MAM_INSTALL where ")
                .append("UNINSTALLED").append("=? ")
                .append(" group by ").append("APPID")
                .append(" order by count(*) DESC");
        return DBSql.query(sqlBuilder.toString(), new RowMapper<String>() {

            @Override
            public String mapRow(ResultSet rs, int rowNum) throws SQLException {
                return rs.getString("APPID");
            }
        }, 0);
    }

    /**
     * 获取使用该app的所有设备
     *
     * @param appId
     * @return
     */
    public List<AppInstallModel> getDevicesOfApp(String appId) {
        StringBuilder sql = new StringBuilder();
        // Device and install columns are joined, but AppInstallRowMapper reads only the install
        // fields, so each model describes one live install of the app.
        sql.append("select * from MDM_DEVICE d left join MAM_INSTALL i on d.ID=i.DEVICEID").append(" where i.APPID=? and i.UNINSTALLED=?");
        return DBSql.query(sql.toString(), new AppInstallRowMapper(), appId, 0 /* 未被卸载 */);
    }

    /**
     * 该设备卸载App等其他APP的处理
     *
     * @param deviceId
     * @return
     */
    public boolean uninstallDevice(String deviceId) {
        StringBuilder sql = new StringBuilder();
        // Flags every install on the device, across all apps, as uninstalled; the update count is
        // not checked and the method returns true.
        sql.append("UPDATE ").append(entityName()).append(" SET ").append("UNINSTALLED").append("=?")
                .append(" where ").append("DEVICEID").append("=?");
        DBSql.update(sql.toString(), 1 /* 卸载 */, deviceId);
        return true;
    }

    /**
     * app版本覆盖率统计
     *
     * @param appid
     * @return
     */
    public List<Map<String, Object>> versionCoverStatistic(String appid) {
        StringBuilder sqlBuilder = new StringBuilder();
        // Produces one map per distinct CURRENTVERSION, each holding that version's count, and
        // uninstalled rows are included.
        sqlBuilder.append("select count(*) from MAM_INSTALL where APPID=? ")
                .append(" group by ").append("CURRENTVERSION");
        return DBSql.query(sqlBuilder.toString(), new ColumnMapRowMapper(), appid);
    }

    public List<JSONObject> versionOfCount(String appId) throws SQLException {
        StringBuffer sql = new StringBuffer();
        // The alias count and CURRENTVERSION become value and name in VersionCountMapper. For
        // example, three rows at version 1.0 and one at 2.0 give {value:3, name:1.0} and {value:1,
        // name:2.0}; uninstalled rows are counted as well.
        sql.append("select count(*) as count,").append("CURRENTVERSION").append(" from ").append(entityName()).append(" where APPID=? ").append(" group by CURRENTVERSION");
        return DBSql.query(sql.toString(), new VersionCountMapper(), appId);
    }

    public int installNum(String appId) {
        StringBuilder sql = new StringBuilder();
        // Counts every row for the app, including uninstalled ones.
        sql.append("select count(*) from ").append(entityName()).append(" where ").append("APPID").append("=?");
        return DBSql.getInt(sql.toString(), appId);
    }

    public List<JSONObject> installNumOfEach() {
        StringBuilder sql = new StringBuilder();
        // Returns the row count per app, largest first, as num/appId objects; uninstalled rows are
        // included.
        sql.append("select count(*) num, ").append("APPID").append(" from ").append(entityName()).append(" group by ").append("APPID").append(" order by num DESC");
        return DBSql.query(sql.toString(), new RowMapper<JSONObject>() {
            @Override
            public JSONObject mapRow(ResultSet rs, int rowNum) throws SQLException {
                JSONObject json = new JSONObject();
                json.put("num", rs.getInt("num"));
                json.put("appId", rs.getString("APPID"));
                return json;
            }
        });
    }

    public int getTotalInstallNum() {
        StringBuilder sql = new StringBuilder();
        sql.append("select count(*) from ").append(entityName());
        // Counts every row in the table, across all apps and flags.
        return DBSql.getInt(sql.toString());
    }

    public int userNum(String appId) {
        StringBuilder sql = new StringBuilder();
        // Counts distinct USERID values over the app's installs joined to their devices; because
        // this is an inner join, installs with no matching MDM_DEVICE row add nothing.
        sql.append("SELECT COUNT(DISTINCT ").append("USERID").append(") FROM ")
                .append(entityName()).append(" A ")
                .append(",")
                .append("MDM_DEVICE")
                .append(" B")
                .append(" where A.")
                .append("DEVICEID")
                .append("=B.")
                .append("ID")
                .append(" AND ")
                .append("APPID")
                .append("=?");
        return DBSql.getInt(sql.toString(), appId);
    }

    public int userCount(String appId) {
        // Counts users who can reach the app through permissions rather than through installs. It
        // walks the app's permission list, then the role assignments of each permission, then the
        // users of each role, and gathers them in a set so that users who are equal as UserModel
        // objects are counted once.
        Set<UserModel> set = new HashSet<UserModel>();
        int count = 0;
        List<PermissionListModel> permissionList = new ArrayList<PermissionListModel>();
        List<PermissionAssnModel> permissionassnList = new ArrayList<PermissionAssnModel>();
        permissionList = PermissionListCache.getMobileAppPermissionAssnList(appId);
        for (PermissionListModel model : permissionList) {
            String permissionId = model.getPermissionId();
            permissionassnList = PermissionAssnCache.getRolePermissionAssnList(permissionId);
            for (PermissionAssnModel assnModel : permissionassnList) {
                String roleId = assnModel.getAssignmentId();
                List<UserModel> userList = SDK.getORGAPI().getUsersByRole(roleId);
                set.addAll(userList);
            }
        }
        // Null entries that come back from the role lookups are not counted.
        for (UserModel user : set) {
            if (user != null) {
                count++;
            }
        }
        return count;
    }

    public int appInstallNum(String appId) {
        StringBuilder sql = new StringBuilder();
        // count(b.REGISTERUSERID) counts joined install rows whose device has a non-null
        // REGISTERUSERID; the same user is counted again for each such install.
        sql.append("select count(b.REGISTERUSERID) as count  from " + entityName() + " a,MDM_DEVICE b where a.deviceid=b.id and a.appid=?");
        return DBSql.getInt(sql.toString(), appId);
    }

    public RowMapper<AppInstallModel> rowMapper() {
        return new AppInstallRowMapper();
    }

    @Override
    public int update(AppInstallModel model) throws AWSDataAccessException {
        StringBuilder sql = new StringBuilder();
        // Rows are matched on APPID and DEVICEID, not ID, so every row for that pair receives the
        // four values, and the model's ID is not read.
        sql.append("UPDATE ").append(entityName()).append(" SET ").append("INSTALLVERSION").append("=?,").append("CURRENTVERSION").append("=?,").append("UNINSTALLED").append("=?,").append("INSTALLTIME").append("=?")
                .append(" WHERE ").append("APPID").append("=? and ")
                .append("DEVICEID").append("=?");
        // The array order has to follow the placeholders: the four SET values first, then the two
        // WHERE keys.
        return DBSql.update(sql.toString(), new Object[]{model.getInstallVersion(), model.getCurrentVersion(), model.isUninstalled() ? 1 : 0, model.getInstallTime(), model.getAppId(), model.getDeviceId()});
    }

    /**
     * 更新设备的ID
     */
    public void updateDeviceId(String deviceId, String newDeviceId) {
        StringBuilder sql = new StringBuilder();
        // Moves every install row from the old device id to the new one; AppUpdateDao and
        // AppUseDao have the same method for their own tables.
        sql.append("UPDATE ").append(entityName()).append(" SET ").append("DEVICEID").append("=?")
                .append(" WHERE ").append("DEVICEID").append("=?");
        DBSql.update(sql.toString(), newDeviceId, deviceId);
    }

    /**
     * 停用应用
     *
     * @param deviceId
     * @param appId
     * @return
     */
    public int deleteAppFromDevice(String deviceId, String appId) {
        // Soft delete: it loads the pair's row, sets the flag and saves it through update,
        // returning the rows changed, or 0 when no row exists for the pair.
        AppInstallModel model = this.queryByDeviceAndApp(deviceId, appId);
        if (model != null) {
            model.setUninstalled(true);
            return this.update(model);
        }
        return 0;
    }

    /**
     * 应用安装时间分组统计
     *
     * @param appId
     * @return
     */
    public List<JSONObject> versionInstallCount(String appId,String begintime,String endtime) {
        StringBuffer sql = new StringBuffer();
        // Rows are grouped by exact INSTALLTIME value, so each distinct timestamp in the range
        // becomes its own date/num entry.
        sql.append("select INSTALLTIME,count(*) num from ").append(entityName()).append(" where APPID=? and INSTALLTIME between ? and ? ");
        sql.append(" group by INSTALLTIME");
        // The inputs are day strings, and these suffixes turn them into the first and the last
        // second of their days before parsing.
        begintime+=" 00:00:00";
        endtime+=" 23:59:59";
        Timestamp begin=new Timestamp(DateUtil.parse(begintime,"yyyy-MM-dd HH:mm:ss").getTime());
        // The end is parsed with the default pattern and then shifted by one day.
        Timestamp end=new Timestamp(DateUtil.addDate(DateUtil.parse(endtime),Calendar.DATE,1).getTime());
        return DBSql.query(sql.toString(), new AppInstallMapper(), appId, begin, end);
    }

    public List<AppInstallModel> getAppInstallData(int deviceType) {
        return query().orderBy("INSTALLTIME").desc().list();

    }

    public List<AppInstallModel> queryInstallsOfApp(String appId, int start, int appofdevicepagesize) {
        StringBuilder sql = new StringBuilder();
        // ORDER BY is part of the SQL handed to getPaginitionSQL, so each page is cut from the
        // list sorted newest first.
        sql.append("select * from MAM_INSTALL where APPID=? and UNINSTALLED=?  ORDER BY  INSTALLTIME DESC");
        String paginitionSQL = SQLPagination.getPaginitionSQL(sql.toString(), start, appofdevicepagesize);
        return DBSql.query(paginitionSQL, new AppInstallRowMapper(), appId, 0 /* 未被卸载 */);
    }

    /**
     * Turns an INSTALLTIME group into a date/num object, reading both columns as strings.
     */
    private static class AppInstallMapper implements RowMapper<JSONObject> {
        @Override
        public JSONObject mapRow(ResultSet rs, int i) throws SQLException {
            JSONObject json = new JSONObject();
            json.put("date", rs.getString("INSTALLTIME"));
            json.put("num", rs.getString("num"));
            return json;
        }
    }

    /**
     * The reverse of insert: uninstalled is true only when the column equals 1, so any other value
     * reads as installed.
     */
    private static class AppInstallRowMapper implements RowMapper<AppInstallModel> {
        @Override
        public AppInstallModel mapRow(ResultSet rs, int rowNum) throws SQLException {
            AppInstallModel model = new AppInstallModel();
            model.setAppId(rs.getString("APPID"));
            model.setCurrentVersion(rs.getString("CURRENTVERSION"));
            model.setDeviceId(rs.getString("DEVICEID"));
            model.setId(rs.getString("ID"));
            model.setInstallTime(rs.getTimestamp("INSTALLTIME"));
            model.setInstallVersion(rs.getString("INSTALLVERSION"));
            model.setUninstalled(rs.getInt("UNINSTALLED") == 1);
            return model;
        }
    }

    /**
     * Reads the aliased count column and CURRENTVERSION for versionOfCount.
     */
    private static class VersionCountMapper implements RowMapper<JSONObject> {
        @Override
        public JSONObject mapRow(ResultSet rs, int i) throws SQLException {
            JSONObject json = new JSONObject();
            json.put("value", rs.getInt("count"));
            json.put("name", rs.getString("CURRENTVERSION"));
            return json;
        }
    }

    private static class RoleIdMapper implements RowMapper<JSONObject> {
        @Override
        public JSONObject mapRow(ResultSet rs, int i) throws SQLException {
            JSONObject json = new JSONObject();
            json.put("assignmentid", rs.getString("assignmentid"));
            return json;
        }
    }
}
