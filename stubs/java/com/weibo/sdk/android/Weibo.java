/* Stand-in for the Weibo SDK (sign-in service, outside code not served by Maven Central): the service's web
 * authorization cannot be had here, so authorize grants a random token at once. */
package com.weibo.sdk.android;

import java.util.UUID;

import android.content.Context;
import android.os.Bundle;

public class Weibo {
	private static Weibo instance;

	private Weibo() {
	}

	/**
	 * appKey and redirectUrl are ignored, unlike the Weibo SDK, which keeps them for
	 * authorization.
	 */
	public static synchronized Weibo getInstance(String appKey, String redirectUrl) {
		if (instance == null) {
			instance = new Weibo();
		}
		return instance;
	}

	/** Grants at once: onComplete with "access_token" and "expires_in" (seconds, one day). */
	public void authorize(Context context, WeiboAuthListener listener) {
		Bundle values = new Bundle();
		values.putString("access_token", UUID.randomUUID().toString().replace("-", ""));
		values.putString("expires_in", "86400");
		listener.onComplete(values);
	}
}
