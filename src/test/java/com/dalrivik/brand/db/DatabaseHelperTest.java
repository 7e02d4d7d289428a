/*
 * Checks DatabaseHelper's static coupon methods on a writable database. It inserts a coupon by id
 * and shows that a second insert with the same id changes nothing. It then looks coupons up by id
 * and finally empties the table.
 */
package com.dalrivik.brand.db;

import static org.junit.Assert.*;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;

import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

	/**
	 * Returns the row count and closes the cursor, so no query in the test leaves a cursor open.
	 */
	private static int count(Cursor cursor) {
		int n = cursor.getCount();
		cursor.close();
		return n;
	}

	@Test
	public void insertKeepsOneRowAnIdAndEmptyClearsThem() {
		SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication(), DbMetaData.DB_NAME).getWritableDatabase();
		HashMap<String, String> coupon = new HashMap<String, String>();
		coupon.put("id", "7");
		coupon.put("text", "八折");
		DatabaseHelper.insertcoupon(db, coupon);
		coupon.put("text", "again");
		DatabaseHelper.insertcoupon(db, coupon); // same id: refused
		Cursor all = DatabaseHelper.getCoupon(db);
		assertTrue(all.moveToFirst());
		// The first text survives, proving that the second insert neither replaced the row nor
		// added a copy.
		assertEquals("八折", all.getString(all.getColumnIndex("text")));
		assertEquals(1, count(all));
		assertEquals(1, count(DatabaseHelper.getCouponById(db, "7")));
		assertEquals(0, count(DatabaseHelper.getCouponById(db, "8")));
		DatabaseHelper.emptyCoupon(db);
		assertEquals(0, count(DatabaseHelper.getCoupon(db)));
	}
}
