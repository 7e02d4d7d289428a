/*
 * Lets the user pick a city by tapping one of the tagged TextViews in city_wrapper, marking the
 * choice with a check drawable and posting it to Api.UPDATE_CITY. The "from" extra chooses the
 * flow. When it is absent, UpdateCityTask posts behind a progress dialog and, only on success,
 * saves PREF_CITY, broadcasts CHANGE_CITY and opens RemindManager. When it is present, the saved
 * city is pre-checked and the post runs on a plain thread while the screen closes at once. The
 * city field is shared by the click handler and both request paths.
 */
package com.dalrivik.brand.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalrivik.brand.BaseAsyncTask;
import com.dalrivik.brand.BrandApp;
import com.dalrivik.brand.R;
import com.dalrivik.brand.model.Api;
import com.dalrivik.brand.utils.AzkHelper;

import java.util.HashMap;

/**
 * 选择城市
 *
 */

public class ChooseCity extends Activity {
	/**
	 * Built by the first UpdateCityTask run and reused on retries; dismissed in onDestroy.
	 */
	private ProgressDialog progressDialog;
	/**
	 * At most one task is tracked: each run cancels the previous one before replacing it.
	 */
	private UpdateCityTask updateCityTask;
	/**
	 * Default until a tap; overwritten with the tapped view's text and read by both paths when
	 * they build the post body.
	 */
	private String city = "上海";
	/**
	 * Null means the screen opened at startup; any non-null value means it was opened from
	 * settings.
	 */
	private String from;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.choose_city);
		
		from = getIntent().getStringExtra("from");
		if(from != null){
			initChooseCity();
		} 
	}

	/**
	 * The city comes from the view's text, while initChooseCity matches the saved value against
	 * tags. The pre-check therefore only works when each tag equals its view's text.
	 */
	public void goMain(View v) {
		TextView textView = (TextView) v;
		city = textView.getText().toString();
		setCheckedTextView(textView);
		AzkHelper.showLog("city: " + city);
		
		if(from == null){
			// 在启动时进行城市选择
			updateCityTask();
		} else {
			// 在设置里进行城市切换
			updateCity();
			// Finishes without waiting for the thread; the preference and broadcast happen later,
			// and only if the post succeeds.
			finish();

		}
	}
	private void initChooseCity(){
		ViewGroup citys = (ViewGroup) findViewById(R.id.city_wrapper);
		String prefCity = AzkHelper.getStringPref(getApplicationContext(), Api.PREF_CITY);
		// An empty or missing preference falls back to the same default as the city field.
		if (TextUtils.isEmpty(prefCity)) {
			prefCity = "上海";
		}
		
		for (int i = 0; i < citys.getChildCount(); i++) {
			View view = citys.getChildAt(i);
			// Skips untagged children and children whose tag differs from the saved city; the
			// first match gets the check icon and the loop stops.
			if (view.getTag() == null || !view.getTag().equals(prefCity)) {
				continue;
			}
			
			TextView curTextView = (TextView) view;
			curTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, 
					getResources().getDrawable(R.drawable.choosed), null);
			break;
		}
	}

	private void setCheckedTextView(TextView checked) {
		ViewGroup citys = (ViewGroup) findViewById(R.id.city_wrapper);
		
		// Clears the right drawable on every tagged child, treating each one as a TextView, so
		// after the tapped view is marked exactly one check remains.
		for (int i = 0; i < citys.getChildCount(); i++) {
			View view = citys.getChildAt(i);
			if (view.getTag() == null) {
				continue;
			}
			
			TextView curTextView = (TextView) view;
			curTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		}
		
		checked.setCompoundDrawablesWithIntrinsicBounds(null, null, 
				getResources().getDrawable(R.drawable.choosed), null);
		
	}

	private void updateCityTask() {
		// A fresh instance is needed each time because an AsyncTask can execute only once; this
		// also guarantees ret starts false.
		BaseAsyncTask.cancelTask(updateCityTask);
		updateCityTask = new UpdateCityTask();
		updateCityTask.execute("");
	}
	/**
	 * Returns the activity from inner and anonymous classes, where this refers to the inner
	 * object.
	 */
	private ChooseCity getThis() {
		return this;
	}
	private void updateCity(){
		// Posts off the main thread; the result is only seen in the callbacks, and failures are
		// logged with no retry.
		final Thread thread = new Thread(new Runnable() {						
			public void run() {
				try {
					AzkHelper.showLog("从设置切换城市");
					BrandApp brand = (BrandApp)getApplication();
					try {
						HashMap<String, String> hashMap = new HashMap<String, String>();
						hashMap.put("city", city);
						brand.doPost(Api.UPDATE_CITY, hashMap, new BrandApp.HttpHandler(){
	
							@Override
							public void success(String result) {
								AzkHelper.showLog("城市更新成功");
								// The preference is written only after the server accepts the
								// change, and CHANGE_CITY receivers are told after that.
								AzkHelper.setStringPref(getApplicationContext(), Api.PREF_CITY, city);
								sendBroadcast(new Intent(Api.CHANGE_CITY));

							}
							@Override
							public void fail(String message) {
								AzkHelper.showErrorLog(message);
								
							}
							@Override
							public void fail(int statusCode) {
								AzkHelper.showErrorLog("statusCode: " + statusCode);
								
							}
							
						});
					} catch (Exception e) {
						AzkHelper.showLog("updatecity:" + e.toString());
					}
				} catch (Exception e) {
					AzkHelper.showLog("updatecity:" + e.toString());
				}
			}
		});						
		thread.start();

	
	}
	private class UpdateCityTask extends AsyncTask<String, Double, Boolean> {
		/**
		 * Set true only by the success callback; onPostExecute branches on this field, not on the
		 * Boolean passed to it.
		 */
		private boolean ret;

		@Override
		protected Boolean doInBackground(String... params) {
			BrandApp brand = (BrandApp) getApplication();
			
			try {
				HashMap<String, String> hashMap = new HashMap<String, String>();
				hashMap.put("city", city);
			    brand.doPost(Api.UPDATE_CITY, hashMap, new BrandApp.HttpHandler(){
						
						@Override
						public void success(String result) {
							ret = true;
						}
						@Override
						public void fail(String message) {
							AzkHelper.showErrorLog(message);
							
						}
						@Override
						public void fail(int statusCode) {
							AzkHelper.showErrorLog("statusCode: " + statusCode);
							
						}
						
					});
			    // Returns whatever ret holds when doPost returns; an exception falls through to
			    // false.
			    return ret;
			} catch (Exception e) {
				AzkHelper.showLog("updatecity:" + e.toString());
			}
			return false;
		}

		@Override
		protected void onPreExecute() {
			if(progressDialog == null) {
				progressDialog = new ProgressDialog(getThis());
				progressDialog.setCancelable(true);
				progressDialog.setMessage("开始设定城市...");
			}

			progressDialog.show();
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// Hides the dialog rather than dismissing it, so a retry can show it again.
			progressDialog.hide();
			
			if (ret) {
				AzkHelper.setStringPref(getApplicationContext(), Api.PREF_CITY, city);
				sendBroadcast(new Intent(Api.CHANGE_CITY));
				// Opens RemindManager with first_in set true; finish() then removes this screen
				// from the back stack.
				startActivity(new Intent(getThis(), RemindManager.class).putExtra("first_in", true));
				finish();
			} else {
				// On failure the user is asked whether to retry, and confirming reruns
				// updateCityTask with a new task instance.
				AzkHelper.showAlertOkCancel(getThis(), "更新城市失败了\n需要再尝试一次吗？",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								updateCityTask();
							}
						}, null);
			}
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Stops any pending update task through BaseAsyncTask and dismisses the dialog when one
		// was created.
		BaseAsyncTask.cancelTask(updateCityTask);
		if(progressDialog != null) {
			progressDialog.dismiss();
		}
	}
	
}
