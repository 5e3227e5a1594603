package com.evvalio.apps.resource.interop.aslp;

import com.evvalio.bpms.commons.mvc.view.ResponseObject;

import java.util.Map;

/**
 * Stand-in of the host platform: a service the host calls by name with the parameters its @Meta
 * declares plus "sid".
 */
public interface ASLP {
	ResponseObject call(Map<String, Object> params);
}
