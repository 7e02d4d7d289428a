package com.dalrivik.brand.activity;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

import com.dalrivik.brand.BrandApp;
import com.dalrivik.brand.adapter.MessageAdapter;
import com.dalrivik.brand.model.Api;

import java.util.HashMap;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** Signs in at the replacement server as BrandRemind does, (un)follows brands; look-ups. */
final class Session {
	static void signIn(String... follow) throws Exception {
		BrandApp app = (BrandApp) RuntimeEnvironment.getApplication();
		JSONObject user = new JSONObject(post(Api.SIGNIN, "device_id", app.getUUID().toString()));
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("username", user.getString("username"))
				.putString("p_token", user.getString("p_token")).commit();
		app.setBrandAuth(user.getString("username"), user.getString("p_token"));
		follow(true, follow);
	}

	static void follow(boolean follow, String... businessIds) {
		for (String id : businessIds) {
			post(follow ? Api.FOLLOW : Api.UNFOLLOW, "business_id", id);
		}
	}

	private static String post(String url, String key, String value) {
		HashMap<String, String> form = new HashMap<String, String>();
		form.put(key, value);
		final String[] reply = new String[1];
		((BrandApp) RuntimeEnvironment.getApplication()).doPost(url, form, new BrandApp.HttpHandler() {
			public void success(String result) {
				reply[0] = result;
			}

			public void fail(int statusCode) {
			}

			public void fail(String message) {
			}
		});
		if (reply[0] == null) {
			throw new AssertionError("failed: " + url);
		}
		return reply[0];
	}

	static MessageAdapter adapter(Messages activity) {
		return (MessageAdapter) ((HeaderViewListAdapter) activity.getListView().getAdapter()).getWrappedAdapter();
	}

	@SuppressWarnings("unchecked")
	static String firstId(Messages activity) {
		return ((HashMap<String, String>) adapter(activity).getItem(0)).get("id");
	}

	static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
