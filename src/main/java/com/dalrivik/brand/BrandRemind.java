package com.dalrivik.brand;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dalrivik.brand.activity.About;
import com.dalrivik.brand.activity.ChooseCity;
import com.dalrivik.brand.activity.Messages;
import com.dalrivik.brand.activity.RemindManager;
import com.dalrivik.brand.activity.SNSBind;
import com.dalrivik.brand.model.Api;
import com.dalrivik.brand.service.CheckNewEventService;
import com.dalrivik.brand.service.UpdateService;
import com.dalrivik.brand.utils.AzkHelper;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 启动页：设备登录、首次选择城市、各功能入口
 */
public class BrandRemind extends Activity {
	private BrandApp brandApp;
	private TextView curCity;
	private SignInTask signInTask;

	/**
	 * 城市切换后刷新显示
	 */
	private BroadcastReceiver cityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showCity();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		brandApp = (BrandApp) getApplication();

		curCity = (TextView) findViewById(R.id.cur_city);
		showCity();
		registerReceiver(cityReceiver, new IntentFilter(Api.CHANGE_CITY));

		ToggleButton pauseToggle = (ToggleButton) findViewById(R.id.pauseToggle);
		pauseToggle.setChecked(AzkHelper.getBooleanPref(this, getString(R.string.push_key), true));
		pauseToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					brandApp.startAlarm();
				} else {
					brandApp.canceAlarm();
				}
			}
		});

		startService(new Intent(this, CheckNewEventService.class));

		// 先登录，再选择城市（更新城市需要认证）
		if (TextUtils.isEmpty(AzkHelper.getStringPref(this, "p_token"))) {
			signInTask = new SignInTask();
			signInTask.execute();
		} else {
			chooseCityFirst();
		}
	}

	private void showCity() {
		curCity.setText(AzkHelper.getStringPref(this, Api.PREF_CITY));
	}

	/**
	 * 尚未选择城市时打开城市选择
	 */
	private void chooseCityFirst() {
		if (TextUtils.isEmpty(AzkHelper.getStringPref(this, Api.PREF_CITY))) {
			startActivity(new Intent(this, ChooseCity.class));
		}
	}

	public void goMessages(View v) {
		startActivity(new Intent(this, Messages.class));
	}

	public void goRemindManager(View v) {
		startActivity(new Intent(this, RemindManager.class));
	}

	public void goChooseCity(View v) {
		startActivity(new Intent(this, ChooseCity.class).putExtra("from", "setting"));
	}

	public void goSNSBind(View v) {
		startActivity(new Intent(this, SNSBind.class));
	}

	public void goAbout(View v) {
		startActivity(new Intent(this, About.class));
	}

	public void goUpdate(View v) {
		if (UpdateService.isRunning) {
			AzkHelper.showToast(this, "正在下载更新...");
		} else {
			startService(new Intent(this, UpdateService.class));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(cityReceiver);
		BaseAsyncTask.cancelTask(signInTask);
	}

	/**
	 * 用设备UUID登录，保存用户信息并设置认证
	 */
	private class SignInTask extends AsyncTask<Void, Void, Boolean> {
		private boolean ret;

		@Override
		protected Boolean doInBackground(Void... params) {
			HashMap<String, String> hashMap = new HashMap<String, String>();
			hashMap.put("device_id", brandApp.getUUID().toString());
			brandApp.doPost(Api.SIGNIN, hashMap, new BrandApp.HttpHandler() {
				@Override
				public void success(String result) {
					try {
						JSONObject user = new JSONObject(result);
						String username = user.getString("username");
						String pToken = user.getString("p_token");
						PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
								.putString("userId", user.getString("id"))
								.putString("username", username)
								.putString("p_token", pToken).commit();
						brandApp.setBrandAuth(username, pToken);
						ret = true;
					} catch (Exception e) {
						AzkHelper.showErrorLog(e);
					}
				}

				@Override
				public void fail(int statusCode) {
					AzkHelper.showErrorLog("signin statusCode: " + statusCode);
				}

				@Override
				public void fail(String message) {
					AzkHelper.showErrorLog("signin: " + message);
				}
			});
			return ret;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				chooseCityFirst();
			} else {
				AzkHelper.showToast(BrandRemind.this, "登录失败了");
			}
		}
	}
}
