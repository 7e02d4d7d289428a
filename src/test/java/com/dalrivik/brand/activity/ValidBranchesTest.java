/*
 * Robolectric tests of the branch list that opens from a coupon's detail screen, run against a
 * local stub server. open builds MessageDetail with a coupon map, follows its branches button and
 * replays the started intent into ValidBranches. A location comes either from the shadow
 * LocationManager or from GetGps.bestLocation, and Await.until waits for the adapter count to
 * settle. A page holds ten branches and coupon 1 has twelve, so one load-more reaches the end.
 * Session.signIn must come before a load, because the server answers 401 to an unknown user.
 */
package com.dalrivik.brand.activity;

import static com.dalrivik.brand.activity.Session.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrivik.brand.Await;
import com.dalrivik.brand.R;
import com.dalrivik.brand.map.ShowAddress;
import com.dalrivik.brand.utils.GetGps;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ValidBranchesTest {

	/**
	 * Resets the stub server, which also forgets any signed-in user, and clears the static
	 * GetGps.bestLocation so a fix set by one test never serves the next.
	 */
	@Before
	public void setUp() {
		StubServer.start();
		StubServer.reset();
		GetGps.bestLocation = null;
	}

	/** Opens the detail of a coupon of business 1 and follows its branches button into ValidBranches. */
	public static ValidBranches open(String couponId) {
		// Only id and business are set; business is a JSON string, the form MessageDetail reads
		// from the "hashMap" extra.
		HashMap<String, String> coupon = new HashMap<String, String>();
		coupon.put("id", couponId);
		coupon.put("business", "{\"id\":1,\"brand_name\":\"悦享咖啡\"}");
		MessageDetail detail = Robolectric.buildActivity(MessageDetail.class, new Intent().putExtra("hashMap", coupon)).setup().get();
		// A null view is enough here, because the test only needs the intent this call starts,
		// which the next line turns into a ValidBranches.
		detail.goValidBranches(null);
		return Robolectric.buildActivity(ValidBranches.class, shadowOf(detail).getNextStartedActivity()).setup().get();
	}

	/**
	 * Builds a fix with 20 m accuracy whose time lies age milliseconds in the past; every caller
	 * passes 0, so each fix is brand new.
	 */
	public static Location at(String provider, double lat, double lng, long age) {
		Location l = new Location(provider);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(20);
		l.setTime(System.currentTimeMillis() - age);
		return l;
	}

	/**
	 * The footer is the adapter's last position, because ListView's adapter puts footer views
	 * after the rows; a null convertView makes it build a fresh view.
	 */
	private static View footer(ListView list) {
		return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
	}

	@Test
	public void branchesOfTheCouponNearTheGpsFixPageByPage() throws Exception {
		Session.signIn();
		final ValidBranches activity = open("1");
		ListView list = activity.getListView();
		// This test delivers the fix through the shadow LocationManager after the activity has
		// started, whereas firstPage sets GetGps.bestLocation before the activity opens.
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE))
				.simulateLocation(at(LocationManager.GPS_PROVIDER, 31.217, 121.473, 0));
		Await.until(() -> activity.getListAdapter().getCount() == 10);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("悦享咖啡南京西路店", text(row, R.id.brand_name));
		assertEquals("021-60070131", text(row, R.id.tel));
		assertEquals("上海市南京西路103号", text(row, R.id.address));
		// The first branch lies exactly at the simulated point, so its distance shows as 0.0 km.
		assertEquals("0.0公里", text(row, R.id.distance));

		// the load-more footer fetches page 2, then the no-more footer ends the list
		footer(list).performClick();
		Await.until(() -> activity.getListAdapter().getCount() == 12);
		// After page 2 there is still only one footer: the load-more footer has been replaced by
		// the no-more one, not joined by it.
		assertEquals(1, list.getFooterViewsCount());
		assertEquals("没有更多了", ((TextView) footer(list)).getText().toString());

		// Refreshing while the last row is selected must bring back page one, the load-more footer
		// with its more_progressbar, and selection at position 0.
		list.setSelection(11);
		activity.doRefresh(null);
		Await.until(() -> activity.getListAdapter().getCount() == 10);
		assertNotNull(footer(list).findViewById(R.id.more_progressbar));
		assertEquals(0, list.getSelectedItemPosition());
	}

	/** Signed in, with a fresh network fix: the first page of coupon 1's branches. */
	private static ValidBranches firstPage() throws Exception {
		Session.signIn();
		// The fix is in place before the activity opens, so the first page loads without waiting
		// for a location update.
		GetGps.bestLocation = at(LocationManager.NETWORK_PROVIDER, 31.217, 121.473, 0);
		final ValidBranches activity = open("1");
		Await.until(() -> activity.getListAdapter().getCount() == 10);
		return activity;
	}

	@Test
	public void aFailedLoadMoreIsRetriedAndARefreshDuringALoadMoreReplacesTheList() throws Exception {
		final ValidBranches activity = firstPage();
		StubServer.reset(); // the server no longer knows the user: 401
		activity.loadMore(null);
		// The failed page raises the same toast as a failed first load. Once signed in, the same
		// loadMore call reaches 12 rows, so the failure did not move the list past page 2.
		Await.until(() -> ShadowToast.showedToast("读取分店信息失败了"));
		Session.signIn();
		activity.loadMore(null);
		Await.until(() -> activity.getListAdapter().getCount() == 12);
		activity.doRefresh(null);
		Await.until(() -> activity.getListAdapter().getCount() == 10);

		// From here every AsyncTask waits on a paused executor, so loadMore and doRefresh are both
		// queued before either runs; runAll executes them and idling the main looper delivers
		// their results.
		PausedExecutorService network = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(network);
		activity.loadMore(null);
		activity.doRefresh(null); // the load-more is cancelled: page 1 replaces the list
		network.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		// Ten rows, not twelve: the cancelled load-more's page 2 is never appended to the
		// refreshed page 1.
		assertEquals(10, activity.getListAdapter().getCount());
	}

	private static ShadowAlertDialog tap(ValidBranches activity, String name) {
		ListView list = activity.getListView();
		int i = 0;
		// The loop has no bound, so the name must belong to a row that is already loaded.
		while (!name.equals(((HashMap<?, ?>) activity.getListAdapter().getItem(i)).get("branch_name"))) {
			i++;
		}
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void tappedBranchIsCalledOrShownOnTheMap() throws Exception {
		final ValidBranches activity = firstPage();
		activity.loadMore(null);
		Await.until(() -> activity.getListAdapter().getCount() == 12);

		ShadowAlertDialog dialog = tap(activity, "悦享咖啡南京西路店");
		// A branch with a tel gets a dial item placed before the map item.
		assertArrayEquals(new CharSequence[] { "拨打 021-60070131", "查看地图" }, dialog.getItems());
		dialog.clickOnItem(0);
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:021-60070131", dial.getDataString());

		tap(activity, "悦享咖啡南京西路店").clickOnItem(1);
		ShowAddress map = Robolectric.buildActivity(ShowAddress.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		GeoPoint center = ((MapView) map.findViewById(R.id.map_view)).getMapCenter();
		// GeoPoint holds microdegrees, so dividing by 1E6 recovers degrees; for example, 31217000
		// gives 31.217.
		assertEquals(31.217, center.getLatitudeE6() / 1E6, 1E-5);
		assertEquals(121.473, center.getLongitudeE6() / 1E6, 1E-5);
		assertEquals("悦享咖啡南京西路店", text(map.getWindow().getDecorView(), R.id.brand_name));
		assertEquals("上海市南京西路103号", text(map.getWindow().getDecorView(), R.id.address));

		dialog = tap(activity, "悦享咖啡陆家嘴环路店");
		// Without a tel, the map item is the only one and sits at index 0.
		assertArrayEquals(new CharSequence[] { "查看地图" }, dialog.getItems());
		dialog.clickOnItem(0);
		assertEquals(ShowAddress.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// This branch has a tel but no location, so the map item shows a toast and starts no
		// activity.
		tap(activity, "悦享咖啡长寿路店").clickOnItem(1);
		assertEquals("此商家没有地理位置信息", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void failedLoadToastsAndTheCouponLimitsTheBranches() throws Exception {
		GetGps.bestLocation = at(LocationManager.NETWORK_PROVIDER, 31.217, 121.473, 0);
		// No signIn here, so the first load fails with 401.
		final ValidBranches activity = open("5");
		// not signed in: the server answers 401
		Await.until(() -> ShadowToast.showedToast("读取分店信息失败了"));
		// Both the general failure toast and one carrying the HTTP status are shown.
		assertTrue(ShadowToast.showedToast("服务器出错，错误代码：401"));
		assertEquals(0, activity.getListAdapter().getCount());

		Session.signIn();
		activity.doRefresh(null);
		// Coupon 5 limits the list to three branches, fewer than a page, so the list gets no
		// footer of either kind.
		Await.until(() -> activity.getListAdapter().getCount() == 3);
		assertEquals("悦享咖啡长寿路店", ((HashMap<?, ?>) activity.getListAdapter().getItem(2)).get("branch_name"));
		// one page only: no footer at all
		assertEquals(0, activity.getListView().getFooterViewsCount());

		// a coupon without branches: the empty view shows
		final ValidBranches empty = open("21");
		// The empty view may only be attached once the load ends, so the wait is on its presence.
		Await.until(() -> empty.getListView().getEmptyView() != null);
		assertEquals(View.VISIBLE, empty.getListView().getEmptyView().getVisibility());
	}
}
