/*
 * Holds shared helpers that drive BrandApp's HTTP client against StubServer, plus a test of
 * sign-in and of a later start. The test checks that the first start of BrandRemind signs the
 * device in and stores the returned user in default SharedPreferences. It then checks that a later
 * onCreate builds a client that acts as the same user and schedules PushService. Reply records
 * whichever callback the client invokes. call picks GET or POST by whether key-value pairs are
 * given. firstStart waits until the first activity start is queued. The activity tests reuse
 * firstStart and call.
 */
package com.dalrivik.brand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.dalrivik.brand.model.Api;

import java.time.Duration;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	/**
	 * Records one request's outcome: body on success, status on an HTTP failure, error on a
	 * message failure. Fields that were not set stay null or 0, so a request made before sign-in
	 * shows only status 401.
	 */
	public static class Reply implements BrandApp.HttpHandler {
		public String body, error;
		public int status;

		public void success(String result) { body = result; }

		public void fail(int statusCode) { status = statusCode; }

		public void fail(String message) { error = message; }
	}

	/** BrandRemind's first start (no city stored): it signs in, then opens ChooseCity. */
	public static BrandRemind firstStart() throws Exception {
		final BrandRemind activity = Robolectric.buildActivity(BrandRemind.class).setup().get();
		// On a first start the queued activity is ChooseCity, started after sign-in; the intent
		// stays queued, so callers that don't need it discard it with getNextStartedActivity.
		Await.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return activity;
	}

	/**
	 * Callers read the Reply's fields as soon as this returns, so the tests rely on the client
	 * having called the handler by then.
	 */
	public static Reply call(String url, String... keyValues) {
		BrandApp app = (BrandApp) RuntimeEnvironment.getApplication();
		Reply reply = new Reply();
		if (keyValues.length == 0) {
			app.doGet(url, reply);
		} else {
			HashMap<String, String> params = new HashMap<String, String>();
			// Only keyValues[0] and keyValues[1] go into the form, so each POST carries exactly
			// one parameter.
			params.put(keyValues[0], keyValues[1]);
			app.doPost(url, params, reply);
		}
		return reply;
	}

	@Before
	public void startServer() throws Exception {
		StubServer.start();
		StubServer.reset();
	}

	private static boolean pushStarted(BrandApp app) {
		boolean started = false;
		// Drains the whole service-start queue and reports whether any start was for a class
		// ending in ".PushService"; because the queue is emptied, a later call sees only starts
		// queued after this one.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			started |= i.getComponent().getClassName().endsWith(".PushService");
		}
		return started;
	}

	@Test
	public void firstStartSignsInWithTheDeviceAndLaterStartsKeepTheUser() throws Exception {
		BrandApp app = (BrandApp) RuntimeEnvironment.getApplication();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// Before any sign-in the client has no credentials, so the businesses request fails
		// through fail(int) with 401.
		assertEquals(401, call(Api.BUSINESSES).status);

		firstStart();
		// the same device signs in as the same user
		JSONObject user = new JSONObject(call(Api.SIGNIN, "device_id", app.getUUID().toString()).body);
		// The stored userId, username and p_token must equal the fields of this second sign-in,
		// which proves firstStart saved the user the server knows for this device.
		assertEquals(user.getString("id"), prefs.getString("userId", ""));
		assertEquals(user.getString("username"), prefs.getString("username", ""));
		assertEquals(user.getString("p_token"), prefs.getString("p_token", ""));
		// Follows business 3; the server answers an empty JSON object on success.
		assertEquals("{}", call(Api.FOLLOW, "business_id", "3").body);

		// a later start: a fresh client from the stored username and p_token is the same user
		app.onCreate();
		JSONArray businesses = new JSONArray(call(Api.BUSINESSES).body);
		// The follow made before onCreate is still seen by the rebuilt client: the entry at index
		// 2 is followed and the entry at index 0 is not.
		assertTrue(businesses.getJSONObject(2).getBoolean("followed"));
		assertFalse(businesses.getJSONObject(0).getBoolean("followed"));

		// PushService starts two minutes after onCreate
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(119));
		assertFalse(pushStarted(app));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(pushStarted(app));
	}
}
