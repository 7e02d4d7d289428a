package com.dalrivik.brand.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.util.HashMap;

/**
 * Small static helpers: logging, default preferences, timing, toasts and dialogs.
 */
public class AzkHelper {

	private static final String TAG = "brand";
	private static final HashMap<String, Long> times = new HashMap<String, Long>();

	public static void showLog(String msg) {
		showLog(TAG, msg);
	}

	public static void showLog(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void showErrorLog(String msg) {
		showErrorLog(TAG, msg);
	}

	public static void showErrorLog(Exception e) {
		showErrorLog(TAG, e);
	}

	public static void showErrorLog(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void showErrorLog(String tag, Exception e) {
		Log.e(tag, String.valueOf(e), e);
	}

	public static boolean getBooleanPref(Context context, String key, boolean def) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, def);
	}

	public static void setBooleanPref(Context context, String key, boolean value) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).commit();
	}

	/** Returns "" when the key is unset. */
	public static String getStringPref(Context context, String key) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
	}

	public static void setStringPref(Context context, String key, String value) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
	}

	/** Remembers the start time of label. */
	public static void time(String label) {
		synchronized (times) {
			times.put(label, System.currentTimeMillis());
		}
	}

	/** Logs the ms elapsed since time(label). */
	public static void timeEnd(String label) {
		Long start;
		synchronized (times) {
			start = times.remove(label);
		}
		if (start != null)
			showLog(label + ": " + (System.currentTimeMillis() - start) + "ms");
	}

	public static void showToast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public static void showAlertOkCancel(Context context, String message,
			DialogInterface.OnClickListener ok, DialogInterface.OnClickListener cancel) {
		new AlertDialog.Builder(context).setMessage(message)
				.setPositiveButton("确定", ok).setNegativeButton("取消", cancel).show();
	}

	/** The manifest's versionName, "" on failure. */
	public static String getApplicationVersionString(Context context) {
		try {
			String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			return name == null ? "" : name;
		} catch (Exception e) {
			return "";
		}
	}

	public static boolean isIntentAvailable(Context context, Intent intent) {
		return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
	}

	/** Opens the dialer with number. */
	public static void tel(Context context, String number) {
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
