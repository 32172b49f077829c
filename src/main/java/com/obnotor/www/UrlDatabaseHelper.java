/*
 * SQLite helper for one table of text codes in the diaryDB database, with an autoincrement _id
 * column. insert and getAllCodes obtain the database on demand and keep it in mDatabase, which
 * open reuses while it is open and close shuts.
 */
package com.obnotor.www;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class UrlDatabaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "diaryDB";
	private static final String DATABASE_TABLE = "urlSQL";
	private static final int DATABASE_VERSION = 1;
	public static final String RANDOM_CODE = "urlRandomCode";
	private SQLiteDatabase mDatabase;
	
	private final String CREATE_TABLE = "CREATE TABLE " + DATABASE_TABLE + " ("
			+ "_id INTEGER PRIMARY KEY autoincrement," 
			+ RANDOM_CODE + " TEXT);"; 
	
	public UrlDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE);
	}
	/**
	 * An upgrade drops the table and recreates it empty, so all stored codes are lost.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
		onCreate(db);
		
	}
	
	/**
	 * Returns the new row id, or -1 if SQLiteDatabase.insert fails.
	 */
	public long insert(String randomCode) {
		mDatabase = getWritableDatabase();
		ContentValues values = new ContentValues();
		
		values.put(RANDOM_CODE, randomCode);

		return mDatabase.insert(DATABASE_TABLE, null, values);
	}
	
	/**
	 * Returns a cursor over every row with _id and the code, in no set order; the caller must
	 * close it.
	 */
	public Cursor getAllCodes() {
		mDatabase = getWritableDatabase();
		mDatabase = getReadableDatabase();
		return mDatabase.query(DATABASE_TABLE,
				new String[] { "_id", RANDOM_CODE },
				null, null, null, null, null);
	}
	
	public void open() {
		
	     // Gets a new connection only when none exists or the previous one was closed.
	     if(mDatabase == null || !mDatabase.isOpen()){
			mDatabase = getWritableDatabase();
		}	
	}
	
	/**
	 * Needs an earlier open, insert or getAllCodes call; while mDatabase is still null this throws
	 * a NullPointerException.
	 */
	public void close() {
	    mDatabase.close();
	}

	private Context mContext;
	
}
