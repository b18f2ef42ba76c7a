/*
 * Tests FriendsProvider through the content resolver. After two friends updates, only the real
 * friend is visible, stored as one row with its contact name, location, battery and photo. A stale
 * row inserted earlier remains but is hidden. Queries and updates on a row URI touch only that row
 * and notify observers of both the row and the table.
 */
package by.dorrovo.splice;

import static org.junit.Assert.*;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import standin.ContactsStandIn;

public class FriendsProviderTest extends AppTestBase {

    private Cursor friends(String selection) {
        return app.getContentResolver().query(FriendsProvider.FRIEND_CONTENT_URI, null, selection, null, null);
    }

    /**
     * The receiver is registered before the update thread starts, so its spliceUpdateReceived
     * broadcast cannot be missed. Each call uses its own list.
     */
    private void update() {
        List<Boolean> done = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context c, Intent i) {
                done.add(true);
            }
        }, new IntentFilter("spliceUpdateReceived"));
        CommonUtilities.startUpdateThread(app);
        await(() -> !done.isEmpty());
    }

    @Test
    public void friendsUpdateIsStoredOnceAFriendAndStaleFriendsAreHidden() {
        ContactsStandIn contacts = Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
        Peer me = signIn(newEmail("me"));
        Peer friend = new Peer(newEmail("friend"));
        // The contact's photo bytes 1, 2, 3 are expected to end up in the friend's row.
        contacts.addContact("Anna", new String[] {friend.email}, new String[0], new byte[] {1, 2, 3});
        me.befriend(friend);
        friend.call("action=submit&lat=53.9&lon=27.5&acc=20&speed=0&battery=70&callerid=0");
        ContentValues stale = new ContentValues();
        stale.put("_id", 999);
        stale.put("userid", 999);
        stale.put("lat", 1);
        stale.put("lon", 1);
        stale.put("acc", 1);
        stale.put("text", "");
        stale.put("name", "gone");
        stale.put("visible", 1);
        stale.put("dateadded", 0);
        // insert ignores the URI it is given and replaces any row that clashes on _id or userid;
        // here it adds row 999.
        app.getContentResolver().insert(ContentUris.withAppendedId(FriendsProvider.FRIEND_CONTENT_URI, 999), stale);

        // Running the update twice checks that a repeated update replaces the friend's row instead
        // of adding a second one.
        update();
        update();

        Cursor c = friends("visible = 1");
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(friend.id, c.getInt(c.getColumnIndex("_id")));
        assertEquals("Anna", c.getString(c.getColumnIndex("name")));
        assertEquals(53.9, c.getDouble(c.getColumnIndex("lat")), 1e-4);
        assertEquals(70, c.getInt(c.getColumnIndex("battery")));
        assertArrayEquals(new byte[] {1, 2, 3}, c.getBlob(c.getColumnIndex("photo")));
        // Two rows in all: the friend and stale row 999, which is hidden but not deleted.
        assertEquals(2, friends(null).getCount());
    }

    @Test
    public void rowUriLimitsQueriesAndUpdatesAndNotifiesRowAndTable() {
        // userid is ten times _id (10 and 20), so neither unique key clashes between the two rows.
        for (int id = 1; id <= 2; id++) {
            ContentValues cv = new ContentValues();
            cv.put("_id", id);
            cv.put("userid", id * 10);
            cv.put("lat", 0);
            cv.put("lon", 0);
            cv.put("acc", 0);
            cv.put("text", "");
            cv.put("name", "f" + id);
            cv.put("alert", 0);
            cv.put("dateadded", 0);
            app.getContentResolver().insert(FriendsProvider.FRIEND_CONTENT_URI, cv);
        }
        // For this row URI, rowSelection gives "_id = ?" and rowSelectionArgs gives the argument
        // "2".
        Uri row = ContentUris.withAppendedId(FriendsProvider.FRIEND_CONTENT_URI, 2);
        List<Uri> rowChanges = new ArrayList<>(), tableChanges = new ArrayList<>();
        // notifyForDescendants is false, so each observer hears only its exact URI. The table
        // observer firing shows the extra table notification made for a row change.
        app.getContentResolver().registerContentObserver(row, false, new ContentObserver(null) {
            public void onChange(boolean self, Uri uri) {
                rowChanges.add(uri);
            }
        });
        app.getContentResolver().registerContentObserver(FriendsProvider.FRIEND_CONTENT_URI, false, new ContentObserver(null) {
            public void onChange(boolean self, Uri uri) {
                tableChanges.add(uri);
            }
        });

        ContentValues alert = new ContentValues();
        alert.put("alert", 1);
        // The row URI narrows the update to _id 2, so the count is 1 even though no selection was
        // passed.
        assertEquals(1, app.getContentResolver().update(row, alert, null, null));

        Cursor one = app.getContentResolver().query(row, null, null, null, null);
        assertEquals(1, one.getCount());
        one.moveToFirst();
        assertEquals("f2", one.getString(one.getColumnIndex("name")));
        // Only row 2 got alert 1; row 1 kept alert 0.
        assertEquals(1, friends("alert = 1").getCount());
        assertFalse(rowChanges.isEmpty());
        assertFalse(tableChanges.isEmpty());
    }
}
