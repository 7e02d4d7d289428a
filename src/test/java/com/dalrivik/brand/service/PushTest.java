/*
 * Robolectric tests of PushService, the alarm that restarts it, the pause toggle that switches it,
 * and CheckNewEventService's polling thread, against the stub server's user event. signInFollowing
 * signs in by starting BrandRemind, then follows a business over the app's HttpClient. Push runs
 * are waited out until the service stops itself, and the event notification's text, or its
 * absence, is what each test checks. The azk_brand_event_id preference and the switch named by
 * R.string.push_key drive whether a push notifies.
 */
package com.dalrivik.brand.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Context;
import android.os.Looper;
import android.widget.ToggleButton;

import com.dalrivik.brand.*;
import com.dalrivik.brand.model.Api;
import com.dalrivik.brand.utils.AzkHelper;

import java.time.Duration;
import java.util.Set;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;

import stubserver.StubServer;

/** PushService, its alarm and switch, and CheckNewEventService against the server's user event. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private BrandApp app;
	private NotificationManager notifications;
	private String pushKey;
	private final Set<Thread> earlier = Thread.getAllStackTraces().keySet();

	@Before
	public void startServer() {
		StubServer.start();
		StubServer.reset();
		app = (BrandApp) RuntimeEnvironment.getApplication();
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		pushKey = app.getString(R.string.push_key);
	}

	/** Signs in through BrandRemind; the user's event is the newest coupon of the businesses followed. */
	private void signInFollowing(String businessId) throws Exception {
		Robolectric.buildActivity(BrandRemind.class).setup();
		// A started activity, the city choice, marks that BrandRemind has finished signing in; the
		// services it started are then cleared.
		Await.until(() -> shadowOf(app).peekNextStartedActivity() != null); // signed in: the city choice
		shadowOf(app).clearStartedServices();
		follow(businessId);
	}

	private void follow(String businessId) throws Exception {
		HttpPost post = new HttpPost(Api.FOLLOW);
		post.setEntity(new StringEntity("business_id=" + businessId));
		// Reading the entity in full completes the request before the next step.
		EntityUtils.toString(app.getHttpClient().execute(post).getEntity());
	}

	private String event() {
		Notification event = shadowOf(notifications).getNotification(R.id.brand_notification_event);
		// Returns null when no event notification is posted.
		return event == null ? null : shadowOf(event).getContentText().toString();
	}

	private void push() throws Exception {
		PushService service = Robolectric.buildService(PushService.class).create().startCommand(0, 1).get();
		Await.until(() -> shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void pushNotifiesTheNewEventAndItsAlarmStartsItAgain() throws Exception {
		signInFollowing("3");
		push();
		assertEquals("杂志订阅八折", event());
		Notification notification = shadowOf(notifications).getNotification(R.id.brand_notification_event);
		assertEquals("品牌打折提醒", shadowOf(notification).getContentTitle());
		assertEquals(BrandRemind.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Firing the next scheduled alarm and idling the main looper delivers its PendingIntent,
		// which must start PushService again.
		shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(PushService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void pushStaysQuietForASeenEventAndFetchesNothingWhenOff() throws Exception {
		signInFollowing("3");
		push();
		// The notification is cancelled and a second push runs; the event already notified must
		// not be notified again.
		notifications.cancelAll();
		push();
		assertNull(event());

		// With the seen id emptied and the switch off, the push posts nothing and leaves the id
		// empty, so no event was fetched.
		AzkHelper.setStringPref(app, "azk_brand_event_id", "");
		AzkHelper.setBooleanPref(app, pushKey, false);
		push();
		assertNull(event());
		assertEquals("", AzkHelper.getStringPref(app, "azk_brand_event_id"));
	}

	@Test
	public void pauseToggleSwitchesPushSettingAndService() {
		ToggleButton toggle = Robolectric.buildActivity(BrandRemind.class).setup().get().findViewById(R.id.pauseToggle);
		shadowOf(app).clearStartedServices();
		// Turning the toggle off writes false and stops PushService; turning it on writes true and
		// starts it again.
		toggle.performClick();
		assertFalse(AzkHelper.getBooleanPref(app, pushKey, true));
		assertEquals(PushService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		toggle.performClick();
		assertTrue(AzkHelper.getBooleanPref(app, pushKey, false));
		assertEquals(PushService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	/** A polling thread of CheckNewEventService started since the test's start. */
	private Thread poller() {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Matched by enclosing class, so any thread of a nested or anonymous class of
			// CheckNewEventService qualifies.
			if (thread.getClass().getEnclosingClass() == CheckNewEventService.class && !earlier.contains(thread)) {
				return thread;
			}
		}
		return null;
	}

	@Test
	public void checkPollsTwoMinutesAfterCreationThenAfterEachPauseUntilDestroyed() throws Exception {
		signInFollowing("3");
		ServiceController<CheckNewEventService> service = Robolectric.buildService(CheckNewEventService.class).create();
		// At 119 seconds there is no poller yet; one more second reaches two minutes and the first
		// poll posts the event.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(119));
		assertNull(poller());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Await.until(() -> "杂志订阅八折".equals(event()));

		follow("4"); // a newer event
		Thread poller = poller();
		poller.interrupt(); // ends its 30-minute pause now
		Await.until(() -> "月饼礼盒预订立减三十".equals(event()));
		service.destroy();
		// A second interrupt after destroy ends the pause again, and the thread must then stop
		// within five seconds instead of polling on.
		poller.interrupt();
		poller.join(5000);
		assertFalse(poller.isAlive());
	}
}
