/*
 * Drives BadgeActivity, opened with a VIEW intent on the data row of a freshly added contact. A
 * contact whose address belongs to a friend goes straight to ContactActivity. Invite creates a
 * server invite and mails its link. Share-once needs a location, then sends to a single distinct
 * address or asks through a dialog. A web link request fails with an empty hours field and, with 2
 * hours, yields a server link for this user.
 */
package by.dorrovo.splice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.ContactsStandIn;
import standin.SpliceServer;

public class BadgeActivityTest extends AppTestBase {
    private ContactsStandIn contacts;
    private Peer me;

    @Before
    public void setUp() {
        // The contacts provider is registered under the real contacts authority, so the activity's
        // ContactsContract queries reach it.
        contacts = Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
        me = signIn(newEmail("me"));
    }

    /**
     * Each call adds a new contact named Bob with the given emails and phones, then opens the
     * badge on that contact's data row.
     */
    private BadgeActivity badge(String[] emails, String... phones) {
        long id = contacts.addContact("Bob", emails, phones, null);
        return Robolectric.buildActivity(BadgeActivity.class,
                new Intent(Intent.ACTION_VIEW, contacts.dataRowUri(id))).setup().get();
    }

    private Intent sent() {
        Intent[] c = new Intent[1];
        // Outgoing messages arrive wrapped in a chooser; the wrapped EXTRA_INTENT is returned so
        // tests can inspect the actual message.
        await(() -> (c[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CHOOSER, c[0].getAction());
        return c[0].getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void friendsBadgeOpensTheContactScreen() {
        Peer friend = new Peer(newEmail("friend"));
        me.befriend(friend);
        // The friend's row exists only after the update thread has fetched friends. Waiting on the
        // row URI keeps the badge from opening before the row is there.
        CommonUtilities.startUpdateThread(app);
        Uri row = ContentUris.withAppendedId(FriendsProvider.FRIEND_CONTENT_URI, friend.id);
        await(() -> {
            try (Cursor c = app.getContentResolver().query(row, null, null, null, null)) {
                return c.getCount() > 0;
            }
        });
        // The second address is the friend's email, which is what leads the badge to
        // ContactActivity with the friend's id.
        BadgeActivity b = badge(new String[] {"bob@home.example", friend.email});
        assertEquals(friend.id, awaitActivity(ContactActivity.class).getIntExtra("id", 0));
        assertTrue(b.isFinishing());
    }

    @Test
    public void inviteSendsTheInvitationByMail() {
        // A second contact, Anna, is present, so the badge must use Bob's data row and not the
        // only contact in the provider.
        contacts.addContact("Anna", new String[] {"anna@home.example"}, new String[0], null);
        BadgeActivity b = badge(new String[] {"bob@home.example"});
        assertEquals("Bob", b.getTitle().toString());
        b.buttonInvite(null);
        Intent mail = sent();
        // The server is shared by all tests and keeps their invites, so the invite is found by its
        // inviter.
        SpliceServer.Invite i = server.invites.values().stream()
                .filter(v -> v.inviter == me.user()).findFirst().get();
        assertEquals("bob@home.example", i.remoteid);
        assertEquals(Uri.parse("mailto:bob@home.example"), mail.getData());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).trim().endsWith("/invite/" + i.code));
    }

    @Test
    public void shareOnceNeedsALocationAndSendsItToTheOnlyAddress() {
        BadgeActivity b = badge(new String[] {"bob@home.example"});
        b.buttonShareOnce(null);
        // No location is set on the Splice application yet, so the tap only shows a toast and
        // starts nothing.
        assertEquals("Cannot aquire your location", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        ((Splice) app).location = fix(53.5, 27.25);
        b.buttonShareOnce(null);
        Intent mail = sent();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(Uri.parse("mailto:bob@home.example"), mail.getData());
        // The text gives latitude,longitude and an osm.org link at zoom 17, built from the same
        // fix.
        assertEquals("I am @ 53.5,27.25 (http://osm.org/?mlat=53.5&mlon=27.25&zoom=17)",
                mail.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(b.isFinishing());

        // A number listed twice is still one recipient.
        badge(new String[0], "+375291112233", "+375291112233").buttonShareOnce(null);
        assertEquals(Uri.parse("smsto:+375291112233"), sent().getData());

        // With two addresses the badge stays until the user picks one.
        BadgeActivity two = badge(new String[] {"bob@home.example"}, "+375291112244");
        two.buttonShareOnce(null);
        assertFalse(two.isFinishing());
        ((LinearLayout) ShadowDialog.getLatestDialog().findViewById(R.id.items)).getChildAt(1).performClick();
        assertEquals(Uri.parse("smsto:+375291112244"), sent().getData());
        assertTrue(two.isFinishing());
    }

    @Test
    public void webLinkIsSentOrRefused() {
        BadgeActivity b = badge(new String[] {"bob@home.example"});
        EditText hours = b.findViewById(R.id.timeout);
        // With the field empty the request ends in the failure toast, which arrives
        // asynchronously, hence the await.
        hours.setText("");
        b.buttonShareTimeout(null);
        await(() -> "Cannot get web link. Please try later.".equals(ShadowToast.getTextOfLatestToast()));

        hours.setText("2");
        b.buttonShareTimeout(null);
        String text = sent().getStringExtra(Intent.EXTRA_TEXT);
        String prefix = "View my location here: http://127.0.0.1:" + server.port() + "/web/";
        assertTrue(text, text.startsWith(prefix));
        SpliceServer.WebLink w = server.weblinks.get(text.substring(prefix.length()));
        assertSame(me.user(), w.user);
        // Two hours is 7,200,000 ms. The check only asks for more than 5,400,000 ms (1.5 hours)
        // left, which leaves slack for request time.
        assertTrue(w.expires - System.currentTimeMillis() > 3600_000L * 3 / 2);
    }
}
