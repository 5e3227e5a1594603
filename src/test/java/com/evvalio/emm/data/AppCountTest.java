/*
 * Checks install and use counts of `AppInstallDao` and `AppUseDao` against rows made through the
 * `install` and `use` helpers. Each test uses a fresh unique app id, so the counts come only from
 * its own rows.
 */
package com.evvalio.emm.data;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONObject;
import com.evvalio.emm.EmmTestCase;
import com.evvalio.emm.mam.dao.AppInstallDao;
import com.evvalio.emm.mam.dao.AppUseDao;
import com.evvalio.emm.util.DateUtil;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * Install and use counts of an app.
 */
public class AppCountTest extends EmmTestCase {
	private final AppInstallDao installDao = new AppInstallDao();

	@Test
	public void installsCountedByAppAndCurrentVersion() throws SQLException {
		// A unique id keeps installs of other tests out of `installNum` and `versionOfCount`.
		String app = unique("app.");
		install(app, unique("d"), "1.0");
		install(app, unique("d"), "1.0");
		install(app, unique("d"), "2.0");
		assertEquals(3, installDao.installNum(app));
		Map<String, Integer> byVersion = new HashMap<String, Integer>();
		// Each row holds a version under `name` and its count under `value`; collecting them into
		// a map makes the check independent of row order.
		for (JSONObject row : installDao.versionOfCount(app)) {
			byVersion.put(row.getString("name"), row.getInteger("value"));
		}
		assertEquals(Map.of("1.0", 2, "2.0", 1), byVersion);
	}

	@Test
	public void usesCountedInDateRangeAndLiveness() {
		String app = unique("app.");
		String device = unique("d");
		install(app, device, "1.0");
		use(app, device, 0);
		use(app, device, 0);
		// This third use gets offset 60*24*40 = 57600 instead of 0, and both checks below expect
		// only the two uses with offset 0.
		use(app, device, 60 * 24 * 40);
		AppUseDao dao = new AppUseDao();
		String today = DateUtil.getNowDate();
		// The counts of today's rows are summed, since `appUseOfCount` may split them over several
		// rows.
		int uses = 0;
		for (JSONObject row : dao.appUseOfCount(app, today, today)) {
			uses += row.getIntValue("num");
		}
		assertEquals(2, uses);
		JSONObject live = null;
		// Searches the liveness rows for this app's own row.
		for (JSONObject row : dao.getAppLiveness()) {
			if (app.equals(row.getString("appId"))) {
				live = row;
			}
		}
		assertEquals(2, live.getIntValue("useNum"));
		assertEquals(1, live.getIntValue("deviceNum"));
	}
}
