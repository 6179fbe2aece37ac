/*
 * Opens the app's SQLite database through one shared helper: GetInstance builds it on the first
 * call, and onCreate makes the parameter table the first time the database file is created.
 */
package com.elvotro.android.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBOperator extends SQLiteOpenHelper {
	private static final String DB_NAME = "elvotro.db";
	private static final int DB_VERSION = 1;
	/**
	 * Set once by the first GetInstance call; the helper is built with that call's context, and
	 * later contexts are ignored.
	 */
	private static DBOperator instance = null;

	private DBOperator(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	/**
	 * Synchronized so that two threads can't both see null and build two helpers.
	 */
	public static synchronized DBOperator GetInstance(Context context) {
		if (instance == null) {
			instance = new DBOperator(context);
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Every setting column is TEXT; SQLite fills in id on insert.
		db.execSQL("CREATE TABLE TB_PHONE_PARAMETER (id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " OSname TEXT, decodeprm TEXT, headlength TEXT, inSampleF TEXT, isSoundeffect TEXT,"
				+ " lastreading TEXT, modelnumber TEXT, oldInSampleF TEXT, oldOutSampleF TEXT,"
				+ " oldSendspeed TEXT, outSampleF TEXT, pausestype TEXT, playtime TEXT, sendspeed TEXT,"
				+ " streamVolume TEXT, streamVolumeflags TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
