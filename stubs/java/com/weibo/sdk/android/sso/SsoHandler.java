/* Stand-in for the Weibo SDK (sign-in service, outside code not served by Maven Central): single sign-on through
 * the installed client, falling back to Weibo.authorize when no client handles it. */
package com.weibo.sdk.android.sso;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;

public class SsoHandler {
	public static final int REQUEST_CODE = 32973;

	private final Activity mActivity;
	private final Weibo mWeibo;
	private WeiboAuthListener mListener;

	public SsoHandler(Activity activity, Weibo weibo) {
		mActivity = activity;
		mWeibo = weibo;
	}

	/** Starts the client for a result; the activity passes it back through authorizeCallBack. */
	public void authorize(WeiboAuthListener listener) {
		mListener = listener;
		try {
			mActivity.startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse("sinaweibo://sso")),
					REQUEST_CODE);
		} catch (ActivityNotFoundException e) {
			mWeibo.authorize(mActivity, listener);
		}
	}

	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_CODE || mListener == null) {
			return;
		}
		if (resultCode == Activity.RESULT_OK) {
			if (data != null && data.getStringExtra("access_token") != null) {
				mListener.onComplete(data.getExtras());
			} else {
				String error = data == null ? null : data.getStringExtra("error");
				mListener.onError(new WeiboDialogError(error != null ? error : "no access_token"));
			}
		} else if (resultCode == Activity.RESULT_CANCELED) {
			mListener.onCancel();
		}
	}
}
