package by.dorrovo.splice;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.Arrays;

/**
 * Friends table of DBHelper, as content://by.dorrovo.splice.provider/friends and its rows by _id.
 */
public class FriendsProvider extends ContentProvider {
	static final String AUTHORITY = "by.dorrovo.splice.provider";
	public static final Uri FRIEND_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + DBHelper.TABLE_FRIENDS);

	private DBHelper dbHelper;

	@Override
	public boolean onCreate() {
		dbHelper = new DBHelper(getContext());
		return true;
	}

	/**
	 * A row URI narrows the caller's selection to that _id, given as the last argument.
	 */
	private static String rowSelection(Uri uri, String selection) {
		if (FRIEND_CONTENT_URI.equals(uri))
			return selection;
		return selection == null ? "_id = ?" : "(" + selection + ") AND _id = ?";
	}

	private static String[] rowSelectionArgs(Uri uri, String[] selectionArgs) {
		if (FRIEND_CONTENT_URI.equals(uri))
			return selectionArgs;
		String[] args = selectionArgs == null ? new String[1] : Arrays.copyOf(selectionArgs, selectionArgs.length + 1);
		args[args.length - 1] = String.valueOf(ContentUris.parseId(uri));
		return args;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = dbHelper.getReadableDatabase().query(DBHelper.TABLE_FRIENDS, projection,
				rowSelection(uri, selection), rowSelectionArgs(uri, selectionArgs), null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return (FRIEND_CONTENT_URI.equals(uri) ? "vnd.android.cursor.dir/" : "vnd.android.cursor.item/")
				+ "vnd." + AUTHORITY + "." + DBHelper.TABLE_FRIENDS;
	}

	/**
	 * Keeps one row a friend: a second insert with the same _id or userid replaces the row.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = dbHelper.getWritableDatabase().insertWithOnConflict(DBHelper.TABLE_FRIENDS, null, values,
				SQLiteDatabase.CONFLICT_REPLACE);
		Uri row = ContentUris.withAppendedId(FRIEND_CONTENT_URI, id);
		notifyChange(row);
		return row;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = dbHelper.getWritableDatabase().update(DBHelper.TABLE_FRIENDS, values,
				rowSelection(uri, selection), rowSelectionArgs(uri, selectionArgs));
		notifyChange(uri);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = dbHelper.getWritableDatabase().delete(DBHelper.TABLE_FRIENDS, rowSelection(uri, selection),
				rowSelectionArgs(uri, selectionArgs));
		notifyChange(uri);
		return count;
	}

	/**
	 * The row's observers (a contact screen) and the table's (lists of friends) both hear of a change.
	 */
	private void notifyChange(Uri uri) {
		getContext().getContentResolver().notifyChange(uri, null);
		if (!FRIEND_CONTENT_URI.equals(uri))
			getContext().getContentResolver().notifyChange(FRIEND_CONTENT_URI, null);
	}
}
