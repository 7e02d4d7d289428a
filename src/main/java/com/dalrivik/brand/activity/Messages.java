/*
 * Shows a paged list of brand discount messages, filled first from a local SQLite cache and then
 * from a JSON web service. onCreate loads the cached rows into the adapter and starts
 * MessageAsyncTask for page 1. Pull-to-refresh, the refresh button and load-more each cancel any
 * running task and start a new one, and the isRefresh and isMore flags tell onPostExecute whether
 * to replace, append or compare the result against the cache. A first page that differs from what
 * is shown replaces the list and is written back to the database on a background thread. A long
 * press shares a message as a Sina Weibo status.
 */
package com.dalrivik.brand.activity;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalrivik.brand.BrandApp;
import com.dalrivik.brand.R;
import com.dalrivik.brand.adapter.MessageAdapter;
import com.dalrivik.brand.db.DatabaseHelper;
import com.dalrivik.brand.db.DbMetaData;
import com.dalrivik.brand.model.Api;
import com.dalrivik.brand.model.Coupon;
import com.dalrivik.brand.parser.CouponParser;
import com.dalrivik.brand.utils.AccessTokenKeeper;
import com.dalrivik.brand.utils.AzkHelper;
import com.dalrivik.brand.widget.PullToRefreshListView;
import com.flurry.android.FlurryAgent;
import com.mobclick.android.MobclickAgent;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.api.StatusesAPI;
import com.weibo.sdk.android.net.RequestListener;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Messages extends ListActivity {

	private final String TAG = "brand";

	private BrandApp brandApp;
	private ProgressDialog oDialog;
	private AlertDialog alertDialog;

	/**
	 * The page number to request next; loadMore raises it before the fetch, and onPostExecute
	 * lowers it again when that fetch returns nothing.
	 */
	private int page = 1;
	/**
	 * Set from the response's total_pages; onPostExecute compares it with page to choose between
	 * the "load more" and "no more" footers.
	 */
	private int totalPage = 1;
	private MessageAdapter messageAdapter;
	private PullToRefreshListView pullToRefreshListView;
	private View footView;// 加载更多
	private View footView2;// 没有加载更多
	private ProgressBar moreProgressBar; // 加载更多时显示
	/**
	 * True only while the first fetch runs over a non-empty cache, so onPreExecute skips the
	 * blocking dialog because the list already shows rows.
	 */
	private boolean readCache; // 是否读取缓存

	/**
	 * loadMore sets isMore and clears isRefresh, and doRefresh does the reverse, so at most one of
	 * these two flags is true at a time; the first load sets neither.
	 */
	private boolean isMore; // 加载更多
	private boolean isRefresh; // 刷新

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.messages);
		oDialog = new ProgressDialog(this);
		oDialog.setMessage("读取提醒信息...");

		pullToRefreshListView = (PullToRefreshListView) getListView();
		// The cache is read on the UI thread before the adapter exists; if that read fails,
		// queryData returns an empty list and the screen waits on the network.
		ArrayList<HashMap<String, String>> dataList = queryData();
		int cacheSize = dataList.size();
		AzkHelper.showLog("cache count :" + cacheSize);
		if (cacheSize != 0) {
			readCache = true;
		}
		messageAdapter = new MessageAdapter(dataList, this);
		pullToRefreshListView.setAdapter(messageAdapter);

		pullToRefreshListView
				.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
					@Override
					public void onRefresh() {
						doRefresh();
					}
				});
		brandApp = (BrandApp) getApplication();

		// The first fetch sets neither isMore nor isRefresh, so onPostExecute takes its third
		// branch and checks the server's first page against the cached rows.
		messageAsyncTask = new MessageAsyncTask();
		messageAsyncTask.execute("");

		// Long presses on rows open the share menu built in onCreateContextMenu.
		registerForContextMenu(pullToRefreshListView);
	}

	// ------页面事件-----------------------------------------------------------------
	private Messages getThis() {
		return Messages.this;
	}

	public void goBack(View view) {
		finish();
	}

	public void goRefresh(View view) {
		doRefresh();
	}

	/**
	 * Only one refresh can run at a time; a second pull while isRefresh is true is ignored until
	 * onPostExecute or loadMore clears the flag.
	 */
	private void doRefresh() {
		if (!isRefresh) {// 如果没有在刷新时,再次刷新
			page = 1;
			totalPage = 1;
			isRefresh = true;
			cancelMessageTask();
			// A load-more cancelled here never reaches onPostExecute.
			if (isMore) {
				isMore = false;
				moreProgressBar.setVisibility(View.GONE);
			}
			messageAsyncTask = new MessageAsyncTask();
			messageAsyncTask.execute("");
		}
	}

	/**
	 * page is raised optimistically. For example, page 2 becomes 3, and if page 3 comes back
	 * empty, onPostExecute sets it back to 2 so the next tap asks for page 3 again.
	 */
	public void loadMore(View view) {
		if (!isMore) {
			page++;
			isMore = true;
			cancelMessageTask();
			// A refresh cancelled here never reaches onPostExecute.
			if (isRefresh) {
				pullToRefreshListView.onRefreshComplete();
				isRefresh = false;
			}
			moreProgressBar.setVisibility(View.VISIBLE);
			messageAsyncTask = new MessageAsyncTask();
			messageAsyncTask.execute("");
		}
	}

	public void goTop(View view) {
	}

	// ------通用函数-----------------------------------------------------------------
	private void cancelMessageTask() {
		// Only a task that is still running is cancelled; a finished or pending task is left as it
		// is.
		if (messageAsyncTask != null
				&& messageAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
			messageAsyncTask.cancel(true);
		}
	}

	/**
	 * Replaces the whole cached coupon table with the given rows: it empties the table, then
	 * inserts each map. This only ever runs with a first page, so the cache holds that page alone.
	 */
	private void databaseHandler(final ArrayList<HashMap<String, String>> data) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				AzkHelper.showLog(TAG, "批量插入数据库操作");
				long startTime = System.currentTimeMillis();
				try {
					DatabaseHelper dbHelper = new DatabaseHelper(getThis(),
							DbMetaData.DB_NAME);
					// Each write has its own connection, so two quick refreshes cannot close
					// each other's database.
					SQLiteDatabase sqliteDatabase = dbHelper.getWritableDatabase();
					AzkHelper.showLog(TAG, "清空老数据");
					// The table is emptied before inserting, so rows from an older first page
					// never mix with the new ones.
					DatabaseHelper.emptyCoupon(sqliteDatabase);
					for (HashMap<String, String> hashMap : data) {
						DatabaseHelper.insertcoupon(sqliteDatabase, hashMap);
					}
					sqliteDatabase.close();
				} catch (Exception e) {
					AzkHelper.showErrorLog(TAG,
							"databaseHandler Exception:" + e.getMessage());
				}
				AzkHelper
						.showLog(TAG, "批量插入数据库操作时间："
								+ (System.currentTimeMillis() - startTime));
			}
		});

		// Priority 3 is below Thread.NORM_PRIORITY (5), so the bulk write yields to UI work.
		thread.setPriority(3);
		thread.start();
	}

	/**
	 * Reads every cached coupon row into the same map form that the adapter and the network parser
	 * use. On any exception it logs, closes the database and returns whatever rows it had
	 * gathered, which may be an empty list.
	 */
	private ArrayList<HashMap<String, String>> queryData() {
		ArrayList<HashMap<String, String>> resultArrayList = new ArrayList<HashMap<String, String>>();
		try {
			DatabaseHelper dbHelper = new DatabaseHelper(Messages.this,
					DbMetaData.DB_NAME);

			sqliteDatabase = dbHelper.getReadableDatabase();
			Cursor cursor = DatabaseHelper.getCoupon(sqliteDatabase);

			while (cursor.moveToNext()) {
				Coupon coupon = new Coupon();
				coupon.setId(cursor.getString(cursor
						.getColumnIndex("id")));
				coupon.setStatus_id(cursor.getString(cursor
						.getColumnIndex("status_id")));
				coupon.setText(cursor.getString(cursor
						.getColumnIndex("text")));
				coupon.setStart_date(cursor.getString(cursor
						.getColumnIndex("start_date")));
				coupon.setEnd_date(cursor.getString(cursor
						.getColumnIndex("end_date")));
				coupon.setImage(cursor.getString(cursor
						.getColumnIndex("image")));
				coupon.setBranch_number(cursor.getString(cursor
						.getColumnIndex("branch_number")));
				coupon.setIn_pocket(cursor.getString(cursor
						.getColumnIndex("in_pocket")));
				coupon.setExpired(cursor.getString(cursor
						.getColumnIndex("expired")));
				coupon.setBusiness(cursor.getString(cursor
						.getColumnIndex("business")));
				resultArrayList.add(coupon.toHashMap());
			}
			cursor.close();

			closeDatabase();
		} catch (Exception e) {
			AzkHelper.showLog(TAG, "status detail exception:" + e.toString());
			closeDatabase();
		}
		return resultArrayList;
	}

	/**
	 * Shared by both exits of queryData, so the read connection held in the sqliteDatabase field
	 * is closed whether or not the cursor loop throws.
	 */
	private void closeDatabase() {
		if (sqliteDatabase != null && sqliteDatabase.isOpen()) {
			sqliteDatabase.close();
		}
	}

	private SQLiteDatabase sqliteDatabase;

	/**
	 * With a valid stored token, the text is posted as a new status, and each callback switches to
	 * the UI thread before it hides the dialog and shows a toast. Without a valid token, the user
	 * is sent to the SNSBind screen instead and nothing is posted.
	 */
	private void shareSina(final String shareWords) {
		try {
			Oauth2AccessToken accessToken = AccessTokenKeeper
					.readAccessToken(getThis());
			if (accessToken.isSessionValid()) {
				oDialog.setMessage("正在分享到新浪微博...");
				oDialog.show();
				StatusesAPI statusesAPI = new StatusesAPI(accessToken);
				statusesAPI.update(shareWords, null, null,
						new RequestListener() {
							@Override
							public void onIOException(final IOException e) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										oDialog.hide();
										AzkHelper.showToast(getThis(), "分享失败了："
												+ e.getMessage());
									}
								});
							}

							@Override
							public void onError(final WeiboException e) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										oDialog.hide();
										AzkHelper.showToast(getThis(), "分享失败了："
												+ e.getMessage());
									}
								});
							}

							@Override
							public void onComplete(String response) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										oDialog.hide();
										AzkHelper.showToast(getThis(), "分享成功了");
									}
								});
							}
						});
			} else {
				startActivity(new Intent(this, SNSBind.class));
			}
		} catch (Exception e) {
			AzkHelper.showErrorLog(e);
		}
	}

	/**
	 * Shows the "load more" footer in place of the "no more" footer. The footer is inflated once
	 * and added only when the list has no footer, so repeated pages never stack footers.
	 */
	private void addFootView() {
		ListView listView = getListView();
		if (footView2 != null) {
			listView.removeFooterView(footView2);
		}
		if (footView == null) {
			footView = LayoutInflater.from(this).inflate(
					R.layout.foot_view_branches, null);
		}
		if (listView.getFooterViewsCount() == 0) {
			listView.addFooterView(footView, null, false);
		}
		if (moreProgressBar == null) {
			moreProgressBar = (ProgressBar) findViewById(R.id.more_progressbar);
		}
	}

	/**
	 * Shows the "no more" footer only when the last page arrived through load-more. A first page
	 * that is also the last page, for example page 1 of 1, leaves the list with no footer at all.
	 */
	private void addFootView2() {
		ListView listView = getListView();
		if (footView != null) {
			listView.removeFooterView(footView);
		}

		if (isMore) {
			if (footView2 == null) {
				footView2 = LayoutInflater.from(this).inflate(
						R.layout.foot_view2_branches, null);
			}
			if (listView.getFooterViewsCount() == 0) {
				listView.addFooterView(footView2, null, false);
			}
		}
	}

	// -------异步动作-------------
	private MessageAsyncTask messageAsyncTask;

	private class MessageAsyncTask extends
			AsyncTask<String, Double, ArrayList<HashMap<String, String>>> {

		/**
		 * Filled by the success callback. If success never runs, for example after a network
		 * failure, the value stays null, and onPostExecute reports that as a read error rather
		 * than as an empty inbox.
		 */
		private ArrayList<HashMap<String, String>> statusList;

		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(
				String... params) {
			String url = "http://api.brand-push.example/2/brand_push_app/messages.json";
			AzkHelper.time(url);
			// For example, page 2 gives the query ?per_page=<Api.PAGESIZE>&page=2.
			url += "?per_page=" + Api.PAGESIZE + "&page=" + page;
			brandApp.doGet(url, new BrandApp.HttpHandler() {
				@Override
				public void success(String result) {
					AzkHelper.timeEnd("http://api.brand-push.example/2/brand_push_app/messages.json");
					try {
						JSONObject jsonObject = new JSONObject(result);
						totalPage = jsonObject.getInt("total_pages");
						JSONArray jsonArray = jsonObject
								.getJSONArray("elements");
						CouponParser couponParser = new CouponParser();
						statusList = couponParser.parse(jsonArray);
					} catch (Exception e) {
						AzkHelper.showErrorLog(TAG, e);
					}
				}

				@Override
				public void fail(final int statusCode) {
					AzkHelper.showLog("statusCode: " + statusCode);
					// Only status codes above 300 produce a toast; in every failure case
					// statusList stays null.
					if (statusCode > 300) {
						getThis().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								oDialog.hide();
								AzkHelper.showToast(getThis(), "服务器出错，错误代码：" + statusCode);
							}
						});
					}
				}

				@Override
				public void fail(String errorInfo) {
					AzkHelper.showErrorLog(errorInfo);
				}
			});
			return statusList;
		}

		@Override
		protected void onPostExecute(ArrayList<HashMap<String, String>> statusList) {
			oDialog.hide();
			// A null result means the fetch or the parse failed, while an empty list means the
			// server had no messages. In both cases the pending load-more or refresh state is
			// undone, and the empty view shows a message that depends on which case occurred.
			if (statusList == null || statusList.size() == 0) {
				if (isMore) {
					isMore = false;
					page--;
					moreProgressBar.setVisibility(View.GONE);
				}
				if (isRefresh) {
					pullToRefreshListView.onRefreshComplete();
					isRefresh = false;
				}
				LinearLayout emptyLayout = (LinearLayout) pullToRefreshListView
						.getEmptyView();
				ViewStub viewStub = (ViewStub) emptyLayout
						.findViewById(R.id.emptystub);
				// The ViewStub is found only before its first inflate, because inflating replaces
				// it, so later empty results reuse the layout that was already inflated.
				if (viewStub != null) {
					viewStub.inflate();
				}
				String emtpyMessage = "自您订阅后尚未有新的品牌打折信息\n请耐心等待";
				if (statusList == null) {//null networkError
					emtpyMessage = "消息读取出错了";
				}
				((TextView) emptyLayout.findViewById(R.id.empty_text))
						.setText(emtpyMessage);

			} else {
				// Chooses the footer before the adapter changes. For example, with total_pages 3,
				// fetching page 3 shows "no more", while page 2 keeps "load more".
				if (totalPage == page) {
					addFootView2();
				} else {
					addFootView();
				}

				if (isMore) {
					AzkHelper.showLog("addAll(data)");
					messageAdapter.addAll(statusList);
					isMore = false;
					moreProgressBar.setVisibility(View.GONE);
				} else if (isRefresh) {
					HashMap<String, String> firstHashMap = messageAdapter
							.first();
					HashMap<String, String> newFirstHashMap = statusList.get(0);
					// When the newest id matches the first row already shown, the list is treated
					// as up to date, and neither the adapter nor the cache is rewritten.
					if (firstHashMap != null && newFirstHashMap != null
							&& firstHashMap.get("id").equals(newFirstHashMap.get("id"))) {
						AzkHelper.showToast(getThis(), "已经是最新信息了");
					} else {
						messageAdapter.replaceAll(statusList);
						databaseHandler(statusList);
					}
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					String currentDateTime = sdf.format(new Date());
					pullToRefreshListView.setLastUpdated(currentDateTime);
					pullToRefreshListView.onRefreshComplete();
					isRefresh = false;
					AzkHelper.showLog("更新成功");
				} else {
					AzkHelper.showLog("statusList: " + statusList.size());
					HashMap<String, String> firstHashMap = messageAdapter
							.first();
					HashMap<String, String> newFirstHashMap = statusList.get(0);
					if (firstHashMap != null && newFirstHashMap != null
							&& firstHashMap.get("id").equals(newFirstHashMap.get("id"))) {
						AzkHelper.showLog(TAG, "缓存数据已经是最新的");
					} else {
						messageAdapter.replaceAll(statusList);
						// Selects row 1 after replacing the list.
						setSelection(1);
						databaseHandler(statusList);
					}
				}
			}
		}

		@Override
		protected void onPreExecute() {
			// The blocking dialog appears only on a first load with an empty cache. Any other
			// start clears readCache, so only the first fetch can ever skip the dialog because of
			// cached rows.
			if (!isRefresh && !isMore && !readCache) {
				oDialog.show();
			} else {
				readCache = false;
			}
		}
	}

	@Override
	protected void onStart() {
		AzkHelper.showLog(TAG, "onStart");
		super.onStart();
		// Flurry sessions are tied to onStart and onStop, while Mobclick is tied to onResume and
		// onPause.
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
		if (oDialog != null) {
			oDialog.dismiss();
		}
		if (alertDialog != null && alertDialog.isShowing()) {
			alertDialog.dismiss();
		}
		// Cancelling here stops a task that is still running from finishing after the activity is
		// gone; the adapter's own worker thread is stopped next.
		cancelMessageTask();
		if (messageAdapter != null) {
			messageAdapter.stopThread();
		}

	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		AzkHelper.showLog("onListItemClick position:" + position);
		// Position 0 is skipped. Other positions are shifted by the number of header views, so
		// with one header, tapping position 3 opens adapter item 2.
		if (position != 0) {
			@SuppressWarnings("unchecked")
			HashMap<String, String> hashMap = (HashMap<String, String>) messageAdapter
					.getItem(position - getListView().getHeaderViewsCount());
			Intent intent = new Intent(this, MessageDetail.class);
			intent.putExtra("hashMap", hashMap);
			startActivity(intent);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		AzkHelper.showLog("onCreateContextMenu come in");
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int position = info.position;
		menu.setHeaderTitle("分享");
		// The list position is stored as the menu item id, which is how onContextItemSelected
		// finds the row later.
		menu.add(0, position, 0, "分享到新浪微博");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		// For example, with one header view, a long press at position 4 shares adapter item 3.
		position = position - getListView().getHeaderViewsCount();
		@SuppressWarnings("unchecked")
		HashMap<String, String> selectedItem = (HashMap<String, String>) messageAdapter
				.getItem(position);

		AzkHelper.showLog(TAG, "position:" + position);
		String brand_name = "";
		// If the business field is not valid JSON or has no brand_name, the brand prefix stays
		// empty and the share still goes ahead.
		try {
			JSONObject businessJsonObject = new JSONObject(
					selectedItem.get("business"));
			brand_name = businessJsonObject.getString("brand_name");
		} catch (JSONException e) {
		}
		String shareUrl = "http://www.brand-push.example/statuses/"
				+ selectedItem.get("status_id");
		// The share text is the brand name, then the message text, then a mention and a link to
		// the status page built from status_id.
		String shareWords = brand_name + selectedItem.get("text")
				+ " @品牌推送 传送门：" + shareUrl;
		shareSina(shareWords);
		return super.onContextItemSelected(item);
	}
}
