/*
 * Lists the brands the user can get discount reminders for and lets each one be subscribed or
 * unsubscribed. onCreate shows a loading dialog and starts RemindAsyncTask, which fetches the
 * brand list with brandApp.doGet and parses each JSON entry into a map; on the UI thread it then
 * builds one row per brand with an avatar, name, subscriber count and toggle. Each toggle carries
 * its brand map as its tag, and handleFollow uses the toggle's new state to call followBusiness or
 * unfollowBusiness. Those methods post to the server on a worker thread and return to the UI
 * thread for dialogs, toasts and resetting the toggle on failure. Lifecycle hooks open and close
 * analytics sessions and release the loading dialog and image loader.
 */
package com.dalrivik.brand.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.dalrivik.brand.BrandApp;
import com.dalrivik.brand.R;
import com.dalrivik.brand.model.Business;
import com.dalrivik.brand.parser.BusinessParser;
import com.dalrivik.brand.utils.AzkHelper;
import com.dalrivik.brand.utils.Density;
import com.dalrivik.brand.widget.ScrollingTextView;
import com.fedorvlasov.lazylist.ImageLoader;
import com.flurry.android.FlurryAgent;
import com.mobclick.android.MobclickAgent;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class RemindManager extends Activity {
	/**
	 * Log tag passed to the AzkHelper log calls in this activity.
	 */
	private final String TAG = "info";
	private BrandApp brandApp;
	/**
	 * Loading dialog that onCreate shows and onPostExecute dismisses; followBusiness and
	 * unfollowBusiness declare their own local dialogs with the same name, which hide this field
	 * inside them.
	 */
	private ProgressDialog oDialog;
	/**
	 * Loads brand avatars into the row images; onDestroy stops its thread.
	 */
	private ImageLoader imageLoader;
	private RemindAsyncTask remindAsyncTask;
	private ScrollView scrollView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_remind_list);
		Intent intent = getIntent();
		// A true first_in extra puts the action bar in setup mode: the complete button appears,
		// the back button is hidden and the title changes. A missing extra defaults to false,
		// which keeps normal mode.
		boolean isFirstIn = intent.getBooleanExtra("first_in", false);
		if (isFirstIn) {
			Button goBackBtn = (Button) findViewById(R.id.goBack);
			Button completeBtn = (Button) findViewById(R.id.complete_action);
			TextView actionbarTitle = (TextView) findViewById(R.id.actionbar_title);
			completeBtn.setVisibility(View.VISIBLE);
			goBackBtn.setVisibility(View.GONE);
			actionbarTitle.setText("开始设置打折提醒");
		}
		// The dialog is shown before the task starts, so it is visible while the list loads.
		// scrollView is looked up after execute, which works because onPostExecute runs on the UI
		// thread only after onCreate has returned.
		oDialog = new ProgressDialog(this);
		oDialog.setMessage("读取品牌列表...");
		oDialog.show();
		imageLoader = new ImageLoader(getApplicationContext());
		brandApp = (BrandApp) getApplication();
		remindAsyncTask = new RemindAsyncTask();
		remindAsyncTask.execute("");
		scrollView = (ScrollView) findViewById(R.id.remind_scrollview);
	}

	/**
	 * Click handler that scrolls the brand list back to the top.
	 */
	public void goTop(View v) {
		scrollView.fullScroll(ScrollView.FOCUS_UP);
	}

	/**
	 * Lets the anonymous inner classes reach the activity without a qualified this.
	 */
	private RemindManager getThis() {
		return this;
	}

	public void goBack(View v) {
		finish();
	}

	/**
	 * The toggle has already flipped when this runs, so its checked state is the state the user
	 * wants: checked means subscribe. The tag is the brand map set in onPostExecute, and only its
	 * id entry is sent.
	 */
	public void handleFollow(View view) {
		ToggleButton toggleButton = (ToggleButton) view;
		@SuppressWarnings("unchecked")
		HashMap<String, String> business = (HashMap<String, String>) toggleButton
				.getTag();
		if (toggleButton.isChecked()) {
			followBusiness(toggleButton, business.get("id"));
		} else {
			unfollowBusiness(toggleButton, business.get("id"));
		}
	}

	/**
	 * Shows a cancelable progress dialog, then posts business_id to the follow endpoint on a new
	 * thread so the request stays off the UI thread. Each handler callback uses runOnUiThread
	 * before it touches views.
	 */
	public void followBusiness(final ToggleButton toggleButton,
			final String businessId) {
		final ProgressDialog oDialog = ProgressDialog.show(RemindManager.this,
				"打折提醒", "正在订阅打折提醒...");
		oDialog.setCancelable(true);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					AzkHelper.showLog(TAG, "订阅打折提醒");
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("business_id", businessId);
					brandApp.doPost("http://api.discountbrand.example/1/brand_push_app/follow.json",
							params, new BrandApp.HttpHandler() {
								@Override
								public void success(String result) {
									AzkHelper.showLog(TAG, "----------订阅打折提醒完成");
									// On success the toggle stays checked, and a dialog confirms
									// the subscription by inserting the brand name into the
									// subscribe_tips format string.
									getThis().runOnUiThread(new Runnable() {
										public void run() {
											@SuppressWarnings("unchecked")
											HashMap<String, String> business = (HashMap<String, String>) toggleButton
													.getTag();
											AlertDialog.Builder subscribeTips = new AlertDialog.Builder(
													RemindManager.this)
													.setTitle("打折提醒")
													.setNeutralButton(
															"确定", null)
													.setMessage(
															String.format(
																	getResources()
																			.getString(
																					R.string.subscribe_tips),
																	business.get("name")));
											subscribeTips.show();
										}
									});
								}

								@Override
								public void fail(final String errorInfo) {
									getThis().runOnUiThread(new Runnable() {
										public void run() {
											// A failure unchecks the toggle again so it shows the
											// brand as not subscribed.
											toggleButton.setChecked(false);
											Toast.makeText(getThis(),
													"操作失败了:" + errorInfo,
													Toast.LENGTH_LONG).show();
										}
									});
								}

								@Override
								public void fail(final int statusCode) {
									getThis().runOnUiThread(new Runnable() {
										public void run() {
											toggleButton.setChecked(false);
											Toast.makeText(getThis(),
													"操作失败了:" + statusCode,
													Toast.LENGTH_LONG).show();
										}
									});
								}
							});
				} finally {
					// Runs once doPost returns or throws, so the dialog is dismissed on every
					// outcome.
					getThis().runOnUiThread(new Runnable() {
						public void run() {
							oDialog.dismiss();
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Works like followBusiness but calls the unfollow endpoint. Here a failure sets the toggle
	 * back to checked, because the user was leaving the checked state.
	 */
	public void unfollowBusiness(final ToggleButton toggleButton,
			final String businessId) {
		final ProgressDialog oDialog = ProgressDialog.show(RemindManager.this,
				"打折提醒", "正在取消打折提醒...");
		oDialog.setCancelable(true);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					AzkHelper.showLog(TAG, "取消打折提醒");
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("business_id", businessId);
					brandApp.doPost(
							"http://api.discountbrand.example/1/brand_push_app/unfollow.json",
							params, new BrandApp.HttpHandler() {
								@Override
								public void success(String result) {
									getThis().runOnUiThread(new Runnable() {
										public void run() {
											Toast.makeText(getThis(), "已取消提醒",
													Toast.LENGTH_SHORT).show();
										}
									});
								}

								@Override
								public void fail(final String errorInfo) {
									getThis().runOnUiThread(new Runnable() {
										public void run() {
											toggleButton.setChecked(true);
											Toast.makeText(getThis(),
													"操作失败了:" + errorInfo,
													Toast.LENGTH_LONG).show();
										}
									});
								}

								@Override
								public void fail(final int statusCode) {
									getThis().runOnUiThread(new Runnable() {
										public void run() {
											toggleButton.setChecked(true);
											Toast.makeText(getThis(),
													"操作失败了:" + statusCode,
													Toast.LENGTH_LONG).show();
										}
									});
								}
							});
				} finally {
					getThis().runOnUiThread(new Runnable() {
						public void run() {
							oDialog.dismiss();
						}
					});
				}
			}
		}).start();
	}

	@Override
	protected void onStart() {
		AzkHelper.showLog(TAG, "onStart");
		super.onStart();
		// Starts an analytics session that onEndSession in onStop closes.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		AzkHelper.showLog(TAG, "onStop");
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A second analytics library, whose onResume call pairs with onPause below.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The loading dialog may still be showing if the activity is destroyed before the list
		// arrives; dismissing it here avoids leaking its window.
		if (oDialog != null && oDialog.isShowing()) {
			oDialog.dismiss();
		}
		// Stops the image loader's worker so it stops running after the activity is gone.
		imageLoader.stopThread();
	}

	/**
	 * Async task for loading the list from server in the background.
	 */
	private class RemindAsyncTask extends
			AsyncTask<String, Double, ArrayList<HashMap<String, String>>> {

		// Invoked in the background thread.
		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(
				String... params) {
			// The success handler fills this list. If the request fails, the list stays empty; if
			// parsing throws partway, it keeps the entries parsed before the bad one. With an
			// empty list the screen shows only the trailing note.
			final ArrayList<HashMap<String, String>> statusList = new ArrayList<HashMap<String, String>>();
			final String url = "http://api.discountbrand.example/2/brand_push_app/businesses.json";
			AzkHelper.time(url);
			brandApp.doGet(url, new BrandApp.HttpHandler() {
				@Override
				public void success(String result) {
					try {
						AzkHelper.timeEnd(url);
						// The response must be a top-level JSON array. Each object passes through
						// BusinessParser and is stored in its map form, which the row builder
						// reads by the keys name, avatar_thumb, brand_members and followed.
						JSONArray array = new JSONArray(result);
						for (int i = 0; i < array.length(); i++) {
							Business b = new BusinessParser().parse(array
									.getJSONObject(i));
							statusList.add(b.toMap());
						}
					} catch (Exception e) {
						AzkHelper.showErrorLog(TAG, e.getMessage());
					}
				}

				@Override
				public void fail(String errorInfo) {
					AzkHelper.showErrorLog(TAG, errorInfo);
				}

				@Override
				public void fail(final int statusCode) {
					AzkHelper.showErrorLog("statusCode:" + statusCode);
					// Only codes above 300 produce a toast: 404 shows the message with its code,
					// while 300 or lower is only logged. The toast is posted to the UI thread
					// because this code runs inside doInBackground.
					if (statusCode > 300) {
						getThis().runOnUiThread(new Runnable() {
							public void run() {
								AzkHelper.showToast(getThis(), "读取数据失败了，错误代码："
										+ statusCode);
							}
						});
					}
				}
			});
			return statusList;
		}

		// Invoked in the UI thread after the background computation finishes.
		@Override
		protected void onPostExecute(ArrayList<HashMap<String, String>> result) {
			// Runs on the UI thread, so it can dismiss the dialog and add views directly.
			oDialog.dismiss();
			LinearLayout myList = (LinearLayout) findViewById(R.id.brand_list);
			myList.setVisibility(View.VISIBLE);
			LayoutInflater oLayoutInflater = null;

			// Density is initialised with this context before getPx converts the separator height
			// and the note's padding.
			Density.initDensity(getThis());
			// Every separator shares this single LayoutParams: full width, with a height of
			// getPx(1).
			LinearLayout.LayoutParams lineLayoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, Density.getPx(1));

			for (HashMap<String, String> business : result) {
				/**
				 * Inflating layout
				 */
				oLayoutInflater = LayoutInflater.from(getThis());
				View view = oLayoutInflater.inflate(R.layout.add_remind_list_item, null);
				// 获取各View的句柄
				ImageView avatarImg = (ImageView) view.findViewById(R.id.business_avatar);
				ToggleButton followToggleButton = (ToggleButton) view.findViewById(R.id.toggleButton);
				ScrollingTextView brandNameTextView = (ScrollingTextView) view
						.findViewById(R.id.brand_name);
				
				String avatarThumbUrl = business.get("avatar_thumb");
				// These null checks let the item layout leave out any of these views without a
				// crash.
				if (avatarImg != null) {
					avatarImg.setTag(avatarThumbUrl);
					imageLoader.DisplayImage(
							avatarThumbUrl, getThis(),
							avatarImg);
				}
				if (brandNameTextView != null) {
					brandNameTextView.setText(business.get("name"));
				}
				String brandMembers = business.get("brand_members");
				TextView membersCountTextView = (TextView) view.findViewById(R.id.members_count);
				// Formats digits with grouping separators, so "1234567" becomes "1,234,567"
				// followed by the suffix. A value that does not parse, such as "1.2k", throws, and
				// the raw string is shown with the same suffix. An empty or missing value leaves
				// the text view as it was inflated.
				if (membersCountTextView != null && !TextUtils.isEmpty(brandMembers)) {
					try {
						DecimalFormat dFormat = new DecimalFormat(",###,###");
						membersCountTextView.setText(dFormat.format(Long.parseLong(brandMembers))
								+ " 订阅");
					} catch (Exception e) {
						membersCountTextView.setText(brandMembers + " 订阅");
					}
				}
				if (followToggleButton != null) {
					followToggleButton.setTag(business);
					// Boolean.valueOf is true only for "true" in any letter case. A missing key
					// gives null and therefore false, which leaves the toggle in its inflated
					// state.
					if (Boolean.valueOf(business.get("followed"))) {
						followToggleButton.setChecked(true);
					}
				}
				// 绘制一条分隔线
				View line = new View(getThis(), null, R.attr.lineListStyle);
				line.setLayoutParams(lineLayoutParams);
				// 将View加入到容器中
				myList.addView(view);
				myList.addView(line);
			}

			// A centred note is added after all rows; with an empty result it is the only view in
			// the list.
			LinearLayout.LayoutParams ll_params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			TextView tv_commingSoon = new TextView(getThis());

			tv_commingSoon.setText("更多品牌，陆续推出");
			tv_commingSoon.setLayoutParams(ll_params);
			tv_commingSoon.setTextAppearance(getThis(), android.R.style.TextAppearance_Medium);
			tv_commingSoon.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			tv_commingSoon.setPadding(0, Density.getPx(8), 0, Density.getPx(8));
			// Opaque grey in ARGB.
			tv_commingSoon.setTextColor(0xFF555555);
			myList.addView(tv_commingSoon);
		}
	}
}
