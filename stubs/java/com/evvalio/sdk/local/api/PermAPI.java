package com.evvalio.sdk.local.api;

/** Stand-in of the host platform: permission checks. */
public interface PermAPI {
	/** True when an access-control list is configured for the resource. */
	boolean isAc(String resourceType, String resourceId, int accessType);

	boolean havingACPermission(String uid, String resourceType, String resourceId, int accessType);

	boolean havingMobileAppPermission(String uid, String appId);

	boolean havingMobilePolicyPermission(String uid, String policyId);
}
