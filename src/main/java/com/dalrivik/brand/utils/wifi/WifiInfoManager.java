package com.dalrivik.brand.utils.wifi;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

/**
 * Reads the last Wi-Fi scan.
 */
public class WifiInfoManager {

	private Context context;

	public WifiInfoManager(Context context) {
		this.context = context;
	}

	/** [{"mac", "signal"}] of the access points seen; empty when none. */
	public JSONArray wifiTowers() {
		JSONArray towers = new JSONArray();
		try {
			WifiManager wm = (WifiManager) context.getApplicationContext()
					.getSystemService(Context.WIFI_SERVICE);
			List<ScanResult> results = wm.getScanResults();
			if (results == null)
				return towers;
			for (ScanResult r : results) {
				if (r.BSSID == null)
					continue;
				JSONObject tower = new JSONObject();
				tower.put("mac", r.BSSID);
				tower.put("signal", r.level);
				towers.put(tower);
			}
		} catch (Exception e) {
			// no permission or no Wi-Fi: nothing seen
		}
		return towers;
	}
}
