/*
 * Checks DatetimeHelper.leftDate against dates set relative to the current clock, from an hour
 * past to about two years ahead.
 */
package com.dalrivik.brand.utils;

import static org.junit.Assert.assertEquals;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatetimeHelperTest {

	@Test
	public void leftDateCountsDaysMonthsAndYearsOrSaysExpired() {
		long now = System.currentTimeMillis(), hour = 3600000L, day = 24 * hour;
		assertEquals("已过期", DatetimeHelper.leftDate(new Date(now - hour)));
		// Under a day ahead reads as one day, yet five days and an hour reads as five.
		assertEquals("还有1天", DatetimeHelper.leftDate(new Date(now + hour)));
		assertEquals("还有5天", DatetimeHelper.leftDate(new Date(now + 5 * day + hour)));
		assertEquals("还有2月", DatetimeHelper.leftDate(new Date(now + 65 * day)));
		assertEquals("还有2年", DatetimeHelper.leftDate(new Date(now + 800 * day)));
	}
}
