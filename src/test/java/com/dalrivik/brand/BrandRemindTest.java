/*
 * Checks under Robolectric that the launcher intent of the BrandApp application resolves to
 * BrandRemind. It also checks what the first start does: it shows the city label, checks the pause
 * toggle and starts CheckNewEventService, and once sign-in against StubServer has finished it
 * opens ChooseCity. StubServer is started and reset before each test, so no user or follow from an
 * earlier test remains.
 */
package com.dalrivik.brand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ToggleButton;

import com.dalrivik.brand.activity.ChooseCity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class BrandRemindTest {

	@Before
	public void startServer() throws Exception {
		StubServer.start();
		StubServer.reset();
	}

	@Test
	public void launcherStartsBrandRemindWithItsMainScreen() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Other tests cast the Robolectric application to BrandApp, so the manifest must make it
		// that class.
		assertTrue(app instanceof BrandApp);
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(BrandRemind.class.getName(), launch.getComponent().getClassName());

		// setup() runs create, start and resume, so everything the first start does at once has
		// already happened or been queued by the next line.
		final BrandRemind activity = Robolectric.buildActivity(BrandRemind.class, launch).setup().get();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.cur_city).getVisibility());
		assertTrue(((ToggleButton) activity.findViewById(R.id.pauseToggle)).isChecked());
		// getNextStartedService removes the oldest queued service start, which here must be the
		// check service.
		assertEquals("com.dalrivik.brand.service.CheckNewEventService",
				shadowOf(activity).getNextStartedService().getComponent().getClassName());
		// the first start signs in, then opens the city choice over the main screen
		Await.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
		// The wait above only peeks, so the ChooseCity intent is still queued and
		// getNextStartedActivity returns it here.
		assertEquals(ChooseCity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
