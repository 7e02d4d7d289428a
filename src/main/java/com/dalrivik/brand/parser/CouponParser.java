/*
 * Converts coupon JSON into string maps for list rows. parse and parseMessage both walk an array
 * of wrapper objects, take each one's "coupon" object, and pass it to handleJSONObject. That
 * method fills a Coupon and returns its toHashMap result.
 */
package com.dalrivik.brand.parser;

import com.dalrivik.brand.model.Coupon;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CouponParser {

	public CouponParser() {
	}

	public ArrayList<HashMap<String, String>> parse(JSONArray jsonArray) throws JSONException {
		ArrayList<HashMap<String, String>> couponList = new ArrayList<HashMap<String, String>>();

		for (int i = 0; i < jsonArray.length(); i++) {

			JSONObject jsonObject = jsonArray.getJSONObject(i);
			if (jsonObject != null) {
				// get throws a JSONException when "coupon" is missing, and the cast fails if it is
				// not an object, so one bad element stops the whole list.
				JSONObject jsonCouponObject = (JSONObject) jsonObject.get("coupon");
				if (jsonCouponObject != null) {
					couponList.add(handleJSONObject(jsonCouponObject));
				}
			}
		}

		return couponList;
	}

	public ArrayList<HashMap<String, String>> parseMessage(JSONArray jsonArray) throws JSONException {
		ArrayList<HashMap<String, String>> couponList = new ArrayList<HashMap<String, String>>();

		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObject = jsonArray.getJSONObject(i);
			// getJSONObject throws when "coupon" is missing or not an object, which ends the loop
			// and passes the exception to the caller.
			JSONObject jsonCouponObject = jsonObject.getJSONObject("coupon");
			if (jsonObject != null && jsonCouponObject != null) {
				couponList.add(handleJSONObject(jsonCouponObject));
			}
		}
		return couponList;

	}

	/**
	 * A null object yields an empty map. Otherwise each key that is present and not JSON null is
	 * read with getString, so nested values such as "business" arrive as their JSON text.
	 */
	public HashMap<String, String> handleJSONObject(JSONObject jsonObject) throws JSONException {
		if (jsonObject == null) {
			return new HashMap<String, String>();
		}

		Coupon c = new Coupon();
		if (!jsonObject.isNull("id")) {
			c.setId(jsonObject.getString("id"));
		}

		if (!jsonObject.isNull("status_id")) {
			c.setStatus_id(jsonObject.getString("status_id"));
		}

		if (!jsonObject.isNull("text")) {
			c.setText(jsonObject.getString("text"));
		}

		if (!jsonObject.isNull("start_date")) {
			c.setStart_date(jsonObject.getString("start_date"));
		}

		if (!jsonObject.isNull("end_date")) {
			c.setEnd_date(jsonObject.getString("end_date"));
		}

		if (!jsonObject.isNull("image")) {
			c.setImage(jsonObject.getString("image"));
		}

		if (!jsonObject.isNull("branch_number")) {
			c.setBranch_number(jsonObject.getString("branch_number"));
		}

		if (!jsonObject.isNull("in_pocket")) {
			c.setIn_pocket(jsonObject.getString("in_pocket"));
		}

		if (!jsonObject.isNull("expired")) {
			c.setExpired(jsonObject.getString("expired"));
		}

		if (!jsonObject.isNull("business")) {
			c.setBusiness(jsonObject.getString("business"));
		}

		return c.toHashMap();
	}
}
