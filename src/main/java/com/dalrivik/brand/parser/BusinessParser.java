/*
 * Copies fields from one business JSON object into a Business and hands back that same instance.
 * The Business is either a fresh one or one the caller passes in.
 */
package com.dalrivik.brand.parser;

import com.dalrivik.brand.model.Business;
import com.dalrivik.brand.utils.AzkHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class BusinessParser {
	private Business business;
	private final String TAG = "info";

	public BusinessParser() {
		this.business = new Business();
	}

	public BusinessParser(Business business) {
		this.business = business;
	}

	/**
	 * Writes into the held Business, so repeated calls reuse one object, and keys that are missing
	 * or JSON null keep their earlier values. Null input returns the Business unchanged. A
	 * JSONException, such as one from a non-boolean "followed", is logged and yields null.
	 */
	public Business parse(JSONObject jsonBusiness) {
		try {
			if (jsonBusiness != null) {
				if (!jsonBusiness.isNull("id"))
					this.business.setId(jsonBusiness.getString("id"));
				if (!jsonBusiness.isNull("name"))
					this.business.setName(jsonBusiness.getString("name"));
				if (!jsonBusiness.isNull("avatar"))
					this.business.setAvatar(jsonBusiness.getString("avatar"));
				if (!jsonBusiness.isNull("avatar_thumb"))
					this.business.setAvatarThumb(jsonBusiness.getString("avatar_thumb"));
				if (!jsonBusiness.isNull("followed"))
					this.business.setFollowed(jsonBusiness.getBoolean("followed"));
				if (!jsonBusiness.isNull("brand_members"))
					this.business.setBrandMembers(jsonBusiness.getString("brand_members"));

			}
			return this.business;

		} catch (JSONException e) {
			AzkHelper.showErrorLog(TAG, "business parse error:" + e.getMessage());
			return null;
		}
	}
}
