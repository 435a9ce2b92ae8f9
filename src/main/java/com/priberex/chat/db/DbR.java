/*
 * Keeps chat messages grouped by room in a local SQLite table, one row per message with room,
 * sender, text, attachment path and a date string. Messages are written with addMessage, read back
 * per room as Message objects, and deleted singly by exact match or all at once. Each method opens
 * the database and closes it before returning.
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

public class DbR extends SQLiteOpenHelper {
	public static final int DATABASE_VERSION = 1;

	public static final String DATABASE_NAME = "DbR";

	public static final String MY_TABLE = "names";

	public static final String KEY_ROOMNAME = "Roomname";
	public static final String KEY_NAME = "Name";
	public static final String KEY_MESSAGE = "Message";
	public static final String KEY_DATE = "Date";
	public static final String KEY_PATH = "PATH";

	public DbR(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);

	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String CREATE_MESSAGE_TABLE = "CREATE TABLE " + MY_TABLE + "("
				+ KEY_ROOMNAME + " STRING," + KEY_NAME + " STRING,"
				+ KEY_MESSAGE + " STRING," + KEY_PATH + " STRING," + KEY_DATE
				+ " STRING" + ")";
		db.execSQL(CREATE_MESSAGE_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change discards every stored message, because the table is dropped and
		// rebuilt empty rather than migrated.
		db.execSQL("DROP TABLE IF EXISTS " + MY_TABLE);
		onCreate(db);
	}

	/**
	 * Formats the current time as day.month hour:minute with no year, in the default time zone, so
	 * delete() can tell messages apart only to the minute.
	 */
	public static String getDate() {
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM HH:mm");
		Date date = new Date();
		return dateFormat.format(date);
	}

	// Adding new message
	public void addMessage(String roomname, String username, String message,
			String date, String path) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(KEY_ROOMNAME, roomname);
		values.put(KEY_NAME, username);
		values.put(KEY_MESSAGE, message);
		values.put(KEY_DATE, date);
		values.put(KEY_PATH, path);

		// Inserting Row
		db.insert(MY_TABLE, null, values);
		db.close(); // Closing database connection
	}

	// Get all messages of a room
	public List<Message> getmessagesfromroom(String roomname) {

		List<Message> lst = new ArrayList<Message>();
		String selectQuery = "SELECT  * FROM " + MY_TABLE + " WHERE "
				+ KEY_ROOMNAME + " = ?";

		SQLiteDatabase db = this.getWritableDatabase();
		try {
			Cursor cursor = db.rawQuery(selectQuery,
					new String[] { String.valueOf(roomname) });

			// looping through all rows and adding to list
			if (cursor.moveToFirst()) {
				do {
					Message message = new Message();
					// Indexes follow the CREATE TABLE column order that SELECT * returns: Roomname
					// 0, Name 1, Message 2, PATH 3, Date 4. Reordering the columns in onCreate
					// shifts these fields silently.
					message.username = cursor.getString(1);
					message.message = cursor.getString(2);
					message.date = cursor.getString(4);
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

	public void delete(String roomname, String name, String message, String date) {
		SQLiteDatabase db = this.getWritableDatabase();

		// The argument array follows the placeholder order (room, message, name, date), not the
		// parameter order. Every row equal on all four values is deleted, so duplicates go
		// together.
		db.delete(MY_TABLE, KEY_ROOMNAME + " = ? AND " + KEY_MESSAGE
				+ " = ? AND " + KEY_NAME + " = ? AND " + KEY_DATE + " = ?",
				new String[] { roomname, message, name, date });
		db.close();
	}

}
