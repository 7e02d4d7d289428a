/*
 * Holds the database name, version, coupon table name and the table's create statement as public
 * static, non-final fields.
 */
package com.dalrivik.brand.db;

public class DbMetaData {
	
	/**
	 * 数据库名称
	 */
	public static String DB_NAME = "brand.db";
	
	/**
	 * 数据库版本号
	 */
	public static int DB_VERSION = 3;
	
	/**
	 * 购物券数据表名
	 */
	public static String COUPON_TABLE_NAME = "coupon";
	
	/**
	 * Built once when the class loads, so changing COUPON_TABLE_NAME afterwards does not change
	 * this statement.
	 */
	public static String CREATE_COUPON_SQL = "create table if not exists "+ COUPON_TABLE_NAME +" " +
			"(id TEXT PRIMARY KEY," +
			"status_id TEXT," +
			"text TEXT," +
			"end_date TEXT," +
			"start_date TEXT," +
			"image TEXT," +
			"in_pocket TEXT," +
			"expired TEXT," +
			"branch_number TEXT," +
			"business TEXT" +")";

}
