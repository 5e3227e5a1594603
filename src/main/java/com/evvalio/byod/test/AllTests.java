package com.evvalio.byod.test;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/**
 *  本类主要用于Suite所有的测试Test
 */
@RunWith(value=Suite.class)
@Suite.SuiteClasses(value={RecommendAppTest.class,DeviceDaoTest.class,AppInstallTest.class,AppUpdateTest.class,AppUseTest.class,WarningTest.class,HandleLogTest.class})
public class AllTests {

}
