/*
 * Stores and reads Huawei push-token rows for devices in the table named by
 * HuaweiPushModel.DATABASE_ENTITY, on top of DaoObject. insert and update both reject a model
 * whose id or token is empty. They then put the id, token and online state into a map keyed by the
 * model's column constants. insert hands that map to DBSql; update hands it to the inherited
 * update, keyed by id. The private mapper turns each result row back into a model using the same
 * column names.
 */
package com.evvalio.emm.push.huawei.dao;

import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.mvc.dao.DaoObject;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.emm.push.huawei.model.HuaweiPushModel;
import com.evvalio.exception.AWSDataAccessException;
import com.evvalio.exception.AWSIllegalArgumentException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class HuaweiPushDao extends DaoObject<HuaweiPushModel> {

    @Override
    public int insert(HuaweiPushModel model) throws AWSDataAccessException {
        String id = model.getId();
        // Both id and token are required; a null or empty value throws before any map is built, so
        // nothing reaches the database.
        if (UtilString.isEmpty(id)) {
            throw new AWSIllegalArgumentException("设备Id", "EMPT");
        }
        String token = model.getHuaweiToken();
        if (UtilString.isEmpty(token)) {
            throw new AWSIllegalArgumentException("华为推送Token", "EMPT");
        }

        Map<String, Object> paramsMap = new HashMap<String, Object>();
        paramsMap.put(HuaweiPushModel.FIELD_ID, model.getId());
        paramsMap.put(HuaweiPushModel.FIELD_HUAWEI_TOKEN, model.getHuaweiToken());
        // online is a primitive int, so it is always put, as 0 when setOnline was never called.
        paramsMap.put(HuaweiPushModel.FIELD_ONLINE, model.getOnline());
        // The same map goes both into building the statement for this entity and in as its values.
        return DBSql.update(DBSql.getInsertStatement(this.entityName(), paramsMap), paramsMap);
    }

    @Override
    public int update(HuaweiPushModel model) throws AWSDataAccessException {
        String id = model.getId();
        if (UtilString.isEmpty(id)) {
            throw new AWSIllegalArgumentException("设备Id", "EMPT");
        }
        String token = model.getHuaweiToken();
        if (UtilString.isEmpty(token)) {
            throw new AWSIllegalArgumentException("华为推送Token", "EMPT");
        }

        Map<String, Object> paramsMap = new HashMap<String, Object>();
        paramsMap.put(HuaweiPushModel.FIELD_ID, model.getId());
        paramsMap.put(HuaweiPushModel.FIELD_HUAWEI_TOKEN, model.getHuaweiToken());
        paramsMap.put(HuaweiPushModel.FIELD_ONLINE, model.getOnline());

        // The row to change is picked by the model's id, passed separately from the column map.
        return super.update(model.getId(), paramsMap);
    }

    @Override
    public String entityName() {
        return HuaweiPushModel.DATABASE_ENTITY;
    }

    @Override
    public RowMapper<HuaweiPushModel> rowMapper() {
        return new PushModelMapper();
    }

    private static class PushModelMapper implements RowMapper<HuaweiPushModel> {
        private PushModelMapper() {
        }

        @Override
        public HuaweiPushModel mapRow(ResultSet rs, int rowNum) throws SQLException {
            HuaweiPushModel pushModel = new HuaweiPushModel();
            // These column labels are written out literally and must stay equal to the FIELD_
            // constants in HuaweiPushModel.
            pushModel.setId(rs.getString("ID"));
            pushModel.setHuaweiToken(rs.getString("HUAWEITOKEN"));
            pushModel.setOnline(rs.getInt("ISONLINE"));
            return pushModel;
        }
    }
}
