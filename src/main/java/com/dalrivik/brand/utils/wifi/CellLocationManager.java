package com.dalrivik.brand.utils.wifi;

import android.content.Context;

import com.dalrivik.brand.utils.AzkHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Locates the device from the serving cell and the Wi-Fi scan through the location service.
 * onLocationChanged runs on a background thread once a position is known.
 */
public abstract class CellLocationManager {

	public static final String LOCATION_URL = "http://loc.service.example/loc/json";

	private CellInfoManager cellInfoManager;
	private WifiInfoManager wifiInfoManager;
	private volatile boolean stopped;
	private double latitude;
	private double longitude;
	private float accuracy;

	public CellLocationManager(Context context, CellInfoManager cim, WifiInfoManager wim) {
		this.cellInfoManager = cim;
		this.wifiInfoManager = wim;
	}

	public abstract void onLocationChanged();

	public void start() {
		stopped = false;
		new Thread() {
			@Override
			public void run() {
				locate();
			}
		}.start();
	}

	public void stop() {
		stopped = true;
	}

	private void locate() {
		HttpURLConnection conn = null;
		try {
			JSONObject cell = cellInfoManager.cell();
			JSONArray wifi = wifiInfoManager.wifiTowers();
			if (cell == null && wifi.length() == 0)
				return;
			JSONObject request = new JSONObject();
			if (cell != null)
				request.put("cell", cell);
			if (wifi.length() > 0)
				request.put("wifi", wifi);

			conn = (HttpURLConnection) new URL(LOCATION_URL).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json");
			OutputStream out = conn.getOutputStream();
			out.write(request.toString().getBytes("UTF-8"));
			out.close();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return;
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1)
				body.write(buf, 0, n);
			in.close();
			JSONObject result = new JSONObject(body.toString("UTF-8"));
			double lat = result.getDouble("latitude");
			double lng = result.getDouble("longitude");
			float acc = (float) result.optDouble("accuracy", 0);
			if (stopped)
				return;
			latitude = lat;
			longitude = lng;
			accuracy = acc;
			onLocationChanged();
		} catch (Exception e) {
			AzkHelper.showErrorLog("CellLocationManager", e);
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	public double latitude() {
		return latitude;
	}

	public double longitude() {
		return longitude;
	}

	public float accuracy() {
		return accuracy;
	}
}
