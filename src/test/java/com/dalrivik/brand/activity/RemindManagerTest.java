/*
 * Tests RemindManager, which lists the server's businesses with a follow toggle each, followed by
 * a bare View and a footer text, inside a ScrollView. Following through a toggle shows a progress
 * dialog and then a tips dialog, while unfollowing shows a toast. With the client's credentials
 * cleared, both fail with the status code and the toggle returns to its former state. call reads
 * the server side directly to confirm that events and messages appear and vanish with the follow.
 */
package com.dalrivik.brand.activity;

import static com.dalrivik.brand.activity.Session.text;
import static com.dalrivik.brand.SignInTest.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dalrivik.brand.Await;
import com.dalrivik.brand.BrandApp;
import com.dalrivik.brand.R;
import com.dalrivik.brand.SignInTest;
import com.dalrivik.brand.model.Api;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RemindManagerTest {

	@Before
	public void startServer() throws Exception {
		StubServer.start();
		StubServer.reset();
	}

	/**
	 * The list gets children even after a failed load, because the footer is still added.
	 */
	private static LinearLayout loaded(RemindManager remind) throws Exception {
		final LinearLayout list = (LinearLayout) remind.findViewById(R.id.brand_list);
		Await.until(() -> list.getChildCount() > 0);
		return list;
	}

	private static String toastOfClick(ToggleButton toggle) throws Exception {
		// Resetting first makes the latest toast the one caused by this click.
		ShadowToast.reset();
		toggle.performClick();
		Await.until(() -> ShadowToast.getLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void listsTheServersBusinessesThenTheFooter() throws Exception {
		SignInTest.firstStart();
		// Follows business 2 before the activity opens, so that business's toggle starts checked.
		call(Api.FOLLOW, "business_id", "2");
		RemindManager remind = Robolectric.buildActivity(RemindManager.class).setup().get();
		LinearLayout list = loaded(remind);
		// Children 0 and 2 are business rows, child 7 is a plain View and child 8 is the footer
		// text.
		assertEquals(9, list.getChildCount());
		View first = list.getChildAt(0);
		final ImageView avatar = (ImageView) first.findViewById(R.id.business_avatar);
		// The avatar's tag holds the address the image is loaded from.
		assertEquals("http://img.brandpush.example/avatars/1_thumb.png", avatar.getTag());
		assertEquals("悦享咖啡", text(first, R.id.brand_name));
		assertEquals("1,234,567 订阅", text(first, R.id.members_count));
		assertFalse(((ToggleButton) first.findViewById(R.id.toggleButton)).isChecked());
		assertTrue(((ToggleButton) list.getChildAt(2).findViewById(R.id.toggleButton)).isChecked());
		assertEquals(View.class, list.getChildAt(7).getClass());
		assertEquals("更多品牌，陆续推出", ((TextView) list.getChildAt(8)).getText().toString());
		Await.until(() -> avatar.getDrawable() != null);

		final ScrollView scroll = (ScrollView) remind.findViewById(R.id.remind_scrollview);
		// Tapping the action bar title must bring the scroll position from 30 back to 0.
		scroll.scrollTo(0, 30);
		assertEquals(30, scroll.getScrollY());
		remind.findViewById(R.id.actionbar_title).performClick();
		Await.until(() -> scroll.getScrollY() == 0);
	}

	@Test
	public void aFailedLoadShowsOnlyTheFooterAndTheStatus() throws Exception {
		// Without sign-in the load fails with 401, leaving only the footer.
		LinearLayout list = loaded(Robolectric.buildActivity(RemindManager.class).setup().get());
		assertEquals(1, list.getChildCount());
		assertEquals("读取数据失败了，错误代码：401", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void togglesFollowAndUnfollowAndARefusedCallTurnsBack() throws Exception {
		SignInTest.firstStart();
		LinearLayout list = loaded(Robolectric.buildActivity(RemindManager.class).setup().get());
		ToggleButton first = (ToggleButton) list.getChildAt(0).findViewById(R.id.toggleButton);
		ToggleButton second = (ToggleButton) list.getChildAt(2).findViewById(R.id.toggleButton);
		first.performClick();
		// The progress dialog of the follow request gives way to the tips dialog once the server
		// has answered.
		Await.until(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog tips = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(tips).getMessage().toString().startsWith("您已订阅悦享咖啡的"));
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// Reads the pending event for this user through the push address with user_id; after the
		// follow it is coupon 29, and the messages list has 8 entries.
		String events = Api.PUSH + "?user_id=" + prefs.getString("userId", "");
		assertEquals(29, new JSONObject(call(events).body).getInt("id"));
		assertEquals(8, new JSONObject(call(Api.MESSAGES).body).getJSONArray("elements").length());

		BrandApp app = (BrandApp) RuntimeEnvironment.getApplication();
		// Clearing the client's credentials makes each toggle call fail with 401.
		app.clearBrandAuth();
		assertEquals("操作失败了:401", toastOfClick(first));
		// The refused unfollow leaves the first toggle checked, and the refused follow leaves the
		// second unchecked.
		assertTrue(first.isChecked());
		assertEquals("操作失败了:401", toastOfClick(second));
		assertFalse(second.isChecked());

		// Restores the credentials from the stored username and p_token.
		app.setBrandAuth(prefs.getString("username", ""), prefs.getString("p_token", ""));
		assertEquals("已取消提醒", toastOfClick(first));
		assertFalse(first.isChecked());
		// After the unfollow the server has no event for the user and no messages.
		assertEquals("{}", call(events).body);
		assertEquals(0, new JSONObject(call(Api.MESSAGES).body).getJSONArray("elements").length());
	}
}
