/*
 * Creates the local SQLite schema of two tables, friends and messages, and rebuilds it from
 * scratch whenever DB_VERSION differs from the stored version.
 */
package by.dorrovo.splice;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class DBHelper extends SQLiteOpenHelper {

	static final String DB_NAME = "splice.db";
	/**
	 * Raising this triggers onUpgrade, which deletes all stored friends and messages.
	 */
	static final int DB_VERSION = 22;

	static final String TABLE_FRIENDS = "friends";
	static final String TABLE_MESSAGES = "messages";

	public static final String MESSAGES_DB_CREATE = "create table messages("
			+"_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
			+"globalid int NULL, "
			+"userid int, "
			+"inbound int, "
			+"body text, "
			+"ctype text, "
			+"uri text, "
			+"status int, "
			+"dateadded integer not null);";

	public DBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// _id is INTEGER PRIMARY KEY, so it aliases the rowid, and userid UNIQUE rejects a second
		// row for the same user.
		db.execSQL("create table " + TABLE_FRIENDS + "("
				+ "_id INTEGER PRIMARY KEY, "
				+ "userid int UNIQUE, "
				+ "email text, "
				+ "fbid text, "
				+ "lat float not null, "
				+ "lon float not null, "
				+ "acc float not null, "
				+ "text text not null,"
				+ "name text not null,"
				+ "visible int,"
				+ "updated int,"
				+ "aux int,"
				+ "device text,"
				+ "battery int,"
				+ "distance text,"
				+ "photo blob,"
				+ "contactid integer null,"
				+ "alert integer null,"
				+ "dateadded integer not null);");
		db.execSQL(MESSAGES_DB_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Errors from the drops are ignored, and onCreate then creates both tables again.
		try {
			db.execSQL("DROP TABLE " + TABLE_FRIENDS + "");
			db.execSQL("DROP TABLE " + TABLE_MESSAGES + "");
		} catch( Exception e ) {
		}
		onCreate(db);
	}
	
}
