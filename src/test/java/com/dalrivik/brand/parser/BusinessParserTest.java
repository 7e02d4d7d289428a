/*
 * Checks that BusinessParser can parse into a Business it is given. Absent or null keys leave the
 * earlier values, present keys overwrite them, and toMap returns every field as a string.
 */
package com.dalrivik.brand.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dalrivik.brand.model.Business;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BusinessParserTest {

	@Test
	public void absentAndNullKeysKeepFieldsAndANonBooleanFollowedGivesNull() throws Exception {
		Business business = new BusinessParser().parse(new JSONObject(
				"{\"id\":7,\"name\":\"A\",\"avatar\":\"a\",\"avatar_thumb\":\"t\",\"followed\":true,\"brand_members\":12}"));
		// A second parse into the same Business: null name keeps "A", avatar becomes "b", and keys
		// that are absent keep their values.
		new BusinessParser(business).parse(new JSONObject("{\"name\":null,\"avatar\":\"b\"}"));
		HashMap<String, String> map = business.toMap();
		assertEquals("7", map.get("id"));
		assertEquals("A", map.get("name"));
		assertEquals("b", map.get("avatar"));
		assertEquals("t", map.get("avatar_thumb"));
		assertEquals("true", map.get("followed"));
		assertEquals("12", map.get("brand_members"));

		Business other = new Business();
		// A string followed makes parse return null, yet the id is still stored on other and
		// followed reads "false".
		assertNull(new BusinessParser(other).parse(new JSONObject("{\"id\":8,\"followed\":\"yes\",\"name\":\"B\"}")));
		assertEquals("8", other.toMap().get("id"));
		assertEquals("false", other.toMap().get("followed"));
	}
}
