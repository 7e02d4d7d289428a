/*
 * Tests the Messages list. The first page comes from StubServer, is shown through MessageAdapter
 * between a header and a footer, and is stored in the coupon table so the next start can show it
 * before its own request returns. The tests cover the empty and 401 texts and the retry of a
 * failed page. They also cover tap-to-refresh and pull-to-refresh from the header, load-more
 * paging, and how a refresh and a load-more cancel each other. PausedExecutorService holds
 * AsyncTask work, so a test can inspect the screen before the network results arrive.
 */
package com.dalrivik.brand.activity;

import static com.dalrivik.brand.activity.Session.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import com.dalrivik.brand.Await;
import com.dalrivik.brand.R;
import com.dalrivik.brand.db.DatabaseHelper;
import com.dalrivik.brand.db.DbMetaData;

import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.*;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

	@Before
	public void startServer() throws Exception {
		StubServer.start();
		StubServer.reset();
	}

	private static int cachedRows() {
		// Opens the database by DbMetaData.DB_NAME and counts the cached coupon rows, closing the
		// cursor before returning.
		Cursor c = DatabaseHelper.getCoupon(new DatabaseHelper(RuntimeEnvironment.getApplication(), DbMetaData.DB_NAME)
				.getReadableDatabase());
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void firstPageShowsAndIsCachedForTheNextStart() throws Exception {
		signIn("1");
		Messages first = Robolectric.buildActivity(Messages.class).setup().get();
		// Business 1 has eight messages; both the adapter and the cache must reach 8, since the
		// cache write may end after the list is shown.
		Await.until(() -> adapter(first).getCount() == 8 && cachedRows() == 8);
		// Adapter position 0, not list position 0: the header is not counted here.
		View row = adapter(first).getView(0, null, first.getListView());
		assertEquals("悦享咖啡", text(row, R.id.brand_name));
		assertEquals("开业三周年全场七折", text(row, R.id.status_text));
		assertTrue(text(row, R.id.created_at).matches("还有\\d+年"));
		ImageView avatar = (ImageView) row.findViewById(R.id.business_avatar);
		Await.until(() -> avatar.getDrawable() != null);

		// the next start shows the cached page while the request is held back, then the new one
		follow(true, "2");
		// Overriding the AsyncTask executor queues the next activity's request instead of running
		// it, so the cached page can be checked first.
		PausedExecutorService network = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(network);
		Messages next = Robolectric.buildActivity(Messages.class).setup().get();
		// The cached page is shown at once: 8 rows with coupon 29 first.
		assertEquals(8, adapter(next).getCount());
		assertEquals("29", firstId(next));
		network.runAll();
		// Once run, the request returns the messages of both followed businesses, 8 + 8 = 16, with
		// a newer coupon first.
		Await.until(() -> adapter(next).getCount() == 16);
		assertEquals("30", firstId(next));
	}

	@Test
	public void noFollowedCouponOrAFailedRequestShowsItsText() throws Exception {
		signIn();
		Messages empty = Robolectric.buildActivity(Messages.class).setup().get();
		// empty_text can only be found once the empty view is in place, so finding it marks the
		// load as done.
		Await.until(() -> empty.findViewById(R.id.empty_text) != null);
		assertEquals("自您订阅后尚未有新的品牌打折信息\n请耐心等待", text(empty, R.id.empty_text));

		StubServer.reset(); // the server no longer knows the user: 401
		Messages failed = Robolectric.buildActivity(Messages.class).setup().get();
		Await.until(() -> failed.findViewById(R.id.empty_text) != null);
		assertEquals("消息读取出错了", text(failed, R.id.empty_text));
		// The 401 also produces a toast with the code.
		assertEquals("服务器出错，错误代码：401", ShadowToast.getTextOfLatestToast());

		// a refused refresh from the header gives the header back, and the next tap asks again
		View header = failed.getListView().getAdapter().getView(0, null, failed.getListView());
		// tap starts at 2 because the failed load's toast is already counted; each refused refresh
		// adds one, so the count must reach 2 and then 3.
		for (int tap = 2; tap <= 3; tap++) {
			header.performClick();
			// The header switches to its refreshing text on the click itself, before any reply
			// arrives.
			assertEquals("正在刷新…", text(failed, R.id.pull_to_refresh_text));
			final int toasts = tap;
			Await.until(() -> ShadowToast.shownToastCount() == toasts);
			assertEquals("点击刷新", text(failed, R.id.pull_to_refresh_text));
		}
	}

	@Test
	public void aFailedLoadMoreAsksForTheSamePageAgain() throws Exception {
		// Four followed businesses give 30 messages: 25 on the first page and 5 on the next.
		signIn("1", "2", "3", "4");
		Messages activity = Robolectric.buildActivity(Messages.class).setup().get();
		Await.until(() -> adapter(activity).getCount() == 25);
		StubServer.reset(); // the server no longer knows the user: 401
		// This load-more fails with 401; after signing in again, the next load-more must fetch the
		// same page, bringing the count to 30 rather than skipping it.
		activity.loadMore(null);
		Await.until(() -> ShadowToast.showedToast("服务器出错，错误代码：401"));
		signIn("1", "2", "3", "4");
		activity.loadMore(null);
		Await.until(() -> adapter(activity).getCount() == 30);
	}

	@Test
	public void refreshAndLoadMoreCancelEachOther() throws Exception {
		signIn("1", "2", "3", "4");
		PausedExecutorService network = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(network);
		Messages activity = Robolectric.buildActivity(Messages.class).setup().get();
		// Runs the first-page request and delivers its result on the main looper, so the list
		// holds 25 before the overlap starts.
		network.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		// Queued but not run, so the refresh issued next overlaps it.
		activity.loadMore(null);
		activity.goRefresh(null); // the load-more is cancelled: page 1 is not added again
		network.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(25, adapter(activity).getCount());
		activity.getListView().getAdapter().getView(0, null, activity.getListView()).performClick(); // the header
		activity.loadMore(null); // the refresh is cancelled: page 2 is added, the header is given back
		network.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		// 25 + 5 = 30: only the load-more's page was added, and the header went back to its tap
		// text.
		assertEquals(30, adapter(activity).getCount());
		assertEquals("点击刷新", text(activity, R.id.pull_to_refresh_text));
	}

	@Test
	public void refreshReloadsTheFirstPageAndLoadMoreAppendsTheNext() throws Exception {
		signIn("1", "2", "3", "4");
		Messages activity = Robolectric.buildActivity(Messages.class).setup().get();
		ListView list = activity.getListView();
		Await.until(() -> adapter(activity).getCount() == 25);
		// List index 26 is the load-more footer: the header is at 0 and the 25 messages at 1..25.
		View more = list.getAdapter().getView(26, null, list);
		View bar = more.findViewById(R.id.more_progressbar);
		more.performClick();
		// The progress bar shows while the page loads and hides once the 5 extra rows arrive.
		assertEquals(View.VISIBLE, bar.getVisibility());
		Await.until(() -> adapter(activity).getCount() == 30);
		assertEquals(View.GONE, bar.getVisibility());
		// With all 30 loaded, the footer at 31 shows the no-more text.
		assertEquals("没有更多了", ((TextView) list.getAdapter().getView(31, null, list)).getText().toString());

		activity.goRefresh(null);
		// A refresh that brings nothing new gives the already-latest toast and stamps the header's
		// updated-at label.
		Await.until(() -> "已经是最新信息了".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(text(activity, R.id.pull_to_refresh_updated_at).startsWith("最后更新: 20"));

		// Unfollowing business 2 makes the pulled refresh return fewer messages.
		follow(false, "2");
		list.setSelection(0); // back to the header, pulled down past its height
		shadowOf(Looper.getMainLooper()).idle();
		// Down at y 10, moves to 200 and 400, up at 400, all at x 10; MotionEvent.obtain takes
		// downTime, eventTime, action, x, y and metaState.
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 10 }, { MotionEvent.ACTION_MOVE, 200 },
				{ MotionEvent.ACTION_MOVE, 400 }, { MotionEvent.ACTION_UP, 400 } }) {
			list.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], 10, e[1], 0));
		}
		// 30 minus business 2's 8 messages leaves 22, so the refresh replaced the list rather than
		// appending to it.
		Await.until(() -> adapter(activity).getCount() == 22);
		assertEquals("29", firstId(activity));
	}
}
