// Stand-in for the phone's contacts provider (ContactsContract.AUTHORITY), which Robolectric lacks.
// It keeps contacts in an in-memory SQLite table of data rows and answers just the queries Splice makes.
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;

public class ContactsStandIn extends ContentProvider {
    private static final int CONTACT = 1, DATA_ROW = 2, EMAILS = 3, PHONES = 4, EMAIL_LOOKUP = 5, DATA = 6;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/#", CONTACT);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/emails/lookup/*", EMAIL_LOOKUP);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/emails", EMAILS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/#", DATA_ROW);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
    }

    private SQLiteDatabase db;
    private long lastContactId;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("create table data (_id integer primary key autoincrement, contact_id integer, raw_contact_id integer,"
                + " display_name text, mimetype text, data1 text, data15 blob)");
        return true;
    }

    /** Adds a contact with its e-mail addresses, phone numbers and photo (may be null); returns its id. */
    public synchronized long addContact(String name, String[] emails, String[] phones, byte[] photo) {
        long id = ++lastContactId;
        insertRow(id, name, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, name, null);
        for (String email : emails) insertRow(id, name, Email.CONTENT_ITEM_TYPE, email, null);
        for (String phone : phones) insertRow(id, name, Phone.CONTENT_ITEM_TYPE, phone, null);
        if (photo != null) insertRow(id, name, Photo.CONTENT_ITEM_TYPE, null, photo);
        return id;
    }

    /** The first data row of a contact, as a contact card's badge opens it. */
    public Uri dataRowUri(long contactId) {
        Cursor c = db.rawQuery("select min(_id) from data where contact_id = ?", new String[] {String.valueOf(contactId)});
        c.moveToFirst();
        long row = c.getLong(0);
        c.close();
        return Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, String.valueOf(row));
    }

    private void insertRow(long contactId, String name, String mimetype, String data1, byte[] data15) {
        ContentValues cv = new ContentValues();
        cv.put("contact_id", contactId);
        cv.put("raw_contact_id", contactId);
        cv.put("display_name", name);
        cv.put("mimetype", mimetype);
        cv.put("data1", data1);
        cv.put("data15", data15);
        db.insert("data", null, cv);
    }

    private static String and(String where, String selection) {
        return selection == null ? where : where + " and (" + selection + ")";
    }

    private static String[] args(String[] selectionArgs, String... first) {
        String[] all = new String[first.length + (selectionArgs == null ? 0 : selectionArgs.length)];
        System.arraycopy(first, 0, all, 0, first.length);
        if (selectionArgs != null) System.arraycopy(selectionArgs, 0, all, first.length, selectionArgs.length);
        return all;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (MATCHER.match(uri)) {
            case CONTACT:
                return db.query("data", new String[] {"contact_id as _id", "display_name"}, "contact_id = ?",
                        new String[] {uri.getLastPathSegment()}, "contact_id", null, null);
            case DATA_ROW:
                return db.query("data", projection, "_id = ?", new String[] {uri.getLastPathSegment()}, null, null, sortOrder);
            case EMAILS:
                return db.query("data", projection, and("mimetype = ?", selection),
                        args(selectionArgs, Email.CONTENT_ITEM_TYPE), null, null, sortOrder);
            case PHONES:
                return db.query("data", projection, and("mimetype = ?", selection),
                        args(selectionArgs, Phone.CONTENT_ITEM_TYPE), null, null, sortOrder);
            case EMAIL_LOOKUP:
                return db.query("data", projection, "mimetype = ? and data1 = ?",
                        new String[] {Email.CONTENT_ITEM_TYPE, uri.getLastPathSegment()}, null, null, sortOrder);
            case DATA:
                return db.query("data", projection, selection, selectionArgs, null, null, sortOrder);
            default:
                return null;
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
