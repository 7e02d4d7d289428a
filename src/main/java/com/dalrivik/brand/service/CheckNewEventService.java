/*
 * Polls the server for a global event and shows a notification when the event's id changes.
 * onCreate takes the application's shared HTTP client and posts a worker thread to start after a
 * delay. The thread calls gloableEventHandler and then sleeps, repeating until onDestroy sets
 * isStop. The last seen event id is kept in default shared preferences, so it survives restarts of
 * the service.
 */
package com.dalrivik.brand.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.dalrivik.brand.BrandApp;
import com.dalrivik.brand.BrandRemind;
import com.dalrivik.brand.R;
import com.dalrivik.brand.utils.AzkHelper;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class CheckNewEventService extends Service {
	/**
	 * Marked volatile so the worker thread sees the write made in onDestroy. The loop checks it
	 * only after each sleep, so the thread ends within one interval of the flag being set.
	 */
	private volatile boolean isStop = false;
	/**
	 * The first check comes after 120000 ms, which is 2 minutes; runInterval, 1800000 ms, puts 30
	 * minutes between checks.
	 */
	private final int runDelay = 120000;
	private final int runInterval = 1800000;
	private static final String TAG = "info";
	private Handler handler = new Handler();
	private DefaultHttpClient httpClient;
	private NotificationManager notificationManager;

	@Override
	public void onCreate() {
		AzkHelper.showLog(TAG, "CheckNewEventService onCreate");
		super.onCreate();
		//check the global event 
		this.httpClient = ((BrandApp) this.getApplication()).getHttpClient();
		this.notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

		final Thread checkEventThread = new Thread() {

			@Override
			public void run() {
				int i = 1;
				Log.d(TAG, "starting CheckEvent Service");
				while (!isStop) {
					Log.d(TAG, "starting CheckEvent Service ,RUNNING: " + i++);
					try {
						gloableEventHandler();
					} catch (Exception e) {
						Log.e(TAG, "starting CheckEvent Service ,excetion 1");
					}

					try {
						Thread.sleep(runInterval);
					} catch (InterruptedException e) {
						Log.e(TAG, "CheckEvent InterruptedException ,excetion 1");
					}
				}
			}

		};
		// Priority 4 is one below Thread.NORM_PRIORITY.
		checkEventThread.setPriority(4);

		// If onDestroy runs before this fires, the thread still starts, but it sees isStop as true
		// and exits at once.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				checkEventThread.start();
			}
		}, runDelay);
	}

	private boolean gloableEventHandler() {
		AzkHelper.showLog(TAG, "gloableEventHandler check");
		boolean isNew = false;
		String user_id = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(
				"userId", "");
		// An empty id is only logged; the request still goes out with an empty user_id.
		if (TextUtils.isEmpty(user_id)) {
			AzkHelper.showLog(TAG, "no login user");
		}

		String strUrl = String.format("http://api.brandpush.example/1/brand_push_app/android_user_dm.json?user_id=%s",
				user_id);
		AzkHelper.showLog(TAG, strUrl);

		HttpGet method = new HttpGet(strUrl);
		try {
			HttpResponse response = this.httpClient.execute(method);
			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			AzkHelper.showLog(TAG, "statusLine.getStatusCode():" + statusCode);
			HttpEntity r_entity = response.getEntity();
			if (statusCode < 300) {
				String ret = EntityUtils.toString(r_entity);
				if (!TextUtils.isEmpty(ret)) {
					JSONObject json = new JSONObject(ret);
					final String BRAND_EVENT_ID = "azk_brand_event_id";
					String gloable_id = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
							.getString(BRAND_EVENT_ID, "");
					AzkHelper.showLog(TAG, "gloable_id:" + gloable_id);
					AzkHelper.showLog(TAG, "gloable_ret:" + ret);
					// The new id is stored before the notification and even when "text" is absent,
					// so a reply repeating the stored id is skipped. With "12" stored and a reply
					// carrying id "13", "13" is saved and shown; a next poll returning "13" does
					// nothing.
					if (!json.isNull("id") && !gloable_id.equals(json.getString("id"))) {
						//goto notification event						
						PreferenceManager
								.getDefaultSharedPreferences(getApplicationContext()).edit()
								.putString(BRAND_EVENT_ID, json.getString("id")).commit();

						String text = "";
						if (!json.isNull("text")) {
							text = json.getString("text");
							isNew = true;
							// This always passes the same id, so a newer event replaces any
							// earlier event notification still shown.
							displayNotification("品牌打折提醒", R.id.brand_notification_event, text);
						}
					}
				}
			} else {
				// Consuming the entity releases the connection back to the shared client. The
				// exception thrown next is caught below and only logged, as are all other failures
				// in this method.
				if (r_entity != null) {
					r_entity.consumeContent();
				}
				throw new HttpResponseException(statusCode, statusLine.getReasonPhrase());
			}
		} catch (Exception e) {
			Log.e(TAG, "UPDATE_GLOABLE EVENT:" + e.getMessage());
		}

		AzkHelper.showLog(TAG, "----------------gloableEventHandler check end");

		return isNew;
	}

	//brandremind Notification
	private void displayNotification(String title, int notificationId, String notificationTarget) {
		Notification notification = new Notification(R.drawable.azk, notificationTarget,
				System.currentTimeMillis());
		// Auto-cancel removes the notification when it is tapped. The tap opens BrandRemind, and
		// CLEAR_TOP with SINGLE_TOP reuses an instance already at the top rather than stacking
		// another.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		Intent notifyIntent = new Intent(this, BrandRemind.class);
		notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0, notifyIntent, 0);
		notification.setLatestEventInfo(this, title, notificationTarget, pi);

		notificationManager.notify(notificationId, notification);

	}

	@Override
	public void onDestroy() {
		AzkHelper.showLog(TAG, "CheckNewEventService onDestroy");
		isStop = true;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AzkHelper.showLog(TAG, "品牌推送服务onStartCommand:" + startId);
		return super.onStartCommand(intent, flags, startId);
	}
}
