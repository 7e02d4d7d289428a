/* Stand-in for the Weibo SDK (sign-in service, outside code not served by Maven Central): update() posts nowhere,
 * but makes the service's checks on a background thread and answers with a status as JSON. */
package com.weibo.sdk.android.api;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

import android.util.Log;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.net.RequestListener;

public class StatusesAPI {
	private static final AtomicLong nextId = new AtomicLong(1);

	private final Oauth2AccessToken mToken;

	public StatusesAPI(Oauth2AccessToken token) {
		mToken = token;
	}

	/** Posts a status; lat and lon may be null. The listener is called on a background thread. */
	public void update(final String content, String lat, String lon, final RequestListener listener) {
		// lat and lon go unused here, unlike the Weibo SDK, which sends them with the post.
		new Thread("StatusesAPI") {
			@Override
			public void run() {
				if (!mToken.isSessionValid()) {
					listener.onError(new WeiboException("expired_token"));
				} else if (content == null || content.length() == 0) {
					listener.onError(new WeiboException("content is null"));
				} else if (content.length() > 140) {
					listener.onError(new WeiboException("text too long, please input text less than 140 characters"));
				} else {
					Log.i("StatusesAPI", "update: " + content);
					try {
						JSONObject status = new JSONObject();
						status.put("id", nextId.getAndIncrement());
						status.put("text", content);
						status.put("created_at",
								new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).format(new Date()));
						listener.onComplete(status.toString());
					} catch (JSONException e) {
						listener.onError(new WeiboException(e.getMessage()));
					}
				}
			}
		}.start();
	}
}
