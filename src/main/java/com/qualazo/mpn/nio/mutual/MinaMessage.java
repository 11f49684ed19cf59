/*
 * Base of messages sent over the push channel. Subclasses set a timestamp and string parameters,
 * then build their JSON text in toJsonString and name their kind in getType, using jsonPut to add
 * fields.
 */
package com.qualazo.mpn.nio.mutual;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 推送通道消息的基类：时间戳、附加参数，以及转成 JSON 字符串。
 */
public abstract class MinaMessage implements Serializable {

	protected Long timestamp;
	protected Map<String, String> paramMap = new HashMap<String, String>();

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public void setParam(String key, String value) {
		paramMap.put(key, value);
	}

	// 值为 null 时不写入该键
	protected void jsonPut(JSONObject json, String key, Object value) {
		// A JSONException, such as one for a non-finite number, is only printed, so that key is
		// left out and building goes on.
		try {
			json.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public abstract String toJsonString();

	public abstract String getType();
}
