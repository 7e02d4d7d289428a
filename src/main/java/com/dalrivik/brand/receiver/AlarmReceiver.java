/*
 * Starts PushService each time a broadcast reaches this receiver. If the service is already
 * running, Android delivers another start command to it instead of creating a new one.
 */
package com.dalrivik.brand.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalrivik.brand.service.PushService;
import com.dalrivik.brand.utils.AzkHelper;

public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		AzkHelper.showLog("brandpush", "AlarmReceiver onReceive");
		Intent pushserviceIntent = new Intent(context, PushService.class);
		context.startService(pushserviceIntent);
	}

}
