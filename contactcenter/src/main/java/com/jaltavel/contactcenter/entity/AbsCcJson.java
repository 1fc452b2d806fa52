/*
 * Turns a server response of the form {"data", "info", "status"} into an object of the requested
 * subclass, keeping the raw text, the parsed top-level object and the three fields. When "data"
 * itself holds a JSON object, it is parsed again so that getData(name) can read keys inside it.
 */
package com.jaltavel.contactcenter.entity;

import com.jaltavel.contactcenter.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class AbsCcJson  {
	protected String mData;
	protected String mInfo;
	protected JSONObject mDataJsonObject;
	protected JSONObject mJsonObject;
	/**
	 * Stays 1 when the response has no readable "status" value, because parse passes 1 as the
	 * fallback to optInt.
	 */
	protected int mStatus = 1;
	protected String mJson;
	protected AbsCcJson() {
		
	}
	public int getStatus() {
		return mStatus;
	}
	public String getData() {
		return mData;
	}
	/**
	 * Returns null when "data" was missing or was not a JSON object, and also when the key is
	 * absent.
	 */
	public String getData(String name) {
		if(mDataJsonObject!=null) {
			return mDataJsonObject.optString(name, null);
		}else {
			return null;
		}
	}
	public JSONObject getDataJsonObject() {
		return mDataJsonObject;
	}
	public String getInfo() {
		return mInfo;
	}
	
	/**
	 * Same as the generic parse, fixed to the base type.
	 */
	public static AbsCcJson parse(String json) {
		return parse(json, AbsCcJson.class);
	}
	
	/**
	 * 解析JSON格式的服务器响应数据
	 * <br>{"data":"xxxx","info":"xxxx","status":"xx"}
	 */
	public static <T extends AbsCcJson> T parse(String json,Class<T> jsonType) {
		T result = null;
		try {
			// The class passed in needs a no-argument constructor that reflection can call. If it
			// has none, the exception below ends parsing with null.
			result = jsonType.newInstance();
			result.mJson = json;
			result.mJsonObject = new JSONObject(json);
			result.mData = result.mJsonObject.optString("data",null);
			result.mStatus = result.mJsonObject.optInt("status",1);
			result.mInfo = result.mJsonObject.optString("info",null);
			// "data" is parsed a second time as a nested JSON object only when present; data that
			// is no JSON object (plain text, an array) leaves mDataJsonObject null.
			if(Utils.isNotNull(result.mData)) {
				try {
					result.mDataJsonObject = new JSONObject(result.mData);
				} catch (JSONException e) {
					result.mDataJsonObject = null;
				}
			}
		} catch (Exception e) {
			// Any failure, such as malformed JSON or a type that cannot be built, is printed and
			// then null is returned, so callers must check for null.
			e.printStackTrace();
			result = null;
		}
		return result;
	}
}
