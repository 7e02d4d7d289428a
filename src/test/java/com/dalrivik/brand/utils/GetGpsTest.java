/*
 * Tests how GetGps settles on a position and how ValidBranches shows the distance from it, with
 * StubServer answering both the branch list and the location lookups. GetGps.bestLocation is
 * static and outlives activities and tests, so setUp clears it, and the tests set or read it
 * directly to steer a search or check its result. Robolectric shadows supply the cell tower, Wi-Fi
 * scan, last-known and live fixes, and each helper runs one search to its end and waits for it
 * through Await.until.
 */
package com.dalrivik.brand.utils;

import static com.dalrivik.brand.activity.ValidBranchesTest.at;
import static com.dalrivik.brand.activity.Session.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.widget.ListView;

import com.dalrivik.brand.Await;
import com.dalrivik.brand.R;
import com.dalrivik.brand.activity.ValidBranches;
import com.dalrivik.brand.activity.Session;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class GetGpsTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private final LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		// start runs only once per JVM and keeps users and follows in memory, so reset drops what
		// an earlier test left there.
		StubServer.reset();
		// A fix left by an earlier test could count as fresh and skip the search that a test
		// expects.
		GetGps.bestLocation = null;
		Session.signIn();
	}

	/** Starts ValidBranches (business 1, coupon 1) and returns its first row's distance once loaded. */
	private static String firstDistance(ActivityController<ValidBranches> controller) throws Exception {
		final ValidBranches activity = controller.setup().get();
		// The rows arrive asynchronously; Await.until polls until the adapter has at least one
		// before row 0 is read.
		Await.until(() -> activity.getListAdapter().getCount() > 0);
		ListView list = activity.getListView();
		String distance = text(list.getAdapter().getView(0, null, list), R.id.distance);
		controller.destroy();
		return distance;
	}

	private static ActivityController<ValidBranches> branches() {
		return Robolectric.buildActivity(ValidBranches.class,
				new Intent().putExtra("id", "1").putExtra("coupon_id", "1"));
	}

	@Test
	public void cellAndWifiAloneLocateThroughTheLocationService() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// The operator code together with the LAC and CID below describes one tower;
		// StubServer.locate answers only when its data lists a tower with equal mcc, mnc, lac and
		// cid.
		shadowOf(tm).setNetworkOperator("46000");
		GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(6200, 12345);
		shadowOf(tm).setCellLocation(cell);
		assertEquals("1.5公里", firstDistance(branches()));
		assertEquals(31.2304, GetGps.bestLocation.getLatitude(), 1E-9);

		// Without this, the fresh cell fix would be reused and the Wi-Fi lookup would never be
		// made.
		GetGps.bestLocation = null;
		// StubServer.locate checks access points before the tower, so this scan result decides the
		// second position even though the cell is still set.
		ScanResult ap = new ScanResult();
		ap.BSSID = "00:11:22:33:44:55";
		ap.level = -50;
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(ap));
		assertEquals("0.9公里", firstDistance(branches()));
		assertEquals(121.4768, GetGps.bestLocation.getLongitude(), 1E-9);
	}

	@Test
	public void withNoSourceTheSearchTimesOutToTheFallback() throws Exception {
		// Nothing here grants permission, sets a tower or scans Wi-Fi, so the search times out;
		// the list still loads, showing 8.2 km from the fallback position, and no fix is stored.
		assertEquals("8.2公里", firstDistance(branches()));
		assertNull(GetGps.bestLocation);
	}

	@Test
	public void freshLocationIsReusedAndAStaleOneSearchesAgain() throws Exception {
		// The last argument of at is the fix's age: at 14 minutes the fix is reused and no
		// listener is registered, while at 16 minutes setup alone registers one, so the limit lies
		// in between.
		GetGps.bestLocation = at(LocationManager.NETWORK_PROVIDER, 31.2304, 121.4737, 14 * 60 * 1000);
		ActivityController<ValidBranches> controller = branches();
		assertEquals("1.5公里", firstDistance(controller));
		assertTrue(shadowOf(lm).getRequestLocationUpdateListeners().isEmpty());

		GetGps.bestLocation = at(LocationManager.NETWORK_PROVIDER, 31.2304, 121.4737, 16 * 60 * 1000);
		controller = branches().setup();
		assertFalse(shadowOf(lm).getRequestLocationUpdateListeners().isEmpty());
		controller.destroy();
	}

	/** A search that no source answers: it gives up after two tries. */
	private void timeOut() throws Exception {
		final AtomicBoolean done = new AtomicBoolean();
		GetGps getGps = new GetGps(app, 2);
		getGps.setCallback(() -> done.set(true));
		getGps.setReloccate(true);
		getGps.start();
		Await.until(done::get);
	}

	@Test
	public void aTimedOutSearchKeepsTheLastFixAndAnOldFixItsOwnTime() throws Exception {
		Location cached = at(LocationManager.NETWORK_PROVIDER, 1, 1, 60 * 1000);
		GetGps.bestLocation = cached;
		// A search that finds nothing leaves the cached one-minute-old fix in place as the very
		// same object.
		timeOut();
		assertSame(cached, GetGps.bestLocation);

		// A network fix last known three hours ago replaces it after the next timeout and keeps
		// its own time, so bestLocation can end up over an hour old.
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, at(LocationManager.NETWORK_PROVIDER, 2, 2, 3 * 3600 * 1000));
		timeOut();
		assertEquals(2, GetGps.bestLocation.getLatitude(), 0);
		assertTrue(System.currentTimeMillis() - GetGps.bestLocation.getTime() > 3600 * 1000);
	}

	/** The position GetGps settles on when GPS reports and the network provider knows a fix too. */
	private Location choose(long gpsAge, float gpsAccuracy, long networkAge, float networkAccuracy) throws Exception {
		Location gps = at(LocationManager.GPS_PROVIDER, 1, 1, gpsAge), network = at(LocationManager.NETWORK_PROVIDER, 2, 2, networkAge);
		gps.setAccuracy(gpsAccuracy);
		network.setAccuracy(networkAccuracy);
		// Only the network fix is last known; the GPS fix is delivered as a live update once the
		// search has begun.
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, network);
		final AtomicBoolean done = new AtomicBoolean();
		GetGps getGps = new GetGps(app);
		getGps.setCallback(() -> done.set(true));
		getGps.setReloccate(true);
		getGps.start();
		shadowOf(lm).simulateLocation(gps);
		Await.until(done::get);
		return GetGps.bestLocation;
	}

	@Test
	public void newerByOverTwoMinutesWinsElseTheMoreAccurate() throws Exception {
		int min = 60 * 1000;
		// Arguments are GPS age and accuracy, then network age and accuracy in metres. Three
		// minutes apart, the newer fix wins even at 500 against 20; one minute apart, the smaller
		// accuracy wins whichever fix is newer.
		assertEquals(LocationManager.GPS_PROVIDER, choose(0, 500, 3 * min, 20).getProvider());
		assertEquals(LocationManager.NETWORK_PROVIDER, choose(3 * min, 10, 0, 500).getProvider());
		assertEquals(LocationManager.NETWORK_PROVIDER, choose(0, 100, min, 20).getProvider());
		assertEquals(LocationManager.GPS_PROVIDER, choose(min, 20, 0, 100).getProvider());
	}
}
