/*
 * Checks that BusinessParserNew flattens a business's last_coupon into the coupon_id and
 * coupon_text keys. It also checks that a list containing a non-object element fails as a whole.
 */
package com.dalrivik.brand.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BusinessParserNewTest {

	@Test
	public void lastCouponGivesItsIdAndTextAndANonObjectElementFailsTheList() throws Exception {
		ArrayList<HashMap<String, String>> list = new BusinessParserNew().parse(new JSONArray(
				"[{\"id\":1,\"last_coupon\":{\"id\":7,\"text\":\"half price\"}},"
						+ "{\"id\":2,\"last_coupon\":null}]"));
		assertEquals("7", list.get(0).get("coupon_id"));
		assertEquals("half price", list.get(0).get("coupon_text"));
		// A null last_coupon leaves no coupon_id key at all, rather than storing a null or empty
		// value.
		assertFalse(list.get(1).containsKey("coupon_id"));
		try {
			// A string element makes the whole parse throw JSONException, so no partial list is
			// returned.
			new BusinessParserNew().parse(new JSONArray("[{\"id\":1},\"x\"]"));
			fail("a string element must fail the list");
		} catch (JSONException expected) {
		}
	}
}
