package com.dalrivik.brand.model;

import java.util.HashMap;

/**
 * A coupon message; toHashMap is keyed like the coupon table's columns.
 */
public class Coupon {

	private String id;
	private String status_id;
	private String text;
	private String start_date;
	private String end_date;
	private String image;
	private String branch_number;
	private String in_pocket;
	private String expired;
	private String business;

	public void setId(String id) {
		this.id = id;
	}

	public void setStatus_id(String status_id) {
		this.status_id = status_id;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setStart_date(String start_date) {
		this.start_date = start_date;
	}

	public void setEnd_date(String end_date) {
		this.end_date = end_date;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public void setBranch_number(String branch_number) {
		this.branch_number = branch_number;
	}

	public void setIn_pocket(String in_pocket) {
		this.in_pocket = in_pocket;
	}

	public void setExpired(String expired) {
		this.expired = expired;
	}

	public void setBusiness(String business) {
		this.business = business;
	}

	/** Only the values that are set. */
	public HashMap<String, String> toHashMap() {
		HashMap<String, String> map = new HashMap<String, String>();
		put(map, "id", id);
		put(map, "status_id", status_id);
		put(map, "text", text);
		put(map, "start_date", start_date);
		put(map, "end_date", end_date);
		put(map, "image", image);
		put(map, "in_pocket", in_pocket);
		put(map, "expired", expired);
		put(map, "branch_number", branch_number);
		put(map, "business", business);
		return map;
	}

	private static void put(HashMap<String, String> map, String key, String value) {
		if (value != null)
			map.put(key, value);
	}
}
