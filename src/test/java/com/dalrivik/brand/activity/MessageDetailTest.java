/*
 * Tests MessageDetail, which renders one coupon passed as a HashMap extra named "hashMap".
 * openFirstRow reaches it as a user does, by tapping the first row of Messages; open builds the
 * extra directly so a test sets only the fields it needs. The checks cover the validity text, the
 * days-left label and its colour, the brand fields, images loaded in the background, and the
 * branches link that carries the message's ids.
 */
package com.dalrivik.brand.activity;

import static com.dalrivik.brand.activity.Session.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.*;
import android.widget.*;

import com.dalrivik.brand.Await;
import com.dalrivik.brand.R;

import java.util.HashMap;

import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MessageDetailTest {

	@Before
	public void startServer() throws Exception {
		StubServer.start();
		StubServer.reset();
	}

	/** Opens the detail of the list's first message, as a tap on its row does. */
	static MessageDetail openFirstRow() throws Exception {
		Messages messages = Robolectric.buildActivity(Messages.class).setup().get();
		// The first page must be loaded before a row can be tapped.
		Await.until(() -> adapter(messages).getCount() > 0);
		// Position 1 is the first message because position 0 is the header view placed in front of
		// the adapter.
		messages.getListView().performItemClick(null, 1, 1);
		Intent intent = shadowOf(messages).getNextStartedActivity();
		assertEquals(MessageDetail.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(MessageDetail.class, intent).setup().get();
	}

	static MessageDetail open(HashMap<String, String> coupon) {
		// Fields left out of the map are just absent; the second test relies on that to see the
		// date and image hidden.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessageDetail.class).putExtra("hashMap", coupon);
		return Robolectric.buildActivity(MessageDetail.class, intent).setup().get();
	}

	@Test
	public void tappedRowOpensItsDetail() throws Exception {
		// Following business 1 gives the list its messages.
		signIn("1");
		MessageDetail detail = openFirstRow();
		assertEquals("开业三周年全场七折", text(detail, R.id.coupon_text));
		assertEquals("有效期 2025-02-02至2031-12-31", text(detail, R.id.limit_date));
		// Matched by pattern, because the number of years left depends on the current date.
		assertTrue(text(detail, R.id.date).matches("还有\\d+年"));
		assertEquals(detail.getResources().getColor(R.color.red), ((TextView) detail.findViewById(R.id.date)).getCurrentTextColor());
		assertEquals("悦享咖啡", text(detail, R.id.brand_name));
		assertEquals("1,234,567人订阅", text(detail, R.id.members_count));
		assertEquals("参与活动的分店( 3家 )", text(detail, R.id.brand_branches));
		ImageView avatar = (ImageView) detail.findViewById(R.id.avatar), image = (ImageView) detail.findViewById(R.id.image);
		// Both images load in the background, so the test waits for both before looking at the
		// avatar.
		Await.until(() -> avatar.getDrawable() != null && image.getDrawable() != null);
		// the rounded copy is a fresh bitmap that the loaded one was drawn into
		assertTrue(shadowOf(((BitmapDrawable) avatar.getDrawable()).getBitmap()).getDescription().startsWith("Bitmap (60 x 60)"));

		detail.goValidBranches(null);
		Intent branches = shadowOf(detail).getNextStartedActivity();
		assertEquals(ValidBranches.class.getName(), branches.getComponent().getClassName());
		// The link carries id "1" and coupon_id "29" from the opened message.
		assertEquals("1", branches.getStringExtra("id"));
		assertEquals("29", branches.getStringExtra("coupon_id"));
	}

	@Test
	public void validityAndDaysLeftFollowTheDatesAndNoImageHidesIt() {
		HashMap<String, String> coupon = new HashMap<String, String>();
		coupon.put("start_date", "2025-01-11 10:00:00");
		coupon.put("business", "{\"brand_name\":\"b\"}");
		MessageDetail detail = open(coupon);
		// With only a start date, the validity runs from that date with no end, and both the
		// days-left label and the image are hidden.
		assertEquals("有效期 2025-01-11起，售完即止", text(detail, R.id.limit_date));
		assertEquals(View.GONE, detail.findViewById(R.id.date).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.image).getVisibility());

		// The activity reads the map at creation, so after adding an end date and expired=true a
		// new one is opened; it shows the expired text in gray and hides date_ct.
		coupon.put("end_date", "2020-06-30 23:59:59");
		coupon.put("expired", "true");
		detail = open(coupon);
		assertEquals("已过期", text(detail, R.id.date));
		assertEquals(detail.getResources().getColor(R.color.gray), ((TextView) detail.findViewById(R.id.date)).getCurrentTextColor());
		assertEquals(View.GONE, detail.findViewById(R.id.date_ct).getVisibility());
	}
}
