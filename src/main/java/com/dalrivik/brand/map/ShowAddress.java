package com.dalrivik.brand.map;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dalrivik.brand.R;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

/**
 * 在地图上显示分店位置
 */
public class ShowAddress extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_address);

		Intent intent = getIntent();
		double lat = intent.getDoubleExtra("lat", 0);
		double lng = intent.getDoubleExtra("lng", 0);
		((TextView) findViewById(R.id.brand_name)).setText(intent.getStringExtra("name"));
		((TextView) findViewById(R.id.address)).setText(intent.getStringExtra("address"));

		MapView mapView = (MapView) findViewById(R.id.map_view);
		mapView.getController().setCenter(new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6)));
		mapView.getController().setZoom(16);
	}

	public void goBack(View v) {
		finish();
	}
}
