/*
 * Checks how MessageAdapter styles coupon rows by end date. A row whose end date lies in the
 * future gets a black bold brand name and a red bold status. A row whose end date has passed shows
 * 已过期 in created_at and greys brand name and status in the normal style. assertStyle reads each
 * view's current colour and typeface style.
 */
package com.dalrivik.brand.adapter;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import com.dalrivik.brand.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class MessageAdapterTest {

	private static void assertStyle(View row, int id, int color, int style) {
		TextView view = (TextView) row.findViewById(id);
		assertEquals(color, view.getCurrentTextColor());
		// A TextView without a typeface is counted as NORMAL, so unstyled views compare equal to
		// Typeface.NORMAL.
		assertEquals(style, view.getTypeface() == null ? Typeface.NORMAL : view.getTypeface().getStyle());
	}

	@Test
	public void liveRowsAreBlackAndBoldRedExpiredOnesGreyAndNormal() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
		// One end date far in the future and one already past, so row 0 is live and row 1 expired
		// whenever the test runs; each row needs only end_date and a business JSON string.
		for (String end : new String[] { "2099-12-31 23:59:59", "2020-06-30 23:59:59" }) {
			HashMap<String, String> coupon = new HashMap<String, String>();
			coupon.put("end_date", end);
			coupon.put("business", "{\"brand_name\":\"b\",\"avatar\":\"\"}");
			rows.add(coupon);
		}
		MessageAdapter adapter = new MessageAdapter(rows, activity);
		int gray = activity.getResources().getColor(R.color.gray);
		View live = adapter.getView(0, null, null), expired = adapter.getView(1, null, null);
		assertStyle(live, R.id.brand_name, activity.getResources().getColor(R.color.black), Typeface.BOLD);
		assertStyle(live, R.id.status_text, activity.getResources().getColor(R.color.red), Typeface.BOLD);
		// For an expired row, created_at carries the expiry label in gray in place of its usual
		// text.
		TextView left = (TextView) expired.findViewById(R.id.created_at);
		assertEquals("已过期", left.getText().toString());
		assertEquals(gray, left.getCurrentTextColor());
		assertStyle(expired, R.id.brand_name, gray, Typeface.NORMAL);
		assertStyle(expired, R.id.status_text, gray, Typeface.NORMAL);
	}
}
