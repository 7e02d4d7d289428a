/*
 * Shows a paged list of a business's branches, given by the "id" extra and optionally narrowed by
 * "coupon_id", fetched with the device's position and offered per row as a call or map action.
 * Nothing loads until the GetGps callback starts the first BranchesTask; after that, doRefresh
 * restarts at page 1 and loadMore asks for the next page. Each of them cancels the running task
 * before starting a new one. The isRefresh and isMore flags stop a second request of the same
 * kind, and onPostExecute clears them. onPostExecute also replaces or appends the adapter data and
 * swaps the list footer between the load-more footer and the end-of-list footer.
 */
package com.dalrivik.brand.activity;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.dalrivik.brand.BaseAsyncTask;
import com.dalrivik.brand.BrandApp;
import com.dalrivik.brand.R;
import com.dalrivik.brand.adapter.BranchesAdapter;
import com.dalrivik.brand.map.ShowAddress;
import com.dalrivik.brand.model.Api;
import com.dalrivik.brand.parser.BusinessParserNew;
import com.dalrivik.brand.utils.AzkHelper;
import com.dalrivik.brand.utils.GetGps;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Branch list screen; every load runs through the single branchesAsyncTask field, so a new load
 * always cancels the previous one first.
 */
public class ValidBranches extends ListActivity {

    private BranchesAdapter branchesAdapter;
    private String id;
    private String couponId;
    /**
     * footView is the load-more footer and footView2 the end-of-list footer; at most one of them
     * is attached at a time.
     */
    private View footView, footView2;
    /**
     * Empty placeholder footer, attached only from creation until the first successful load.
     */
    private View tempView;
    private ProgressDialog progressDialog;
    private BranchesTask branchesAsyncTask;
    /**
     * True while a refresh is in flight; doRefresh ignores calls until onPostExecute clears it.
     */
    private boolean isRefresh;
    /**
     * True while a next-page load is in flight; it blocks further loadMore calls and tells
     * onPostExecute to append instead of replace.
     */
    private boolean isMore;
    private ProgressBar moreProgressBar;
    private GetGps getGps;

    // Fallback coordinates used when no GPS fix is available.
    private double lastLat = 31.2010839, lastLng = 121.583509;

    /**
     * page is 1-based and sent as-is to the server; totalPage is overwritten by each response's
     * "total_pages".
     */
    private int perPage = 10, totalPage = 1, page = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.branches);

        Intent intent = getIntent();
        id = intent.getStringExtra("id");
        couponId = intent.getStringExtra("coupon_id");

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("加载分店信息...");
        progressDialog.setCancelable(true);
        progressDialog.show();

        // The adapter starts empty; the first result replaces its contents through replaceAll.
        this.branchesAdapter = new BranchesAdapter(new ArrayList<HashMap<String, String>>(), this);

        // The placeholder footer is added before setListAdapter because older Android versions
        // only accept footers on a ListView that had one before its adapter was set.
        initFootView();

        setListAdapter(this.branchesAdapter);

        // The first fetch is deferred to the GPS callback, so the progress dialog stays up until
        // GetGps invokes it.
        gpsHandler();
    }

    private void gpsHandler() {
        this.getGps = new GetGps(this, 12);
        this.getGps.setCallback(new Runnable() {
            public void run() {
                branchesAsyncTask = new BranchesTask();
                branchesAsyncTask.execute("");
            }
        });
        this.getGps.start();
    }

    /**
     * Attaches the load-more footer after removing the placeholder and the end footer. footView is
     * inflated once and reused, and it is added only when no footer remains, so repeated calls
     * never stack copies.
     */
    private void addFootView() {
        ListView list = getListView();
        if (this.tempView != null) {
            list.removeFooterView(this.tempView);
            this.tempView = null;
        }
        if (footView2 != null) {
            list.removeFooterView(footView2);
        }
        if (this.footView == null) {
            this.footView = LayoutInflater.from(this).inflate(R.layout.foot_view_branches, null);
        }
        if (list.getFooterViewsCount() == 0) {
            list.addFooterView(this.footView, null, false);
        }
        // moreProgressBar is looked up here, which means it stays null until the first page that
        // is not the last one has loaded.
        if (moreProgressBar == null) {
            this.moreProgressBar = (ProgressBar) findViewById(R.id.more_progressbar);
        }
    }

    private void initFootView() {
        ListView list = getListView();
        this.tempView = new View(this);
        list.addFooterView(this.tempView, null, false);
    }

    /**
     * Shows the end-of-list footer only when the last page arrived through load-more. If the very
     * first response is already the last page (page 1, total_pages 1), every footer is removed and
     * none is added.
     */
    private void addFootView2() {
        ListView list = getListView();
        if (this.tempView != null) {
            list.removeFooterView(this.tempView);
            this.tempView = null;
        }
        if (this.footView != null) {
            list.removeFooterView(this.footView);
        }
        if (this.isMore) {
            if (this.footView2 == null) {
                this.footView2 = LayoutInflater.from(this).inflate(R.layout.foot_view2_branches, null);
            }
            if (list.getFooterViewsCount() == 0) {
                list.addFooterView(this.footView2, null, false);
            }
        }
    }

    /**
     * Has the public void (View) signature that a layout onClick attribute needs, and delegates to
     * the private refresh.
     */
    public void doRefresh(final View view) {
        doRefresh();
    }

    private void doRefresh() {
        if (!this.isRefresh) {
            this.isRefresh = true;
            // Both counters are reset so the first page is requested and the footer decision
            // starts over.
            this.page = 1;
            this.totalPage = 1;
            BaseAsyncTask.cancelTask(this.branchesAsyncTask);
            // A load-more cancelled here never reaches onPostExecute.
            if (this.isMore) {
                this.isMore = false;
                this.moreProgressBar.setVisibility(View.GONE);
            }
            this.branchesAsyncTask = new BranchesTask();
            this.branchesAsyncTask.execute("");
        }
    }

    /**
     * Advances page before the request. A failed load steps it back in onPostExecute, so a failed
     * page 2 is requested again as page 2.
     */
    public void loadMore(View view) {
        if (!this.isMore) {
            this.page++;
            this.isMore = true;
            // Cancelling a refresh here leaves isRefresh true until this task's onPostExecute
            // clears it in its finally block.
            BaseAsyncTask.cancelTask(this.branchesAsyncTask);
            this.moreProgressBar.setVisibility(View.VISIBLE);
            this.branchesAsyncTask = new BranchesTask();
            this.branchesAsyncTask.execute("");
        }
    }

    /**
     * Gives the anonymous listeners and runnables the activity instance, since this inside them is
     * the inner object.
     */
    private ValidBranches getThis() {
        return this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A dialog, shown or hidden, that is not dismissed when the activity is destroyed would
        // leak its window.
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }
        if (this.branchesAsyncTask != null) {
            // Cancels any running load so that its onPostExecute does not touch the destroyed
            // activity's views.
            this.branchesAsyncTask.cancelTask();
        }
        if (this.getGps != null && this.getGps.isRunning) {
            this.getGps.stop();
        }
    }

    /**
     * loc is a JSON array in [lng, lat] order, so "[121.58,31.20]" yields lng 121.58 and lat
     * 31.20. An unparsable array, or one with fewer than two entries, still opens the map with
     * both coordinates at 0.
     */
    private void showAddress(final String loc,final String name,final String address) {
        double lat = 0d, lng = 0d;
        if (loc != null) {
            JSONArray jsonArray = null;
            try {
                jsonArray = new JSONArray(loc);
            } catch (JSONException e) {
                AzkHelper.showErrorLog("JSONException: " + e.getMessage());
            }
            if (jsonArray != null && jsonArray.length() >= 2) {
                lng = jsonArray.optDouble(0, 0);
                lat = jsonArray.optDouble(1, 0);
            }
            try {
                Intent intent = new Intent(getThis(), ShowAddress.class);
                intent.putExtra("lat", lat);
                intent.putExtra("lng", lng);
                intent.putExtra("name", name);
                intent.putExtra("address", address);
                startActivity(intent);
            } catch (NoClassDefFoundError ncdfe) {
                AzkHelper.showLog("showAddress:" + ncdfe.getMessage());
            } catch (Exception ex) {
                AzkHelper.showLog("showAddress:" + ex.getMessage());
            }
        } else {
            Toast.makeText(this, "此商家没有地理位置信息", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        HashMap<String, String> item = (HashMap<String, String>) this.branchesAdapter.getItem(position);
        final String tel = item.get("tel");
        final String loc = item.get("loc");
        final String name = item.get("name");
        final String address = item.get("address");
        // The call option is offered only for a non-empty phone number that is not the "暂无"
        // placeholder.
        if (!TextUtils.isEmpty(tel) && !tel.equals("暂无")) {
            CharSequence[] items = {"拨打 " + tel, "查看地图"};
            new AlertDialog.Builder(this).setItems(items, clickHandler(tel, loc, name, address)).show();
        } else {
            CharSequence[] items = {"查看地图"};
            new AlertDialog.Builder(this).setItems(items, clickHandler(loc, name, address)).show();
        }

    }

    /**
     * Index 0 calls and index 1 opens the map, matching the two-item dialog built in
     * onListItemClick.
     */
    private DialogInterface.OnClickListener clickHandler(final String tel, final String loc, final String name, final String address) {
        return new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        AzkHelper.tel(getThis(), tel);
                        break;

                    case 1:
                        showAddress(loc, name, address);
                        break;
                }
            }
        };
    }

    /**
     * The map-only dialog has one item, so here index 0 means the map; that is why it needs a
     * separate overload.
     */
    private DialogInterface.OnClickListener clickHandler(final String loc, final String name, final String address) {
        return new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        showAddress(loc, name, address);
                        break;
                }
            }
        };
    }

    public void goBack(View view) {
        finish();
    }

    private class BranchesTask extends BaseAsyncTask<String, Double, ArrayList<HashMap<String, String>>> {

        private ArrayList<HashMap<String, String>> statusList;

        protected ArrayList<HashMap<String, String>> doInBackground(String... params) {
            AzkHelper.showLog("BrandBranches:doInBackground");

            try {
                // A fresh fix from GetGps replaces the stored coordinates. Otherwise the last
                // known or fallback values stay, and later pages reuse them.
                if (GetGps.bestLocation != null) {
                    lastLat = GetGps.bestLocation.getLatitude();
                    lastLng = GetGps.bestLocation.getLongitude();
                }

                String api = String.format(Api.BRANCHES, id);

                AzkHelper.showLog("api:" + api);
                AzkHelper.time(api);

                if (TextUtils.isEmpty(couponId)) {
                    // With the fallback position, page 2 and no coupon, the query becomes
                    // ?lat=31.2010839&lng=121.583509&per_page=10&page=2.
                    api += "?lat=" + lastLat + "&lng=" + lastLng + "&per_page=" + perPage + "&page=" + page;
                } else {
                    AzkHelper.showLog("coupon_id: " + couponId);
                    api += "?lat=" + lastLat + "&lng=" + lastLng + "&per_page=" + perPage + "&page=" + page + "&coupon_id=" + couponId;
                }

                BrandApp app = (BrandApp) getApplication();
                app.doGet(api, new BrandApp.HttpHandler() {
                    public void success(String result) {
                        // The timer key is the base URL without a query, which is the same string
                        // passed to time() before the query was appended.
                        AzkHelper.timeEnd(String.format(Api.BRANCHES, id));
                        try {
                            JSONObject jsonData = new JSONObject(result);
                            totalPage = jsonData.getInt("total_pages");
                            JSONArray json = jsonData.getJSONArray("elements");
                            // A parse error is logged and leaves statusList null, which
                            // onPostExecute treats as a failed load; totalPage may already have
                            // been updated by then.
                            statusList = new BusinessParserNew().parse(json);
                        } catch (Exception e) {
                            AzkHelper.showErrorLog(e);
                        }
                    }

                    public void fail(final int code) {
                        AzkHelper.showLog("statusCode: " + code);
                        // Only codes above 300 get a toast. It is posted to the UI thread because
                        // the dialog and the toast must be touched there.
                        if (code > 300) {
                            getThis().runOnUiThread(new Runnable() {
                                public void run() {
                                    progressDialog.hide();
                                    AzkHelper.showToast(getThis(), "服务器出错，错误代码：" + code);
                                }
                            });
                        }
                    }

                    public void fail(String errorInfo) {
                        AzkHelper.showErrorLog(errorInfo);
                    }
                });

                AzkHelper.timeEnd(api);

            } catch (Exception e) {
                AzkHelper.showErrorLog(e);
                return null;
            }

            // The result is whatever the success callback stored in statusList by the time doGet
            // returned; if success did not run, it is null.
            return statusList;
        }

        @Override
        protected void onPreExecute() {
            progressDialog.show();
        }

        protected void onPostExecute(ArrayList<HashMap<String, String>> result) {
            progressDialog.hide();
            try {
                if (result == null) {
                    AzkHelper.showLog("读取分店信息失败");
                    AzkHelper.showToast(getThis(), "读取分店信息失败了");
                    if (isMore) {
                        page--;
                    }
                    return;
                }
                int size = result.size();
                AzkHelper.showLog("BrandBranches读取完成:" + size);
                // The empty view is attached only after the first completed load, so the "no
                // branches" view does not show while the first page is still loading.
                if (getListView().getEmptyView() == null) {
                    View empty = findViewById(R.id.empty);
                    getListView().setEmptyView(empty);
                }

                // With total_pages 3, the end footer appears once page reaches 3 after two
                // load-mores; on any other page the load-more footer is shown.
                if (totalPage == page) {
                    addFootView2();
                } else {
                    addFootView();
                }

                if (isMore) {
                    AzkHelper.showLog("addAll(data)");
                    branchesAdapter.addAll(result);
                } else {
                    AzkHelper.showLog("replaceAll(data)");
                    branchesAdapter.replaceAll(result);
                }

                // After a refresh the list scrolls back to the first row, but only when there are
                // rows to select.
                if (isRefresh && size > 0) {
                    getListView().setSelection(0);
                }
            } catch (Exception e) {
                AzkHelper.showErrorLog("Branches onPostExecute: " + e.getMessage());
            } finally {
                // The flags are cleared in the finally block, so neither a failed load nor a
                // failure while showing results can leave load-more or refresh blocked.
                if (isMore) {
                    isMore = false;
                    moreProgressBar.setVisibility(View.GONE);
                }

                if (isRefresh) {
                    isRefresh = false;
                }
            }
        }
    }
}
