package com.evvalio.emm.mam.apps;

/**封装Mobile引擎所需要的Weex移动端应用的元数据*/
public interface WeexAppProfile extends MobileAppProfile {

}
