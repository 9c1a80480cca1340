/*
 * Opens the app's SQLite database and defines one table of server-list rows, where every column
 * except the auto-increment key is TEXT. getDatabase hands out a single writable connection kept
 * in a static field. isTextColumn tells callers which column names hold text.
 */
package com.milelix.tools;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class DBHandle extends SQLiteOpenHelper {

	/**
	 * Shared across callers; getDatabase reopens it whenever it is null or closed.
	 */
	private static SQLiteDatabase database;
	public static final int VERSION = 1;
	public static String DATABASE_NAME = "Milelix.db";
	public static String S_TABLE_NAME = "Funserverlist";

	/**
	 * Built from the static column names each time an instance is created, so changing those
	 * public fields beforehand changes the schema.
	 */
	private String CREATE_TABLE_S = "CREATE TABLE IF NOT EXISTS "
			+ S_TABLE_NAME + " (" + Id_ + " INTEGER PRIMARY KEY AUTOINCREMENT, " + sid
			+ " TEXT , " + server_index + " TEXT , " + ser_name + " TEXT , "
			+ protect + " TEXT , " + rank + " TEXT , " + first_login
			+ " TEXT , " + is_recommend + " TEXT , " + first_login_rank
			+ " TEXT , " + last_login + " TEXT" + "  )";
	public static String Id_ = "no";
	public static String sid = "sid";
	public static String server_index = "server_index";
	public static String ser_name = "ser_name";
	public static String protect = "protect";
	public static String rank = "rank";
	public static String first_login = "first_login";
	public static String is_recommend = "is_recommend";
	public static String first_login_rank = "first_login_rank";
	public static String last_login = "last_login";
	public static String Recharge = "Recharge";

	public DBHandle(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}
	
	public static SQLiteDatabase getDatabase(Context context) {
		// Each reopen makes a new helper with the same file name and version, and onCreate's IF
		// NOT EXISTS keeps the existing table.
		if (database == null || !database.isOpen())
			database = new DBHandle(context, DATABASE_NAME, null, VERSION).getWritableDatabase();
		return database;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE_S);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Raising VERSION drops the table, so all stored server rows are lost before it is rebuilt
		// empty.
		db.execSQL("DROP TABLE IF EXISTS " + S_TABLE_NAME);
		onCreate(db);
	}

	/**
	 * Names must match exactly, including case; the key column and Recharge give false, and a null
	 * name throws NullPointerException.
	 */
	public static boolean isTextColumn(String name) {
		if (name.equals(sid))
			return true;
		if (name.equals(server_index))
			return true;
		if (name.equals(ser_name))
			return true;
		if (name.equals(protect))
			return true;
		if (name.equals(rank))
			return true;
		if (name.equals(first_login))
			return true;
		if (name.equals(is_recommend))
			return true;
		if (name.equals(first_login_rank))
			return true;
		if (name.equals(last_login))
			return true;
		return false;
	}
}
