/* Stand-in for the feedback service (outside code not served by Maven Central): the service cannot be had, so it
 * logs and tells the user. */
package com.feedback;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

public class UMFeedbackService {
	public static void openUmengFeedbackSDK(Context context) {
		Log.i("UMFeedbackService", "open feedback");
		Toast.makeText(context, "意见反馈暂不可用", Toast.LENGTH_SHORT).show();
	}
}
