/*
 * Holds a Huawei push access token together with the app credentials it was issued for, the moment
 * it was requested and its lifetime, so callers can check whether it needs renewing.
 */
package com.evvalio.emm.push.huawei;

import com.evvalio.bpms.commons.mvc.model.ModelBean;

public class HwAccessToken extends ModelBean{
	private String appId;
	private String appKey;
	private String accessToken;
	private long expiresIn;
	private long requestTime;
	
	/**
	 * Builds a token from its five values in one call.
	 */
	public static HwAccessToken from(String appId,String appKey,String accessToken,long expiresIn,long requestTime){
		HwAccessToken token = new HwAccessToken();
		token.setAccessToken(accessToken);
		token.setAppId(appId);
		token.setAppKey(appKey);
		token.setExpiresIn(expiresIn);
		token.setRequestTime(requestTime);
		return token;
	}
	public String getAppId() {
		return appId;
	}
	public void setAppId(String appId) {
		this.appId = appId;
	}
	public String getAppKey() {
		return appKey;
	}
	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}
	public String getAccessToken() {
		return accessToken;
	}
	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}
	public long getExpiresIn() {
		return expiresIn;
	}
	public void setExpiresIn(long expiresIn) {
		this.expiresIn = expiresIn;
	}
	public long getRequestTime() {
		return requestTime;
	}
	public void setRequestTime(long requestTime) {
		this.requestTime = requestTime;
	}
	
	/**
	 * 获取令牌是否已过期
	 * @return
	 */
	public boolean isExpired(){
		// Elapsed time is System.currentTimeMillis() minus requestTime, so expiresIn is compared
		// as milliseconds. For example, requestTime 1000 and expiresIn 5000 make the token expired
		// from time 6000 onward, boundary included.
		return (System.currentTimeMillis()-requestTime)>=expiresIn;
	}
}
