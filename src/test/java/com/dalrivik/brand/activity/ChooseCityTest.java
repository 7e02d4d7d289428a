/*
 * Tests ChooseCity: a tapped city is posted to StubServer, stored under Api.PREF_CITY and shown on
 * BrandRemind's cur_city label. The intent's "from" extra separates two paths. With no extra
 * (first start), the saved city leads on to RemindManager in setup mode. With the extra set
 * (settings), the screen finishes and opens nothing. A failed post leaves the stored city empty
 * and shows a retry dialog whose positive button posts again.
 */
package com.dalrivik.brand.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.dalrivik.brand.Await;
import com.dalrivik.brand.BrandRemind;
import com.dalrivik.brand.R;
import com.dalrivik.brand.SignInTest;
import com.dalrivik.brand.model.Api;
import com.dalrivik.brand.utils.AzkHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ChooseCityTest {

	@Before
	public void startServer() throws Exception {
		StubServer.start();
		StubServer.reset();
	}

	private static String city() {
		// An empty result means no city has been saved, which the failed-post test expects.
		return AzkHelper.getStringPref(RuntimeEnvironment.getApplication(), Api.PREF_CITY);
	}

	private static String shown(BrandRemind main) {
		return ((TextView) main.findViewById(R.id.cur_city)).getText().toString();
	}

	@Test
	public void firstStartPostsTheTappedCityAndOpensRemindManager() throws Exception {
		// firstStart signs the client in, which the city post needs; its queued intent is the
		// ChooseCity start read next.
		BrandRemind main = SignInTest.firstStart();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertNull(intent.getStringExtra("from"));
		// Built from the very intent BrandRemind queued, so ChooseCity sees the same extras as in
		// the app.
		final ChooseCity choose = Robolectric.buildActivity(ChooseCity.class, intent).setup().get();
		choose.findViewById(R.id.beijing).performClick();
		// The post has finished once ChooseCity queues its next activity.
		Await.until(() -> shadowOf(choose).peekNextStartedActivity() != null);
		assertEquals("北京", city());
		// The earlier BrandRemind's label already shows the new city, without that activity being
		// restarted.
		assertEquals("北京", shown(main));
		assertTrue(choose.isFinishing());

		RemindManager remind = Robolectric.buildActivity(RemindManager.class,
				shadowOf(choose).getNextStartedActivity()).setup().get();
		// Reached from the first start, RemindManager shows the complete action, hides goBack and
		// uses its setup title.
		assertEquals(View.VISIBLE, remind.findViewById(R.id.complete_action).getVisibility());
		assertEquals(View.GONE, remind.findViewById(R.id.goBack).getVisibility());
		assertEquals("开始设置打折提醒", ((TextView) remind.findViewById(R.id.actionbar_title)).getText().toString());
	}

	@Test
	public void aFailedCityPostOffersARetryThatPostsAgain() throws Exception {
		// Nothing has signed in, so the post of the tapped city fails.
		final ChooseCity choose = Robolectric.buildActivity(ChooseCity.class).setup().get();
		choose.findViewById(R.id.guangzhou).performClick();
		// While the post runs, the latest dialog is a ProgressDialog; the wait ends when the retry
		// AlertDialog takes its place.
		Await.until(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(retry).getMessage().toString().startsWith("更新城市失败了"));
		assertEquals("", city());
		assertNull(shadowOf(choose).peekNextStartedActivity());

		// Signs in now (the ChooseCity start that firstStart queued is discarded), so the retry
		// succeeds.
		shadowOf(SignInTest.firstStart()).getNextStartedActivity();
		retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Await.until(() -> shadowOf(choose).peekNextStartedActivity() != null);
		assertEquals("广州", city());
	}

	@Test
	public void settingsMarkTheStoredCityAndChangeIt() throws Exception {
		final BrandRemind main = SignInTest.firstStart();
		// Discards the ChooseCity start from the first start, so the next read returns the intent
		// from goChooseCity.
		shadowOf(main).getNextStartedActivity();
		// A stored city lets ChooseCity mark that row.
		AzkHelper.setStringPref(main, Api.PREF_CITY, "北京");
		main.goChooseCity(null);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertNotNull(intent.getStringExtra("from"));
		ChooseCity choose = Robolectric.buildActivity(ChooseCity.class, intent).setup().get();
		// getCompoundDrawables()[2] is the right-hand drawable, set only on the row of the stored
		// city.
		assertNotNull(((TextView) choose.findViewById(R.id.beijing)).getCompoundDrawables()[2]);
		assertNull(((TextView) choose.findViewById(R.id.shanghai)).getCompoundDrawables()[2]);

		choose.findViewById(R.id.guangzhou).performClick();
		// On the settings path the tap finishes ChooseCity at once; the post and the label update
		// complete later, hence the wait.
		assertTrue(choose.isFinishing());
		Await.until(() -> "广州".equals(shown(main)));
		assertEquals("广州", city());
		assertNull(shadowOf(choose).peekNextStartedActivity());
	}
}
