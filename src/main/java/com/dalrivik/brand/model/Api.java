/*
 * Holds the app's shared constants: server endpoint URLs, download links, a preference key and a
 * broadcast action name. The endpoints are plain strings that callers fetch or format themselves.
 */
package com.dalrivik.brand.model;

public final class Api {
	public static final int PAGESIZE = 25;
	public static final String DALRIVIK_APK = "http://www.brandpush.example/dalrivik.apk";
	public static final String OIL_APK = "http://www.brandpush.example/Oil.apk";
	public static final String OIL_DQ = "http://www.brandpush.example/dq.apk";

	//flurry api key for brand 
	public static final String FLURRY_KEY = "YOUR_FLURRY_KEY";

	/**
	 * Unlike the endpoints below, this field and the next two are not final, so any code may
	 * reassign them at run time.
	 */
	public static String PREF_CITY = "city";
	public static String UPDATE_CITY = "http://api.brandpush.example/2/user/update_city";
	/**
	 * Needs String.format with one argument to fill the %s before it can be requested.
	 */
	public static String BRANCHES = "http://api.brandpush.example/2/businesses/%s/branches.json";
	public static final String CHANGE_CITY = "com.dalrivik.brand.action.city";

	public static final String BASE_URL = "http://api.brandpush.example";

	/**
	 * Each endpoint is built once at class load by joining BASE_URL with its path, so changing
	 * BASE_URL moves all of them together.
	 */
	public static final String SIGNIN = BASE_URL + "/1/signin_with_device.json";
	public static final String BUSINESSES = BASE_URL + "/2/brand_push_app/businesses.json";
	public static final String FOLLOW = BASE_URL + "/1/brand_push_app/follow.json";
	public static final String UNFOLLOW = BASE_URL + "/1/brand_push_app/unfollow.json";
	public static final String MESSAGES = BASE_URL + "/2/brand_push_app/messages.json";
	public static final String UNREAD_MESSAGE = BASE_URL + "/1/brand_push_app/the_number.json";
	
	//-----------------------settings api
	public static final String PUSH = BASE_URL + "/1/brand_push_app/android_user_dm.json";
	public static final String SETTING = BASE_URL + "/1/brand_push_app/setting.json";
}
