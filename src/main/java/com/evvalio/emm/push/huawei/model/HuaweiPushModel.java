/*
 * Holds one device's push token and online state, with the table and column-name constants that
 * the DAO uses as map keys when writing rows.
 */
package com.evvalio.emm.push.huawei.model;

import com.evvalio.bpms.commons.mvc.model.ModelBean;

public class HuaweiPushModel extends ModelBean {

    /**
     * Table name that HuaweiPushDao.entityName returns.
     */
    public static final String DATABASE_ENTITY = "MDM_HW_PUSH"; // 数据库实体名

    public static final String FIELD_ID = "ID";// 设备ID
    public static final String FIELD_HUAWEI_TOKEN = "HUAWEITOKEN"; // 华为推送token
    public static final String FIELD_ONLINE= "ISONLINE"; // 在线状态

    private String id;// 设备ID
    private String huaweiToken;// 华为推送token
    /**
     * Read from the int column ISONLINE; 0 until set.
     */
    private int online;// 在线状态

    public String getHuaweiToken() {
        return huaweiToken;
    }

    public void setHuaweiToken(String huaweiToken) {
        this.huaweiToken = huaweiToken;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getOnline() {
        return online;
    }

    public void setOnline(int online) {
        this.online = online;
    }
}
