/* Stand-in for the Weibo SDK (sign-in service, outside code not served by Maven Central): authorization callbacks. */
package com.weibo.sdk.android;

import android.os.Bundle;

public interface WeiboAuthListener {
	void onComplete(Bundle values);

	void onError(WeiboDialogError e);

	void onCancel();

	void onWeiboException(WeiboException e);
}
