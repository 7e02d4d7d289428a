/*
 * Displays one coupon passed as the "hashMap" intent extra: its text, validity range, time left
 * and branch count, a coupon image, and the merchant's name, avatar and subscriber count, which
 * are parsed from the JSON string under "business". Both images load through ImageAsyncTask with
 * callbacks that set the bitmap, and both tasks are cancelled in onDestroy. Sharing builds a
 * status from brandName and the coupon text and posts it to Sina Weibo with the stored OAuth2
 * token. When the token is not valid, it opens SNSBind instead. Lifecycle callbacks also report
 * sessions to two analytics agents.
 */
package com.dalrivik.brand.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalrivik.brand.BaseAsyncTask;
import com.dalrivik.brand.R;
import com.dalrivik.brand.utils.AccessTokenKeeper;
import com.dalrivik.brand.utils.AzkHelper;
import com.dalrivik.brand.utils.DatetimeHelper;
import com.dalrivik.brand.utils.ImageAsyncTask;
import com.dalrivik.brand.utils.ScreenMetrics;
import com.dalrivik.brand.widget.ScrollingTextView;
import com.flurry.android.FlurryAgent;
import com.mobclick.android.MobclickAgent;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.api.StatusesAPI;
import com.weibo.sdk.android.net.RequestListener;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 优惠详细信息
 *
 */
public class MessageDetail extends Activity {
	private ImageAsyncTask avatarTask;
	private ImageAsyncTask imageTask;
	private ProgressDialog oDialog;
	/**
	 * Parsed once in onCreate and read again by showAvatar.
	 */
	private JSONObject businessObject;
	/**
	 * Stays null when the business JSON has no id, and is then passed to ValidBranches as null.
	 */
	private String businessId;
	private String couponId;
	private HashMap<String, String> hashMap;
	/**
	 * Taken from the business brand_name and prepended to the shared text.
	 */
	private String brandName;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_detail);

		oDialog = new ProgressDialog(this);
		
	    // The caller must supply this extra; every later step reads coupon fields from it.
	    hashMap = (HashMap<String, String>)getIntent().getSerializableExtra("hashMap");
		
	    couponId = hashMap.get("id");
		
	    // Coupon fields are filled before the business JSON is parsed, so a JSONException below
	    // leaves them in place.
	    setCouponInfo();
	    
	    try {
			businessObject = new JSONObject(hashMap.get("business"));
			if (!businessObject.isNull("id")) {
				businessId = businessObject.getString("id");
			}
			
			showAvatar();
			
			TextView brand_name = (TextView) findViewById(R.id.brand_name);
			// getString throws on a missing brand_name, which skips the subscriber count; by then
			// showAvatar has already started the avatar load.
			brandName = businessObject.getString("brand_name");
			brand_name.setText(brandName);
			if (!businessObject.isNull("members_count")) {
				TextView members_count = (TextView) findViewById(R.id.members_count);
				String count = businessObject.getString("members_count");
				try {
					// Groups digits by thousands, e.g. "1234567" shows as 1,234,567人订阅. A
					// non-numeric count makes parseLong throw, and the raw string is shown
					// instead.
					DecimalFormat decimalFormat = new DecimalFormat(",###,###");
					members_count.setText(decimalFormat.format(Long.parseLong(count)) + "人订阅");
				} catch(Exception e){
					members_count.setText(count + "人订阅");
					AzkHelper.showErrorLog("format number: "+e.getMessage());
				}
			}
			
		} catch (JSONException e) {
			AzkHelper.showErrorLog("business JSONException: "+e.getMessage());
		}
		
		
		// Runs even if the business JSON failed, since it needs only the coupon map.
		showImage();
	}
	public void goBack(View v) {
		finish();
	}
	private void showImage() {
		final String imageUrl = hashMap.get("image");
		final ImageView image = (ImageView) findViewById(R.id.image);

		// A missing or empty image URL removes the ImageView from the layout entirely.
		if (!TextUtils.isEmpty(imageUrl)) {
			AzkHelper.time(imageUrl);
			imageTask = new ImageAsyncTask(getThis(), new ImageAsyncTask.Callback() {
				@Override
				public void handleResult(Bitmap bitmap) {
					AzkHelper.timeEnd(imageUrl);
					if(bitmap != null) {
						AzkHelper.showLog("读取完成优惠劵图片: " + imageUrl);
						image.setImageBitmap(bitmap);
					} else {
						AzkHelper.showLog("读取完成优惠劵图片为null");
					}
				}
			});
						
			// Screen metrics are initialised from this activity only when they have not been set
			// yet.
			if (!ScreenMetrics.inited) {
				ScreenMetrics.setMetrics(this);
			}
			
			// Requests a square decode half the screen width wide, e.g. a 720 px wide screen asks
			// for 360×360.
			float imgDimen = ScreenMetrics.getScreenWidthPX() / 2;
			AzkHelper.showLog("imgDimen: " + imgDimen);
			imageTask.setPointF(new PointF(imgDimen, imgDimen));

			imageTask.execute(imageUrl);
		} else {
			image.setVisibility(View.GONE);
		}
	}
	private void setCouponInfo() {
		TextView couponTextView = (TextView) findViewById(R.id.coupon_text);
		TextView endateTextView = (TextView) findViewById(R.id.date);
		String couponText = hashMap.get("text");
		String endDate = hashMap.get("end_date");

		couponTextView.setText(couponText);

		// Boolean.valueOf is false for null or any string other than "true" in any case, so a
		// missing flag counts as not expired.
		boolean expired = Boolean.valueOf(hashMap.get("expired"));
		if (!expired) {
			try{
				SimpleDateFormat dateTimeformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd");
				
				ScrollingTextView dateTime = (ScrollingTextView)findViewById(R.id.limit_date);
				LinearLayout dateCt = (LinearLayout)findViewById(R.id.date_ct);
				// With an end date, start_date must also parse; otherwise the catch logs the error
				// and the date row is not made visible.
				if(!TextUtils.isEmpty(endDate)){
					Date dEndDate = dateTimeformat.parse(hashMap.get("end_date"));
					
					Date startDate =  dateTimeformat.parse(hashMap.get("start_date"));
					
					dateCt.setVisibility(View.VISIBLE);
					String validDate = dateformat.format(startDate) + "至" + dateformat.format(dEndDate);
					dateTime.setText("有效期 " + validDate);
					
				}else if(hashMap.get("start_date") != null) {
					Date dDate = dateTimeformat.parse(hashMap.get("start_date"));
					dateTime.setText("有效期 " + dateformat.format(dDate) + "起，售完即止");
					dateCt.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
				AzkHelper.showErrorLog(e);
			}

		}

		// Runs whether or not the coupon has expired. leftDate's text is gray when it contains 已过期
		// and red otherwise. A missing end date or a parse failure hides the view.
		try {
			if(!TextUtils.isEmpty(endDate)){
				AzkHelper.showLog("endDate: "+endDate);
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date dEndDate = dateFormat.parse(endDate);
				String dateString = DatetimeHelper.leftDate(dEndDate);

				endateTextView.setText(dateString);
				

				int gray = getResources().getColor(R.color.gray);
				int red = getResources().getColor(R.color.red);

				if (dateString.contains("已过期")) {
					endateTextView.setTextColor(gray);
				} else {
					endateTextView.setTextColor(red);
				}
			}else {
			    endateTextView.setVisibility(View.GONE);
			}

		} catch (Exception e) {
			endateTextView.setVisibility(View.GONE);
			AzkHelper.showErrorLog("dateFormat.parse: "+e.getMessage());
		}
		
		String branchNumber = hashMap.get("branch_number");
		TextView brand_branches = (TextView) findViewById(R.id.brand_branches);
		// The label is set only when a branch count is present; otherwise the layout's own text
		// stays.
		if (!TextUtils.isEmpty(branchNumber)) {
			brand_branches.setText("参与活动的分店( "+branchNumber+"家 )");
		}
	}
	/**
	 * getString cannot throw here because isNull has already confirmed the key holds a value. The
	 * avatar is requested rounded, at the status_detail_avatar dimension on both axes.
	 */
	private void showAvatar() throws JSONException {
		if (!businessObject.isNull("avatar")) {
			String avatarUrl = businessObject.getString("avatar");
			AzkHelper.time(avatarUrl);
			avatarTask = new ImageAsyncTask(getThis(), new ImageAsyncTask.Callback() {
				@Override
				public void handleResult(Bitmap bitmap) {
					AzkHelper.timeEnd(avatarUrl);
					if(bitmap != null) {
						ImageView avatarImageView = (ImageView)findViewById(R.id.avatar);
						avatarImageView.setImageBitmap(bitmap);
					}
				}
			});
			avatarTask.setRounded();
			float statusDetailAvatar = getResources().getDimension(R.dimen.status_detail_avatar);
			avatarTask.setPointF(new PointF(statusDetailAvatar, statusDetailAvatar));
			avatarTask.execute(avatarUrl);
		}		
	}

	private MessageDetail getThis() {
		return this;
	}
	

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Either image task may still be null here if its URL was missing and the load never
		// started.
		if(oDialog != null) {
			oDialog.dismiss();
		}
		
		BaseAsyncTask.cancelTask(avatarTask, imageTask);
	}
	
	/**
	 * Passes the business id and coupon id to ValidBranches; either may be null.
	 */
	public void goValidBranches(View v) {
		try{
			Intent intent = new Intent(this, ValidBranches.class);
			intent.putExtra("id", businessId);
			intent.putExtra("coupon_id", couponId);
			startActivity(intent);
		}catch(Exception e){
			AzkHelper.showErrorLog(e);
		}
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
	protected void onStart(){
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	@Override
	protected void onStop() {
	   super.onStop();
	   FlurryAgent.onEndSession(this);
	}
	
	public void shareWeibo(View v) {
		String statusId = hashMap.get("status_id");
		String onlineUrl = "http://www.shop.example/statuses/"+statusId;
		// The brand name runs straight into the coupon text, followed by the mention and a link
		// built from status_id.
		String ct = brandName + hashMap.get("text")+ " @优惠小站 传送门：" + onlineUrl;
		shareSina(ct);

	}
	private void shareSina(String content){
	    try {
			Oauth2AccessToken accessToken = AccessTokenKeeper.readAccessToken(getThis());
			// Without a valid session nothing is posted: the user is sent to SNSBind and must tap
			// share again after binding.
			if(accessToken.isSessionValid()) {
				
				oDialog.setMessage("正在分享到新浪微博...");
				oDialog.show();
				StatusesAPI api = new StatusesAPI(accessToken);
				// Each callback posts its UI work through runOnUiThread, so hiding the dialog and
				// showing the toast happen on the main thread whichever thread calls back.
				api.update(content, null, null, new RequestListener(){

					@Override
					public void onIOException(IOException e) {
						runOnUiThread(new Runnable() {	
							@Override
							public void run() {
								oDialog.hide();        		
								AzkHelper.showToast(getThis(), "分享失败了："+e.getMessage());
							}		
						});
						
					}

					@Override
					public void onError(WeiboException e) {
						runOnUiThread(new Runnable() {	
							@Override
							public void run() {
								oDialog.hide();        		
								AzkHelper.showToast(getThis(), "分享失败了："+e.getMessage());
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
				return;
			}

	    } catch (Exception e) {
	    	AzkHelper.showErrorLog(e);
	    }
	}
}
