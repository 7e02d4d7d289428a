/*
 * Shows whether a Sina Weibo account is bound and starts authorisation when it is not. On every
 * onResume a progress dialog appears, and 200 ms later, on the UI thread, the stored token is read
 * through AccessTokenKeeper to show either the bound label or the bind button. The button's
 * listener uses single sign-on through SsoHandler when the Weibo client can handle its URI scheme,
 * and the SDK's own authorize dialog otherwise. Both paths report to AuthDialogListener, which
 * stores a valid token. The SSO path returns through onActivityResult, which passes the result on
 * to the same SsoHandler.
 */
package com.dalrivik.brand.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrivik.brand.R;
import com.dalrivik.brand.utils.AccessTokenKeeper;
import com.dalrivik.brand.utils.AzkHelper;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.sso.SsoHandler;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SNSBind extends Activity{
	private Weibo mWeibo;
	private static final String CONSUMER_KEY = "YOUR_WEIBO_APP_KEY";
	private static final String REDIRECT_URL = "http://www.discountbrand.example";
	SsoHandler mSsoHandler;
	private Button goBindButton;
	private TextView sinBindedTextView;
	
	/**
	 * Receives the authorisation result from either path. onComplete builds a token from the
	 * returned access_token and expires_in values and stores it only when isSessionValid accepts
	 * it. The error, cancel and exception callbacks only show a toast.
	 */
	class AuthDialogListener implements WeiboAuthListener {

		@Override
		public void onComplete(Bundle values) {
			AzkHelper.showLog("AuthDialogListener onComplete");
			String token = values.getString("access_token");
			String expires_in = values.getString("expires_in");
			Oauth2AccessToken accessToken = new Oauth2AccessToken(token, expires_in);
			AzkHelper.showLog("accessToken.isSessionValid(): " + accessToken.isSessionValid());
			if (accessToken.isSessionValid()) {
				// The expiry time is formatted only for the log line.
				String date = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss")
				.format(new Date(accessToken.getExpiresTime()));
				AzkHelper.showLog("认证成功: \r\n"
						+ "expires_in: " + expires_in + "\r\n有效期："
						+ date);
				AccessTokenKeeper.keepAccessToken(getThis(), accessToken);
				Toast.makeText(getThis(), "认证成功", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onError(WeiboDialogError e) {
			Toast.makeText(getApplicationContext(),
					"Auth error : " + e.getMessage(), Toast.LENGTH_LONG).show();
		}

		@Override
		public void onCancel() {
			Toast.makeText(getApplicationContext(), "Auth cancel",
					Toast.LENGTH_LONG).show();
		}

		@Override
		public void onWeiboException(WeiboException e) {
			Toast.makeText(getApplicationContext(),
					"Auth exception : " + e.getMessage(), Toast.LENGTH_LONG)
					.show();
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bind);
		goBindButton = (Button) findViewById(R.id.sina_bind_btn);
		sinBindedTextView = (TextView) findViewById(R.id.sina_binded);
		// The dialog is created once here and shown on every onResume.
		oDialog = new ProgressDialog(this);
		oDialog.setMessage("读取微博绑定状态...");
		// One SDK instance, for this app key and redirect, serves both authorisation paths.
		mWeibo = Weibo.getInstance(CONSUMER_KEY, REDIRECT_URL);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (oDialog != null) {
			oDialog.dismiss();
		}
	}

	public void goBack(View v) {
		finish();
	}

	private SNSBind getThis() {
		return this;
	}
	
	private ProgressDialog oDialog;
	/**
	 * Created as a field while the activity is built on the UI thread, so the handler uses that
	 * thread's looper. The delayed runnable therefore runs on the UI thread and can change views.
	 */
	private Handler handler = new Handler();

	@Override
	protected void onResume() {
		super.onResume();
		oDialog.show();
		handler.postDelayed(new Runnable(){
			@Override
			public void run() {
				Oauth2AccessToken accessToken = AccessTokenKeeper
						.readAccessToken(getThis());
				// With no valid stored token, the bind button is shown and given the listener.
				// Otherwise the bound label is shown and the listener is removed, so the hidden
				// button cannot start authorisation.
				if (accessToken.isSessionValid() == false) {
					// 未登录
					goBindButton.setText("未绑定");
					sinBindedTextView.setVisibility(View.GONE);
					goBindButton.setVisibility(View.VISIBLE);
					goBindButton.setOnClickListener(bind());
				} else {
					// 已登录
					sinBindedTextView.setText("已绑定");
					sinBindedTextView.setVisibility(View.VISIBLE);
					goBindButton.setVisibility(View.GONE);
					goBindButton.setOnClickListener(null);
				}
				// hide rather than dismiss keeps the dialog for the next onResume; onDestroy
				// finally dismisses it.
				oDialog.hide();
			}
		}, 200);	
	}
	
	private View.OnClickListener bind(){
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The SSO handler is kept in a field so onActivityResult can pass it the result.
				// The web path leaves mSsoHandler unchanged.
				if (isSinaInstalled()) {
					mSsoHandler = new SsoHandler(getThis(), mWeibo);
					mSsoHandler.authorize(new AuthDialogListener());
				} else {
					mWeibo.authorize(getThis(), new AuthDialogListener());
				}
			}
		};
	}	

	/**
	 * 当SSO授权Activity退出时，该函数被调用。
	 * 
	 * @see {@link Activity#onActivityResult}
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// SSO 授权回调
		// 重要：发起 SSO 登陆的 Activity 必须重写 onActivityResult
		if (mSsoHandler != null) {
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	/**
	 * 检测 新浪微博客户端 是否已经安装
	 */
	private boolean isSinaInstalled() {
		// Builds a VIEW intent for the client's custom scheme; if any activity can resolve it, the
		// client counts as installed.
		Intent test = new Intent();
		test.setAction(Intent.ACTION_VIEW);
		test.addCategory(Intent.CATEGORY_DEFAULT);
		test.setData(Uri.parse("sinaweibo://splash"));
		return AzkHelper.isIntentAvailable(this, test);
	}	
}
