/*
 * Tests sharing a message to Weibo from the list's context menu and from MessageDetail. With a
 * token kept by AccessTokenKeeper, both paths post a status, which appears in the StatusesAPI log
 * tag. Without a token, both open SNSBind. A status the API refuses ends in a failure toast that
 * carries the API's message. Each test signs in following business 1, so the list has messages.
 */
package com.dalrivik.brand.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.*;

import com.dalrivik.brand.Await;
import com.dalrivik.brand.utils.AccessTokenKeeper;
import com.weibo.sdk.android.Oauth2AccessToken;

import java.util.HashMap;

import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.shadows.*;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	@Before
	public void startServer() throws Exception {
		StubServer.start();
		StubServer.reset();
		Session.signIn("1");
	}

	private static void keepToken() {
		// Keeps a token with expires_in "3600", enough for the share to go ahead.
		AccessTokenKeeper.keepAccessToken(RuntimeEnvironment.getApplication(), new Oauth2AccessToken("token", "3600"));
	}

	/** Long-presses the list's first message and picks "分享到新浪微博" in its context menu. */
	private static Messages shareFirstRowFromList() throws Exception {
		Messages activity = Robolectric.buildActivity(Messages.class).setup().get();
		ListView list = activity.getListView();
		Await.until(() -> Session.adapter(activity).getCount() > 0);
		// Scrolling to the top and waiting for child 1 makes the first message row exist; child 0
		// is the header.
		list.setSelection(0);
		Await.until(() -> list.getChildCount() > 1);
		list.showContextMenuForChild(list.getChildAt(1));
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("分享到新浪微博", menu.getListView().getAdapter().getItem(0).toString());
		// Item 0 of the context menu is the Weibo share entry.
		shadowOf(menu).clickOnItem(0);
		return activity;
	}

	private static void awaitToast(String start) throws Exception {
		Await.until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(start));
	}

	@Test
	public void listAndDetailPostTheStatus() throws Exception {
		keepToken();
		shareFirstRowFromList();
		awaitToast("分享成功了");
		MessageDetailTest.openFirstRow().shareWeibo(null);
		// Waits for both statuses to be logged: the list's first, the detail's second.
		Await.until(() -> ShadowLog.getLogsForTag("StatusesAPI").size() == 2);
		// The two statuses share the brand and coupon text but differ in the mention and the link
		// each path adds.
		assertEquals("update: 悦享咖啡开业三周年全场七折 @品牌推送 传送门：http://www.brand-push.example/statuses/3500000000000029",
				ShadowLog.getLogsForTag("StatusesAPI").get(0).msg);
		assertEquals("update: 悦享咖啡开业三周年全场七折 @优惠小站 传送门：http://www.shop.example/statuses/3500000000000029",
				ShadowLog.getLogsForTag("StatusesAPI").get(1).msg);
		awaitToast("分享成功了");
	}

	@Test
	public void noTokenOpensBindingAndARefusedStatusToastsFailure() throws Exception {
		Messages list = shareFirstRowFromList();
		// With no token stored, sharing from the list opens SNSBind instead of posting.
		assertEquals(SNSBind.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		HashMap<String, String> coupon = new HashMap<String, String>();
		coupon.put("text", new String(new char[150]).replace('\0', '折')); // over Weibo's 140
		coupon.put("business", "{\"brand_name\":\"b\"}");
		MessageDetail detail = MessageDetailTest.open(coupon);
		detail.shareWeibo(null);
		assertEquals(SNSBind.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());

		keepToken();
		// With a token, the too-long status is sent and refused, and the toast carries the API's
		// message.
		detail.shareWeibo(null);
		awaitToast("分享失败了：text too long");
	}
}
