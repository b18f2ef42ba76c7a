/*
 * Tests ContactActivity on a friend who has submitted a location. open() signs in, befriends a
 * peer and links it to a contact named Anna. It then runs the update thread until the friend's row
 * exists, and opens the screen once the title shows the contact name. The tests check that the
 * shown fields follow row updates and deletion, and check each action's intent or toast. They also
 * check that the alert toggle and the date set in the aux dialog reach both the row and the
 * server.
 */
package by.dorrovo.splice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.ContactsStandIn;

public class ContactActivityTest extends AppTestBase {
    private Peer me, friend;
    private long contactId;
    private Uri row;
    private ContactActivity a;

    private void open() {
        ContactsStandIn contacts = Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
        me = signIn(newEmail("me"));
        friend = new Peer(newEmail("friend"));
        me.befriend(friend);
        contactId = contacts.addContact("Anna", new String[] {friend.email}, new String[0], null);
        // The friend submits the same point as the local fix, so the screen shows a distance of 0
        // m and accuracy 20.
        friend.call("action=submit&lat=53.5&lon=27.25&acc=20&speed=0&battery=70&callerid=0");
        ((Splice) app).location = fix(53.5, 27.25);
        CommonUtilities.startUpdateThread(app);
        row = ContentUris.withAppendedId(FriendsProvider.FRIEND_CONTENT_URI, friend.id);
        // column returns null until the update thread has stored the friend's row.
        await(() -> column("_id") != null);
        a = Robolectric.buildActivity(ContactActivity.class,
                new Intent(app, ContactActivity.class).putExtra("id", friend.id)).setup().get();
        // Waiting for the title "Anna" ensures the contact lookup has also been applied before
        // tests read the screen.
        await(() -> "Anna".equals(String.valueOf(a.getTitle())));
    }

    private String column(String name) {
        try (Cursor c = app.getContentResolver().query(row, null, null, null, null)) {
            return c.moveToFirst() ? c.getString(c.getColumnIndex(name)) : null;
        }
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private Intent click(int id) {
        a.findViewById(id).performClick();
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void showsTheFriendAndRefreshesWhenTheRowChanges() throws Exception {
        open();
        // The private cursor field is read by reflection so the test can later check that this
        // first cursor was closed.
        Field shown = ContactActivity.class.getDeclaredField("cursor");
        shown.setAccessible(true);
        Cursor first = (Cursor) shown.get(a);
        assertEquals("0 m", text(R.id.textview_distance));
        assertEquals("20", text(R.id.textview_accuracy));
        assertEquals(friend.email, text(R.id.textview_email));
        assertEquals("just now", text(R.id.textview_updated));
        assertFalse(((ToggleButton) a.findViewById(R.id.button_alerts)).isChecked());

        ContentValues cv = new ContentValues();
        cv.put("text", "Nemiga 1");
        cv.put("alert", 1);
        // dateadded is in seconds. 3600 s in the past makes the label read "1 hour ago".
        cv.put("dateadded", System.currentTimeMillis() / 1000 - 3600);
        app.getContentResolver().update(row, cv, null, null);
        await(() -> text(R.id.textview_address).equals("Nemiga 1"));
        assertEquals("1 hour ago", text(R.id.textview_updated));
        assertTrue(((ToggleButton) a.findViewById(R.id.button_alerts)).isChecked());
        // After the row change the activity holds a new cursor and has closed the one it showed
        // first.
        assertTrue(first.isClosed());

        // A friend who is gone closes the screen.
        app.getContentResolver().delete(row, null, null);
        await(a::isFinishing);
    }

    @Test
    public void actionsShareCopyOpenPingAndShowOnMap() {
        open();
        Intent share = click(R.id.button_share);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals("Anna @ 53.5,27.25 (http://osm.org/?mlat=53.5&mlon=27.25&zoom=17)",
                share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));

        click(R.id.button_copy);
        ClipboardManager cm = (ClipboardManager) app.getSystemService(ClipboardManager.class);
        assertEquals("53.5,27.25", cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Coordinates copied", ShadowToast.getTextOfLatestToast());

        assertEquals(Uri.parse("geo:53.5,27.25?z=19"), click(R.id.button_open).getData());
        // The icon opens the linked contact's entry by its contact id.
        assertEquals(Uri.parse("content://com.android.contacts/contacts/" + contactId), click(R.id.icon).getData());

        // The label shows the battery level and the device from the friend's data: 70 from the
        // submit and "phone" from registration.
        click(R.id.label_updated);
        assertEquals("Battery: 70%, Device: phone", ShadowToast.getTextOfLatestToast());

        click(R.id.button_ping);
        assertEquals("Location request sent", ShadowToast.getTextOfLatestToast());
        // The ping reaches the server asynchronously, where my id is added to the friend's pings.
        await(() -> friend.user().pings.contains(me.id));

        Intent map = click(R.id.button_map);
        assertEquals(MainActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(friend.id, map.getIntExtra("id", 0));
        // With FLAG_ACTIVITY_CLEAR_TOP an existing MainActivity is brought forward rather than a
        // second one being stacked.
        assertTrue((map.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(a.isFinishing());
    }

    @Test
    public void alertsAndAuxReachTheRowAndTheServer() {
        open();
        click(R.id.button_alerts);
        await(() -> Boolean.TRUE.equals(me.user().alerts.get(friend.id)) && "1".equals(column("alert")));
        click(R.id.button_alerts);
        await(() -> Boolean.FALSE.equals(me.user().alerts.get(friend.id)) && "0".equals(column("alert")));

        // Eight taps on the updated text open nothing; the ninth opens the aux date dialog.
        for (int i = 0; i < 8; i++) click(R.id.textview_updated);
        assertNull(ShadowDialog.getLatestDialog());
        click(R.id.textview_updated);
        Dialog d = ShadowDialog.getLatestDialog();
        ((DatePicker) d.findViewById(R.id.datePicker1)).updateDate(2020, 0, 2);
        d.findViewById(R.id.button_set).performClick();
        await(() -> me.user().aux.containsKey(friend.id));
        long aux = me.user().aux.get(friend.id);
        assertEquals(String.valueOf(aux), column("aux"));
        // aux is held in seconds and is multiplied by 1000 for the formatter, which works in the
        // default time zone.
        assertEquals("2020-01-02", new java.text.SimpleDateFormat("yyyy-MM-dd").format(aux * 1000));

        // The next tap opens the pickers at the stored time; cancel clears it.
        click(R.id.textview_updated);
        Dialog d2 = ShadowDialog.getLatestDialog();
        assertEquals(2020, ((DatePicker) d2.findViewById(R.id.datePicker1)).getYear());
        d2.findViewById(R.id.button_cancel).performClick();
        // Cancel sets aux to 0 both on the server and in the row.
        await(() -> me.user().aux.get(friend.id) == 0 && "0".equals(column("aux")));
    }
}
