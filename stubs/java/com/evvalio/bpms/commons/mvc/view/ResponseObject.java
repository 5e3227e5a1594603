package com.evvalio.bpms.commons.mvc.view;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.Map;

/**
 * Stand-in of the host platform: the reply of a command or service. The status (ok, warn, error),
 * message and error code are kept apart from the data entries put(). toString() gives
 * {"result":"ok|warn|error","msg":"..","errorCode":"..","data":{..}}; parse() reads it back.
 */
public class ResponseObject {
	private static final String OK = "ok";
	private static final String WARN = "warn";
	private static final String ERROR = "error";

	private String result = OK;
	private String msg = "";
	private String errorCode = "";
	private final JSONObject data = new JSONObject(true);
	/** A payload given to setData() that is not a map; written as "data" in place of the entries. */
	private Object payload;

	public static ResponseObject newOkResponse() {
		return new ResponseObject();
	}

	public static ResponseObject newErrResponse() {
		return new ResponseObject().err();
	}

	public static ResponseObject newErrResponse(String msg) {
		return new ResponseObject().err(msg);
	}

	/** Rebuilds a reply from the text toString() gives. */
	public static ResponseObject parse(String json) {
		JSONObject o = JSON.parseObject(json);
		ResponseObject ro = new ResponseObject();
		String r = o.getString("result");
		ro.result = ERROR.equals(r) || "err".equals(r) ? ERROR : WARN.equals(r) ? WARN : OK;
		ro.msg(o.getString("msg")).errorCode(o.getString("errorCode"));
		Object d = o.get("data");
		if (d instanceof Map) {
			ro.data.putAll(o.getJSONObject("data"));
		} else if (d != null) {
			ro.payload = d;
		}
		return ro;
	}

	public ResponseObject put(String key, Object value) {
		data.put(key, value);
		return this;
	}

	public Object get(String key) {
		return data.get(key);
	}

	public boolean containsKey(String key) {
		return data.containsKey(key);
	}

	/** A map payload is merged into the entries; any other object becomes the whole "data". */
	@SuppressWarnings("unchecked")
	public ResponseObject setData(Object value) {
		if (value instanceof Map) {
			data.putAll((Map<String, Object>) value);
			payload = null;
		} else {
			payload = value;
		}
		return this;
	}

	public ResponseObject ok() {
		result = OK;
		return this;
	}

	public ResponseObject ok(String message) {
		result = OK;
		return msg(message);
	}

	public ResponseObject warn() {
		result = WARN;
		return this;
	}

	public ResponseObject warn(String message) {
		result = WARN;
		return msg(message);
	}

	public ResponseObject err() {
		result = ERROR;
		return this;
	}

	public ResponseObject err(String message) {
		result = ERROR;
		return msg(message);
	}

	public ResponseObject err(Throwable e) {
		result = ERROR;
		return msg(e.getMessage() == null ? e.toString() : e.getMessage());
	}

	public ResponseObject msg(String message) {
		msg = message == null ? "" : message;
		return this;
	}

	public ResponseObject errorCode(String code) {
		errorCode = code == null ? "" : code;
		return this;
	}

	public boolean isOk() {
		return OK.equals(result);
	}

	public boolean isErr() {
		return ERROR.equals(result);
	}

	@Override
	public String toString() {
		JSONObject o = new JSONObject(true);
		o.put("result", result);
		o.put("msg", msg);
		o.put("errorCode", errorCode);
		o.put("data", payload != null ? payload : data);
		return JSON.toJSONString(o, SerializerFeature.DisableCircularReferenceDetect);
	}
}
