package com.dalrivik.brand;

import static com.dalrivik.brand.SignInTest.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.dalrivik.brand.SignInTest.Reply;
import com.dalrivik.brand.model.Api;

import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class BrandAppTest {

	@Before
	public void startServer() throws Exception {
		StubServer.start();
		StubServer.reset();
	}

	private static void assertReply(Reply r, boolean success, int status, boolean error) {
		assertEquals(success, r.body != null);
		assertEquals(status, r.status);
		assertEquals(error, r.error != null);
	}

	@Test
	public void doGetAndDoPostTellSuccessStatusAbove300AndNoServer() throws Exception {
		assertReply(call("http://img.brandpush.example/avatars/1.png"), true, 0, false);
		assertReply(call(Api.BUSINESSES), false, 401, false);
		assertReply(call("http://127.0.0.1:1/x.json"), false, 0, true);

		assertReply(call(Api.SIGNIN, "device_id", "d1"), true, 0, false);
		assertReply(call(Api.SIGNIN, "device", "d1"), false, 400, false);
		assertReply(call("http://127.0.0.1:1/x.json", "device_id", "d1"), false, 0, true);
	}

	@Test
	public void signedInRequestsCarryTheCredentialsOnlyToTheApiHosts() throws Exception {
		com.dalrivik.brand.activity.Session.signIn();
		assertReply(call(Api.BUSINESSES), true, 0, false);
		assertReply(call("http://www.shop.example/2/brand_push_app/businesses.json"), false, 401, false);
	}

	static class Task extends AsyncTask<Void, Void, Void> {
		final CountDownLatch started = new CountDownLatch(1), release = new CountDownLatch(1);

		protected Void doInBackground(Void... v) {
			started.countDown();
			try {
				release.await();
			} catch (InterruptedException e) {
				// cancel(true) interrupts
			}
			return null;
		}
	}

	@Test
	public void cancelTaskCancelsOnlyARunningTask() throws Exception {
		Task pending = new Task(), running = new Task(), finished = new Task();
		finished.release.countDown();
		finished.execute().get();
		shadowOf(Looper.getMainLooper()).idle();
		running.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		running.started.await();

		BaseAsyncTask.cancelTask(pending, null, finished);
		BaseAsyncTask.cancelTask((AsyncTask<?, ?, ?>) null);
		assertEquals(AsyncTask.Status.PENDING, pending.getStatus());
		assertEquals(AsyncTask.Status.FINISHED, finished.getStatus());
		assertFalse(pending.isCancelled() || finished.isCancelled());
		BaseAsyncTask.cancelTask(running);
		assertTrue(running.isCancelled());
	}
}
