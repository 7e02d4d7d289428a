/*
 * Turns business JSON into list rows held as string maps. parse walks an array and hands each
 * object to handleJSONObject. That method copies a fixed list of keys through setHashMapVal and
 * flattens the nested last coupon.
 */
package com.dalrivik.brand.parser;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// business json parser 
public class BusinessParserNew {

	public BusinessParserNew() {
	}

	/**
	 * Rows keep array order. An element that is not an object makes getJSONObject throw, which
	 * aborts the whole call.
	 */
	public ArrayList<HashMap<String, String>> parse(JSONArray jsonArray) throws JSONException {
		ArrayList<HashMap<String, String>> businessList = new ArrayList<HashMap<String, String>>();

		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObject = jsonArray.getJSONObject(i);
			if (jsonObject != null) {
				businessList.add(handleJSONObject(jsonObject));
			}
		}

		return businessList;
	}

	//for single business json object parser list row
	public HashMap<String, String> handleJSONObject(JSONObject jsonObject) throws JSONException {
		HashMap<String, String> map = new HashMap<String, String>();

		setHashMapVal("id", jsonObject, map);
		setHashMapVal("name", jsonObject, map);
		setHashMapVal("tel", jsonObject, map);
		setHashMapVal("brand_name", jsonObject, map);
		setHashMapVal("branch_name", jsonObject, map);
		setHashMapVal("avatar", jsonObject, map);
		setHashMapVal("distance", jsonObject, map);
		setHashMapVal("address", jsonObject, map);

		setHashMapVal("not_expired_coupon_count", jsonObject, map);
		setHashMapVal("members_count", jsonObject, map);
		setHashMapVal("followed", jsonObject, map);
		setHashMapVal("branch_number", jsonObject, map);
		setHashMapVal("desc", jsonObject, map);
		setHashMapVal("photos", jsonObject, map);
		setHashMapVal("loc", jsonObject, map);

		// The whole last_coupon object is first stored as its JSON text, then its id and text are
		// copied under coupon_id and coupon_text. For example, {"last_coupon":{"id":3,"text":"x"}}
		// gives last_coupon, coupon_id "3" and coupon_text "x".
		setHashMapVal("last_coupon", jsonObject, map);
		//format coupon_obj
		if (!jsonObject.isNull("last_coupon")) {
			JSONObject last_coupon_obj = jsonObject.getJSONObject("last_coupon");
			if (last_coupon_obj != null) {
				if (!last_coupon_obj.isNull("id")) {
					map.put("coupon_id", last_coupon_obj.getString("id"));
				}
				if (!last_coupon_obj.isNull("text")) {
					map.put("coupon_text", last_coupon_obj.getString("text"));
				}
			}
		}

		return map;
	}

	/**
	 * Keys that are absent or JSON null are left out of the map rather than stored as empty.
	 * getString turns numbers and booleans into text, so "distance":1.5 becomes "1.5".
	 */
	private void setHashMapVal(String index, JSONObject jsonObject, HashMap<String, String> map) throws JSONException {
		if (jsonObject != null && !jsonObject.isNull(index)) {
			map.put(index, jsonObject.getString(index));
		}
	}

}
