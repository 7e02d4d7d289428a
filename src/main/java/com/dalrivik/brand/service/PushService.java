/*
 * Polls a push endpoint for the logged-in user and shows a notification when the returned event id
 * differs from the last one stored. Each intent runs onHandleIntent on the IntentService worker
 * thread. If the push preference allows it (on by default), fetchMessage queries the server;
 * scheduleNextUpdate then always arms a one-shot alarm 30 minutes ahead that broadcasts to
 * AlarmReceiver. The last seen id is kept in shared preferences, which stops the same event from
 * being shown twice across runs.
 */
package com.dalrivik.brand.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.dalrivik.brand.BrandApp;
import com.dalrivik.brand.BrandRemind;
import com.dalrivik.brand.R;
import com.dalrivik.brand.receiver.AlarmReceiver;
import com.dalrivik.brand.utils.AzkHelper;

import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class PushService extends IntentService {
	
    public static final String TAG = "brandpush";
    private PendingIntent alarmPendingIntent;
    /**
     * Static, so the manager fetched lazily in onHandleIntent is reused by later instances of the
     * service.
     */
    private static NotificationManager notificationManager;
    
    /**
     * Taken from the application on the first fetch rather than built here, so this service never
     * shuts it down.
     */
    private DefaultHttpClient httpClient;
    
    public PushService () {
        super("pushservice");
    }

	@Override
	protected void onHandleIntent(Intent intent) {

		try {
			if(notificationManager == null){
				notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			}
			AzkHelper.showLog(TAG, "PushService onHandleIntent");
			
			Date date = new Date(System.currentTimeMillis());
			CharSequence timeStr = DateFormat.getTimeFormat(this).format(date);
			
					
			// The push preference defaults to true when it has never been set.
			if(AzkHelper.getBooleanPref(getApplicationContext(), this.getString(R.string.push_key), true)){
				AzkHelper.showLog(TAG, "开始读取消息："+timeStr);
				this.fetchMessage();
			}else{
				AzkHelper.showLog(TAG, "推送设置暂停");
			}

		} catch (Exception e) {
			AzkHelper.showErrorLog(TAG, "onHandleIntent Exception:" + e.toString());
		}
		// Outside the try, so the next check is scheduled even when fetching fails or push is
		// paused; without it the polling chain would end.
		this.scheduleNextUpdate();
	}
	
	/**
	 * Schedules the next message check through the AlarmManager.
	 */
    private void scheduleNextUpdate() {
    	try {
    		AzkHelper.showErrorLog(TAG, "PushService scheduleNextUpdate");
    		// Construct an intent that will execute this service
			long runInterval = 30*60*1000; 
			// listen every 30min
			
			AlarmManager  alarmManager  = (AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE);
	
			// A PendingIntent with the same target and request code and FLAG_UPDATE_CURRENT is the
			// same PendingIntent, so set replaces any pending alarm instead of adding another.
			if(alarmPendingIntent==null){
	    		// create a pending intent that points to the intent
	    		Intent alarmIntent = new Intent(this, AlarmReceiver.class);
	    		alarmPendingIntent = PendingIntent.getBroadcast(this, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		    	
			}
			// Uses time since boot, counting sleep, and wakes the device when the alarm is due.
			alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, 
					// 开机开始计时的毫秒数
		    		SystemClock.elapsedRealtime() + runInterval, 
		    		// 执行PendingIntent
		    		alarmPendingIntent);
			
	    } catch (Exception e) {
			AzkHelper.showErrorLog(TAG, "scheduleNextUpdate Exception:" + e.toString());
		}
    }
    
    private void fetchMessage(){
    	
    	String userId = AzkHelper.getStringPref(getApplicationContext(), "userId");
    	// With no logged-in user no request is made, but onHandleIntent still schedules the next
    	// check.
    	if(TextUtils.isEmpty(userId)){
    		AzkHelper.showLog(TAG, "no login user");
    		return;
    	}
    	
    	String DATA_URL = "http://api.service.example/1/brand_push_app/android_user_dm.json";
    	String requestURL = DATA_URL+"?user_id="+userId;
		AzkHelper.showLog(TAG, requestURL);
    	
    	AzkHelper.time(DATA_URL);
    	
    	HttpGet httpget = new HttpGet(requestURL);
    	try {

    		if(this.httpClient == null){
    			this.httpClient = ((BrandApp) getApplication()).getHttpClient();
    		}
			HttpResponse response = this.httpClient.execute(httpget);
	    	StatusLine statusLine = response.getStatusLine();
	    	
	    	int statusCode = statusLine.getStatusCode(); 
	    	AzkHelper.showLog(TAG, "statusLine.getStatusCode():"+statusCode);
	    	
	    	HttpEntity entity = response.getEntity();
	    	
	    	AzkHelper.timeEnd(DATA_URL);
	    	// A status of 300 or above is a failure; the body is consumed first so the connection
	    	// is released, and the exception ends up in the catch below.
	    	if (statusCode >= 300) {
	    		if (entity != null) {
	    			entity.consumeContent();
	    		}
	    		throw new HttpResponseException(statusCode, statusLine.getReasonPhrase());
	    	} 
	    	String ret = EntityUtils.toString(entity);
	    	if(!TextUtils.isEmpty(ret)){
	    		JSONObject json = new JSONObject(ret);
	    		String tag = "azk_brand_event_id";
	    		String exist_id = AzkHelper.getStringPref(getApplicationContext(), tag);
	    		AzkHelper.showLog(TAG, "exist_id:"+exist_id);
	    		AzkHelper.showLog(TAG, "ret_id:"+ret);
	    		// No id means nothing is stored or shown, and an id equal to the stored one was
	    		// already handled. A new id is committed before notifying, so a later failure
	    		// cannot make the same event show again; a new id without text is stored silently.
	    		if(json.isNull("id")){
	    			
	    		}else{
	    			if(exist_id.equals(json.getString("id"))){
	    				
	    			}else{
            
	    				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	    				SharedPreferences.Editor editor = preferences.edit();
	            
	    				editor.putString(tag, json.getString("id"));
	    				editor.commit();
            
	    				if(json.isNull("text")){
                
	    				}else{
	    					String ticker = "品牌打折提醒";
	    					// A fixed notification id, so a newer message replaces an older one in
	    					// the bar.
	    					this.displayNotification(ticker, R.id.brand_notification_event, json.getString("text"));
	    				}
	    			}
	    		}
	    	}
    	} catch (Exception e) {
    		AzkHelper.showErrorLog(TAG, "fetchMessage Exception:"+e.getMessage());
    	}
    	
    	AzkHelper.showLog(TAG, "----------------fetchMessage end");
    	
    }
    
    /**
     * Display a notification in the notifications bar.
     * @param ticker tips
     * @param resouceId ID
     * @param body 消息
     */
    private void displayNotification(String ticker, int resouceId, String body) {

    	int icon = R.drawable.ic_push;
    	Notification acceptanceNotification = new Notification(icon, body, System.currentTimeMillis());
    	acceptanceNotification.flags = Notification.FLAG_AUTO_CANCEL;

    	Intent notificationIntent = new Intent(this, BrandRemind.class);
    	// 复用已打开的提醒页面
    	notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP);

	    // Request code 0 and no flags return any existing matching PendingIntent unchanged.
	    PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, 0);

	    acceptanceNotification.setLatestEventInfo(this, ticker, body, contentIntent);
	    notificationManager.notify(resouceId, acceptanceNotification);
    }
    
	@Override
	public void onCreate() {
		AzkHelper.showLog(TAG, "PushService onCreate");
		super.onCreate();
		// Redelivery means an intent whose process dies during onHandleIntent is delivered again,
		// so the check and the rescheduling still happen.
		this.setIntentRedelivery(true);
	}

	@Override
	public void onDestroy() {
		AzkHelper.showLog(TAG, "PushService onDestroy");
		super.onDestroy();
	}

}
