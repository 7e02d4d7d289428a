/*
 * Opens the app's SQLite database and owns the single coupon table described in DbMetaData. The
 * constructors chain down to SQLiteOpenHelper; the name-only form uses DB_VERSION and the default
 * cursor factory. The static helpers take an already opened database and insert, query or clear
 * coupon rows, and the caller must close the cursors they return. Any version upgrade drops the
 * table and recreates it, so every stored coupon is lost.
 */
package com.dalrivik.brand.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dalrivik.brand.utils.AzkHelper;

import java.util.HashMap;

public class DatabaseHelper extends SQLiteOpenHelper {
		
	private static final String TAG = "info";
	
	public DatabaseHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
		AzkHelper.showLog(TAG, "DatabaseHelper come in: db name = "+name);
	}
	
	public DatabaseHelper(Context context, String name, int version) 
	{
		this(context, name, null, version);
	}
	
	public DatabaseHelper(Context context, String name)
	{
		// Changing DbMetaData.DB_VERSION to a higher value makes the next open call onUpgrade.
		this(context, name, DbMetaData.DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		AzkHelper.showLog(TAG, "onCreate 执行SQL语句");
		db.execSQL(DbMetaData.CREATE_COUPON_SQL);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		AzkHelper.showLog(TAG, "onUpgrade 执行SQL语句");
		// Dropping before onCreate is needed because the create statement uses "if not exists" and
		// would otherwise keep the old schema.
		db.execSQL("drop table if exists "+DbMetaData.COUPON_TABLE_NAME);
		onCreate(db);
	}
	
	/**
	 * 创建优惠券
	 * @param db
	 * @param hashMap
	 */
	public static void insertcoupon(SQLiteDatabase db, HashMap<String,String> hashMap) 
	{
		// Only keys whose values are non-null become columns; any column left out is stored as
		// NULL.
		ContentValues values = new ContentValues();
		if (hashMap.get("id") != null) {
			values.put("id", hashMap.get("id"));
		}
		
		if (hashMap.get("status_id") != null) {
			values.put("status_id", hashMap.get("status_id"));
		}
		
		if (hashMap.get("text") != null) {
			values.put("text", hashMap.get("text"));
		}
		
		if (hashMap.get("end_date") != null) {
			values.put("end_date", hashMap.get("end_date"));
		}
		
		if (hashMap.get("start_date") != null) {
			values.put("start_date", hashMap.get("start_date"));
		}
		
		if (hashMap.get("image") != null) {
			values.put("image", hashMap.get("image"));
		}
		
		if (hashMap.get("branch_number") != null) {
			values.put("branch_number", hashMap.get("branch_number"));
		}

		if (hashMap.get("expired") != null) {
			values.put("expired", hashMap.get("expired"));
		}
		
		if (hashMap.get("in_pocket") != null) {
			values.put("in_pocket", hashMap.get("in_pocket"));
		}
		
		if (hashMap.get("business") != null) {
			values.put("business", hashMap.get("business"));
		}
		
		// id is the primary key, so inserting a duplicate id fails; insert reports this by
		// returning -1, which is ignored here.
		db.insert(DbMetaData.COUPON_TABLE_NAME, null, values);
	}

	/**
	 * 读取所有购物券记录
	 * @param db
	 * @return 返回cursor对象
	 */
	public static Cursor getCoupon(SQLiteDatabase db)
	{
		return db.query(DbMetaData.COUPON_TABLE_NAME, null, null, null,null,null,null);
	}

	/**
	 * 根据id读取单条购物券记录
	 * @param db
	 * @param couponId
	 * @return 返回cursor对象
	 */
	public static Cursor getCouponById(SQLiteDatabase db, String couponId)
	{
		// Projects only the id column, so the cursor can tell whether a coupon exists but carries
		// none of its other fields.
		return db.query(DbMetaData.COUPON_TABLE_NAME, new String[]{"id"},"id=?",new String[]{couponId},null,null,null);
	}
	
	/**
	 * 清空coupon
	 * @param db
	 */
	public static void emptyCoupon(SQLiteDatabase db)
	{
		// Deletes every row but keeps the table and its schema.
		db.delete(DbMetaData.COUPON_TABLE_NAME, null, null);
	}
}
