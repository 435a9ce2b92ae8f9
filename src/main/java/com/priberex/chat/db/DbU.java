/*
 * Keeps one-to-one chat messages in its own SQLite file, separate from the room store, one row per
 * message with name, text, date string, attachment path and the value passed as me. addMessage
 * writes rows, getmessagesfromuser returns every row for one name, and delete or deleteAll remove
 * rows. Each method opens and closes the database itself.
 */
package com.priberex.chat.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.priberex.chat.Message;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DbU extends SQLiteOpenHelper {
	public static final int DATABASE_VERSION = 1;

	public static final String DATABASE_NAME = "DbU";

	public static final String MY_TABLE = "names";

	public static final String KEY_NAME = "Name";
	public static final String KEY_MESSAGE = "Message";
	public static final String KEY_DATE = "Date";
	public static final String KEY_FROM = "Me";
	public static final String KEY_PATH = "PATH";

	public DbU(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);

	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String CREATE_MESSAGE_TABLE = "CREATE TABLE " + MY_TABLE + "("
				+ KEY_NAME + " STRING," + KEY_MESSAGE + " STRING," + KEY_DATE
				+ " STRING," + KEY_PATH + " STRING," + KEY_FROM + " STRING )";
		db.execSQL(CREATE_MESSAGE_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Upgrading drops all stored messages and recreates an empty table instead of migrating
		// it.
		db.execSQL("DROP TABLE IF EXISTS " + MY_TABLE);
		onCreate(db);

	}

	/**
	 * Uses the same day.month hour:minute pattern as the room store, without a year, in the
	 * default time zone.
	 */
	public static String getDate() {
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM HH:mm");
		Date date = new Date();
		return dateFormat.format(date);
	}

	// Adding new message
	public void addMessage(String username, String message, String date,
			String me, String path) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(KEY_NAME, username);
		values.put(KEY_MESSAGE, message);
		values.put(KEY_DATE, date);
		values.put(KEY_FROM, me);
		values.put(KEY_PATH, path);

		// Inserting Row
		db.insert(MY_TABLE, null, values);
		db.close(); // Closing database connection
	}

	// Get all messages of a user
	public List<Message> getmessagesfromuser(String username) {

		List<Message> lst = new ArrayList<Message>();
		String selectQuery = "SELECT  * FROM " + MY_TABLE + " WHERE "
				+ KEY_NAME + " = ?";

		SQLiteDatabase db = this.getWritableDatabase();
		try {
			Cursor cursor = db.rawQuery(selectQuery,
					new String[] { String.valueOf(username) });

			// looping through all rows and adding to list
			if (cursor.moveToFirst()) {
				do {
					Message message = new Message();
					// Indexes follow the CREATE TABLE order: Name 0, Message 1, Date 2, PATH 3, Me
					// 4. Because PATH precedes Me, path is read from 3 and me from 4.
					message.username = cursor.getString(0);
					message.message = cursor.getString(1);
					message.date = cursor.getString(2);
					message.me = cursor.getString(4);
					message.path = cursor.getString(3);
					lst.add(message);
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (SQLException e) {
		}
		db.close();
		return lst;
	}

	public void deleteAll() {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(MY_TABLE, null, null);
		db.close();
	}

	public void delete(String name, String message, String date) {
		SQLiteDatabase db = this.getWritableDatabase();

		// The arguments are ordered message, name, date to match the placeholders. All rows with
		// those exact three values are removed, including duplicates.
		db.delete(MY_TABLE, KEY_MESSAGE + " = ? AND " + KEY_NAME + " = ? AND "
				+ KEY_DATE + " = ?", new String[] { message, name, date });
		db.close();
	}
}
