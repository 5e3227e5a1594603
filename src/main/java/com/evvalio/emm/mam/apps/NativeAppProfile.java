package com.evvalio.emm.mam.apps;

/**封装Mobile引擎所需要的原生应用的元数据*/
public interface NativeAppProfile extends MobileAppProfile{
	
	/**
	 * 操作系统的类型<br>1为iOS，2为Android
	 * @return
	 */
	int getOsType();
	/**
	 * Read from the trackId element of mobile-profile.xml.
	 */
	String getTrackId();
	
	/**
	 * 原生应用在应用商店的真实ID
	 * @return
	 */
	String getRealAppId();
	
	/**
	 * 原生应用在应用商店的真实版本号
	 * @return
	 */
	String getRealVersion();
	
	/**
	 * 是否同BPM应用生命周期一致<br><b>true</b>一致<br><b>false</b>不一致
	 * @return
	 */
	boolean isCascadeRemove();
	
	/**
	 * 是否需要备份<br><b>true</b>需要<br><b>false</b>不需要
	 * @return
	 */
	boolean isBackupable();

}
