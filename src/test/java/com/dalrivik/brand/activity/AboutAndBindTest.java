package com.dalrivik.brand.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.*;

import com.dalrivik.brand.R;
import com.dalrivik.brand.service.DownloadService;
import com.dalrivik.brand.utils.AccessTokenKeeper;

import java.time.Duration;
import java.util.Map;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** About and SNSBind (the Weibo binding). */
@RunWith(RobolectricTestRunner.class)
public class AboutAndBindTest {

	@Before
	public void startServer() {
		StubServer.start();
		StubServer.reset();
	}

	@Test
	public void aboutShowsVersionAndReflectedIconAndStartsDownloadsAndFeedback() {
		About about = Robolectric.buildActivity(About.class).setup().get();
		assertEquals("版本1.0", ((TextView) about.findViewById(R.id.version)).getText().toString());
		Bitmap shown = ((BitmapDrawable) ((ImageView) about.findViewById(R.id.refbmp)).getDrawable()).getBitmap();
		assertTrue(shown.getHeight() > shown.getWidth()); // the square icon over its reflection
		about.goFeedBack(null);
		assertEquals("意见反馈暂不可用", ShadowToast.getTextOfLatestToast());

		// Each call queues one DownloadService start. The loop reads the starts back in call order
		// and compares appName, apkUrl and packageName, joined by single spaces, with each
		// expected line.
		about.goDalrivik(null);
		about.goOil(null);
		about.goDq(null);
		for (String app : new String[] { "优惠小站 http://www.shop.example/main.apk com.dalrivik.aizheked",
				"打折加油 http://www.shop.example/Oil.apk com.dalrivik.oil",
				"小丽爱优惠 http://www.shop.example/dq.apk com.example.coupon" }) {
			Intent started = shadowOf(about).getNextStartedService();
			assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
			// The extra is read as a Serializable and cast to Map; any other type makes the test
			// fail with a ClassCastException.
			Map<?, ?> extra = (Map<?, ?>) started.getSerializableExtra("extraInfo");
			assertEquals(app, extra.get("appName") + " " + extra.get("apkUrl") + " " + extra.get("packageName"));
		}
	}

	/** onResume checks the stored token 200 ms later. */
	private static void checked() {
		// Runs the main-looper tasks due within the next 200 ms, so the delayed token check has
		// set the button and the bound label before anything is asserted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	@Test
	public void bindAuthorizesOnTheWebStoresTheTokenAndShowsItBound() {
		ActivityController<SNSBind> controller = Robolectric.buildActivity(SNSBind.class).setup();
		SNSBind bind = controller.get();
		// With no token stored, the check leaves the bind button visible with its unbound text and
		// the bound label gone.
		checked();
		Button button = bind.findViewById(R.id.sina_bind_btn);
		assertEquals("未绑定", button.getText().toString());
		assertEquals(View.VISIBLE, button.getVisibility());
		assertEquals(View.GONE, bind.findViewById(R.id.sina_binded).getVisibility());

		button.performClick(); // no app handles sinaweibo://: the web authorization
		assertEquals("认证成功", ShadowToast.getTextOfLatestToast());
		// The web flow must have left a session-valid token in AccessTokenKeeper.
		assertTrue(AccessTokenKeeper.readAccessToken(bind).isSessionValid());
		// Pausing and resuming runs onResume again, which schedules a new check; checked() then
		// lets it swap the button for the bound label.
		controller.pause().resume();
		checked();
		assertEquals(View.VISIBLE, bind.findViewById(R.id.sina_binded).getVisibility());
		assertEquals(View.GONE, button.getVisibility());
	}

	@Test
	public void bindThroughTheClientStoresOnlyAValidToken() {
		// This is the intent SNSBind resolves to detect the Weibo client; registering a
		// ResolveInfo for it below makes the client appear installed.
		Intent client = new Intent(Intent.ACTION_VIEW, Uri.parse("sinaweibo://splash")).addCategory(Intent.CATEGORY_DEFAULT);
		SNSBind bind = Robolectric.buildActivity(SNSBind.class).setup().get();
		// Registered after setup but before the click, because the click is when the detection
		// must find it.
		shadowOf(bind.getPackageManager()).addResolveInfoForIntent(client, new ResolveInfo());
		checked();
		Button button = bind.findViewById(R.id.sina_bind_btn);
		button.performClick();
		Intent sso = shadowOf(bind).getNextStartedActivity();
		assertEquals("sinaweibo", sso.getScheme());
		// A result with expires_in "0" is not kept: the stored token reads back empty and no toast
		// appears.
		shadowOf(bind).receiveResult(sso, Activity.RESULT_OK,
				new Intent().putExtra("access_token", "expired").putExtra("expires_in", "0"));
		assertEquals("", AccessTokenKeeper.readAccessToken(bind).getToken());
		assertNull(ShadowToast.getTextOfLatestToast());

		// A second click starts SSO again; with expires_in "3600" the token is valid, so it is
		// stored and the success toast is shown.
		button.performClick();
		shadowOf(bind).receiveResult(shadowOf(bind).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("access_token", "valid").putExtra("expires_in", "3600"));
		assertEquals("valid", AccessTokenKeeper.readAccessToken(bind).getToken());
		assertEquals("认证成功", ShadowToast.getTextOfLatestToast());
	}
}
