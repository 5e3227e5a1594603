package com.evvalio.bpms.commons.login;

import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.session.cache.SessionCache;
import com.evvalio.bpms.commons.session.model.SessionModel;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.MD5;
import com.evvalio.bpms.util.UUIDGener;

import java.util.Map;

/**
 * Stand-in of the host platform: sign-in. Checks the uid and password against the host users
 * (ORGUSER.PASSWORD is the lower-case hex MD5 of the password; closed users are refused) and
 * opens a session whose id the reply carries as "sid".
 */
public class BPMClientPortalController {
	private static final BPMClientPortalController INSTANCE = new BPMClientPortalController();

	private BPMClientPortalController() {
	}

	public static BPMClientPortalController getInstance() {
		return INSTANCE;
	}

	public ResponseObject validateIdentity(String loginType, String uid, String pwd, String lang, String clientIp,
			String deviceType, boolean isSDK, Map<String, Object> params) {
		if (uid == null || uid.isEmpty() || pwd == null) {
			return ResponseObject.newErrResponse("user id and password are required");
		}
		String[] row = DBSql.getObject("SELECT USERID, PASSWORD, CLOSED FROM ORGUSER WHERE USERID=?",
				(rs, rowNum) -> new String[] { rs.getString(1), rs.getString(2), String.valueOf(rs.getInt(3)) }, uid);
		if (row == null || !MD5.toDigestUTF8(pwd).equalsIgnoreCase(row[1])) {
			return ResponseObject.newErrResponse("wrong user id or password");
		}
		if (!"0".equals(row[2])) {
			return ResponseObject.newErrResponse("the user account is closed");
		}
		String sid = UUIDGener.getUUID();
		SessionCache.getCache().put(sid, new SessionModel(sid, row[0], deviceType, lang), true);
		return ResponseObject.newOkResponse().put("sid", sid);
	}
}
