/*
 * Shows the about screen: a version label built from the app's version string and the launcher
 * icon drawn with its reflection, plus public handlers that take a View. Three of the handlers
 * each start DownloadService with an "extraInfo" HashMap of appName, apkUrl and packageName, so
 * the service gets all it needs to fetch and identify one APK. The other handlers close the screen
 * or open the feedback screen.
 */
package com.dalrivik.brand.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrivik.brand.R;
import com.dalrivik.brand.service.DownloadService;
import com.dalrivik.brand.utils.AzkHelper;
import com.dalrivik.brand.utils.ImageUtils;
import com.feedback.UMFeedbackService;

import java.util.HashMap;

/**
 * 关于我们
 *
 */

public class About extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		TextView version = (TextView) findViewById(R.id.version);
		version.setText("版本"+AzkHelper.getApplicationVersionString(this));
		
		// Only the bitmap returned by ImageUtils is shown; the decoded icon is just its input.
		Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
        Bitmap refBmp = ImageUtils.getReflectionImageWithOrigin(bmp);

		ImageView imageView = (ImageView) findViewById(R.id.refbmp);
		imageView.setImageBitmap(refBmp);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	public void goBack(View v) {
		finish();
	}
	public void goDalrivik(View v){
		Intent intent = new Intent(this, DownloadService.class);
		
		// These three keys are what DownloadService receives; goOil and goDq build the same map
		// and differ only in the values.
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("appName", "优惠小站");
		hashMap.put("apkUrl", "http://www.shop.example/main.apk");
		hashMap.put("packageName", "com.dalrivik.aizheked");
		// HashMap is Serializable, so this resolves to putExtra(String, Serializable) and the map
		// travels inside the intent.
		intent.putExtra("extraInfo", hashMap);
		
		this.startService(intent);	
	}
	public void goOil(View v){
		Intent intent = new Intent(this, DownloadService.class);
		
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("appName", "打折加油");
		hashMap.put("apkUrl", "http://www.shop.example/Oil.apk");
		hashMap.put("packageName", "com.dalrivik.oil");
		intent.putExtra("extraInfo", hashMap);
		
		this.startService(intent);	
	}
	public void goDq(View v){
		Intent intent = new Intent(this, DownloadService.class);
		
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("appName", "小丽爱优惠");
		hashMap.put("apkUrl", "http://www.shop.example/dq.apk");
		hashMap.put("packageName", "com.example.coupon");
		intent.putExtra("extraInfo", hashMap);
		
		this.startService(intent);	
	}
    public void goFeedBack(View view) {
    	// About.this is passed so the feedback screen opens from this activity.
    	UMFeedbackService.openUmengFeedbackSDK(About.this);
    }
	
}
