/*
 * Test helpers shared by the activity tests. signIn repeats BrandRemind's sign-in against
 * StubServer without starting an activity and follows the given business ids. The other helpers
 * look up MessageAdapter, the first message id and TextView texts. Every request goes through
 * SignInTest.call, so it uses BrandApp's own client with the credentials set here.
 */
package com.dalrivik.brand.activity;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

import com.dalrivik.brand.BrandApp;
import com.dalrivik.brand.SignInTest;
import com.dalrivik.brand.adapter.MessageAdapter;
import com.dalrivik.brand.model.Api;

import java.util.HashMap;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** Signs in at the replacement server as BrandRemind does, (un)follows brands; look-ups. */
public final class Session {
	public static void signIn(String... follow) throws Exception {
		BrandApp app = (BrandApp) RuntimeEnvironment.getApplication();
		// Signs in with the device UUID, the same id the app sends.
		JSONObject user = new JSONObject(post(Api.SIGNIN, "device_id", app.getUUID().toString()));
		// username and p_token are committed to default preferences and also set on the client at
		// once through setBrandAuth, so later requests and a later onCreate both act as this user.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("username", user.getString("username"))
				.putString("p_token", user.getString("p_token")).commit();
		app.setBrandAuth(user.getString("username"), user.getString("p_token"));
		// With no ids, nothing is followed, which the empty-list test needs.
		follow(true, follow);
	}

	static void follow(boolean follow, String... businessIds) {
		for (String id : businessIds) {
			post(follow ? Api.FOLLOW : Api.UNFOLLOW, "business_id", id);
		}
	}

	private static String post(String url, String key, String value) {
		String body = SignInTest.call(url, key, value).body;
		// A missing body means the request failed; throwing here stops the test at the request
		// instead of at a later, less clear assertion.
		if (body == null) {
			throw new AssertionError("failed: " + url);
		}
		return body;
	}

	static MessageAdapter adapter(Messages activity) {
		// The list's adapter is a HeaderViewListAdapter because of the header and footer, so the
		// MessageAdapter is unwrapped from it.
		return (MessageAdapter) ((HeaderViewListAdapter) activity.getListView().getAdapter()).getWrappedAdapter();
	}

	@SuppressWarnings("unchecked")
	static String firstId(Messages activity) {
		// Each adapter item is a HashMap of message fields, and "id" is the message id.
		return ((HashMap<String, String>) adapter(activity).getItem(0)).get("id");
	}

	static String text(Activity activity, int id) {
		// Searching from the decor view finds views anywhere in the window, including the list's
		// header and empty view.
		return text(activity.getWindow().getDecorView(), id);
	}

	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
