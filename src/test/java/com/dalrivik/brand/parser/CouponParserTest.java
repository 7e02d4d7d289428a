/*
 * Checks that CouponParser takes each element's "coupon" object and turns its values into strings.
 * A nested object stays as JSON text and a null value leaves no key. parse and parseMessage are
 * checked to agree, and both refuse an element that has no coupon key.
 */
package com.dalrivik.brand.parser;

import static org.junit.Assert.*;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class CouponParserTest {

	@Test
	public void couponsAreUnwrappedAsStringsAndAnElementWithoutCouponIsRefused() throws Exception {
		JSONArray elements = new JSONArray("[{\"coupon\":{\"id\":7,\"text\":\"八折\",\"end_date\":null,"
				+ "\"branch_number\":3,\"expired\":true,\"business\":{\"brand_name\":\"b\"}}}]");
		HashMap<String, String> coupon = new CouponParser().parse(elements).get(0);
		assertEquals("7", coupon.get("id"));
		assertEquals("八折", coupon.get("text"));
		assertEquals("3", coupon.get("branch_number"));
		assertEquals("true", coupon.get("expired"));
		// The nested business object is kept as its JSON text, ready to be parsed again later.
		assertEquals("{\"brand_name\":\"b\"}", coupon.get("business"));
		assertFalse(coupon.containsKey("end_date"));
		// parseMessage produces the same map from the same elements.
		assertEquals(coupon, new CouponParser().parseMessage(elements).get(0));

		// With no coupon key, both methods must throw rather than return the bare element.
		JSONArray bare = new JSONArray("[{\"id\":7}]");
		try {
			new CouponParser().parse(bare);
			fail("parse");
		} catch (JSONException expected) {
		}
		try {
			new CouponParser().parseMessage(bare);
			fail("parseMessage");
		} catch (JSONException expected) {
		}
	}
}
