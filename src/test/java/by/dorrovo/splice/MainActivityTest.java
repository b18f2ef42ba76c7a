/*
 * Builds MainActivity with Robolectric for a signed-in user, with a ContactsStandIn provider and
 * with friends who submit positions through Peer server calls, then works the map, drawers and
 * list fragments as a user would. start() returns only once the map holds the expected number of
 * markers and LocationService is running, so assertions see the first friend fetch. Helpers find
 * markers by their title (the friend's email), tap list rows through their adapters, let drawer
 * animations finish, and take the next activity the screen started.
 */
package by.dorrovo.splice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import standin.ContactsStandIn;
import standin.SpliceServer;

public class MainActivityTest extends AppTestBase {
    private ContactsStandIn contacts;
    private Peer me;

    @Before
    public void setUpUser() {
        // Kept in a field so the invite test can add a contact to pick.
        contacts = Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
        me = signIn(newEmail("me"));
    }

    private Peer friend(String name, double lat, double lon) {
        Peer f = new Peer(newEmail(name));
        me.befriend(f);
        // The submitted acc=20 is what later appears as the 20 m radius of the selected friend's
        // circle.
        f.call("action=submit&lat=" + lat + "&lon=" + lon + "&acc=20&speed=0&battery=70&callerid=0");
        return f;
    }

    private MainActivity start(Intent intent, int markers) {
        MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Both conditions must hold together: with two friends, start(..., 2) returns once two
        // markers exist and the service has been created.
        await(() -> map(a).getMarkers().size() == markers && service(LocationService.class) != null);
        return a;
    }

    private static GoogleMap map(MainActivity a) {
        // The map sits in a child SupportMapFragment (R.id.map) of the fragment tagged "gmap"; a
        // layout change there makes these casts or lookups fail.
        SupportMapFragment f = (SupportMapFragment) a.getSupportFragmentManager().findFragmentByTag("gmap");
        return ((SupportMapFragment) f.getChildFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    private static Marker marker(MainActivity a, Peer p) {
        for (Marker m : map(a).getMarkers()) if (m.getTitle().equals(p.email)) return m;
        throw new AssertionError(p.email);
    }

    private static ListView list(MainActivity a, int id) {
        return ((ListFragment) a.getSupportFragmentManager().findFragmentById(id)).getListView();
    }

    private static void click(ListView l, int position) {
        // Passes the adapter's own view and id for the row, so the list's click listener gets the
        // arguments a real tap would give.
        l.performItemClick(l.getAdapter().getView(position, null, l), position, l.getAdapter().getItemId(position));
    }

    private static DrawerLayout settle(MainActivity a) {
        DrawerLayout d = (DrawerLayout) a.findViewById(R.id.drawer_layout);
        // Five rounds of computeScroll and 300 ms of looper time, 1.5 s in all, let the drawer's
        // slide finish, so isDrawerOpen reports the settled state.
        for (int i = 0; i < 5; i++) {
            d.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }
        return d;
    }

    private static int tip(Bitmap b) {
        // Reads one fixed pixel. The marker test compares it between a drawable resource and a
        // marker icon to tell which frame the icon was drawn on.
        return b.getPixel(22, 50);
    }

    private static void broadcast(MainActivity a, Intent intent) {
        a.sendBroadcast(intent);
        // Receivers registered by the activity run on the main looper, so the looper is idled
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent awaitStarted() {
        Intent[] next = new Intent[1];
        // The one-element array carries the result out of the lambda. getNextStartedActivity
        // removes the intent it returns, so successive calls see successive starts.
        await(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void screenHasActionBarBothDrawersAndTheFriendsAction() {
        MainActivity a = start(new Intent(app, MainActivity.class), 0);
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer) instanceof NavigationDrawerFragment);
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.friends_drawer) instanceof FriendsDrawerFragment);
        assertNotNull(a.getSupportActionBar());
        assertTrue(((Toolbar) a.findViewById(R.id.action_bar)).getMenu().findItem(R.id.action_list).isVisible());

        shadowOf(a).clickMenuItem(R.id.action_list);
        // The list action opens the end-side friends drawer; a back press then closes it instead
        // of finishing the activity.
        assertTrue(settle(a).isDrawerOpen(Gravity.END));
        a.onBackPressed();
        assertFalse(settle(a).isDrawerOpen(Gravity.END));
        assertFalse(a.isFinishing());
    }

    /**
     * Native graphics give real pixels, which the icon comparisons below need.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void friendsAreFetchedAndShownAsMarkersWithDistanceAndAlert() {
        ((Splice) app).location = fix(53.90, 27.56);
        // One degree of latitude is about 111 km, so 0.01 degrees north of the user gives the "1.1
        // km" snippet and 0.0001 degrees gives "11 m".
        Peer far = friend("far", 53.91, 27.56);
        Peer near = friend("near", 53.9001, 27.56);
        // Setting the alert on near is what switches its icon to the markeralert frame.
        me.call("action=setalert&uid=" + near.id + "&alert=1");
        MainActivity a = start(new Intent(app, MainActivity.class), 2);

        Marker m = marker(a, far), alert = marker(a, near);
        assertEquals(53.91, m.getPosition().latitude, 1e-4);
        assertTrue(m.getSnippet(), m.getSnippet().endsWith("\n1.1 km"));
        assertTrue(alert.getSnippet(), alert.getSnippet().endsWith("\n11 m"));
        // below the photo only the frame shows
        assertEquals(tip(BitmapFactory.decodeResource(a.getResources(), R.drawable.marker)), tip(m.getIcon().bitmap));
        assertEquals(tip(BitmapFactory.decodeResource(a.getResources(), R.drawable.markeralert)), tip(alert.getIcon().bitmap));
    }

    @Test
    public void mapTypeFollowsSettingsAtTheNextUpdate() {
        MainActivity a = start(new Intent(app, MainActivity.class), 0);
        GoogleMap map = map(a);
        // Before any map type is chosen, the map shows no base tiles, and tiles come from the
        // OSMCachedTileProvider overlay.
        assertEquals(GoogleMap.MAP_TYPE_NONE, map.getMapType());
        assertTrue(map.getTileOverlays().get(0).getTileProvider() instanceof OSMCachedTileProvider);

        CommonUtilities.getPreferences(app).edit().putString("mapType", "2").commit();
        // The new type is applied only when spliceUpdateReceived arrives; switching to a Google
        // type also removes the tile overlay.
        broadcast(a, new Intent("spliceUpdateReceived"));
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
        assertTrue(map.getTileOverlays().isEmpty());
        CommonUtilities.getPreferences(app).edit().putString("mapType", "3").commit();
        broadcast(a, new Intent("spliceUpdateReceived"));
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
    }

    @Test
    public void cameraGoesToTheFirstRealFixOnly() {
        MainActivity a = start(new Intent(app, MainActivity.class), 0);
        // A broadcast without lat and lon leaves the camera unset. Of the two real fixes, only the
        // first moves the camera, at zoom 15.
        broadcast(a, new Intent("spliceMapLocationChanged"));
        assertNull(map(a).getCameraTarget());
        broadcast(a, new Intent("spliceMapLocationChanged").putExtra("lat", 40.7).putExtra("lon", -74.0));
        broadcast(a, new Intent("spliceMapLocationChanged").putExtra("lat", 50.0).putExtra("lon", 20.0));
        assertEquals(40.7, map(a).getCameraTarget().latitude, 1e-9);
        assertEquals(-74.0, map(a).getCameraTarget().longitude, 1e-9);
        assertEquals(15, map(a).getCameraZoom(), 0);
    }

    @Test
    public void askedFriendIsCentredAndTapsShowCircleAndContact() {
        Peer f = friend("asked", 53.91, 27.56);
        Peer o = friend("other", 52.0, 23.0);
        // The "id" extra selects a friend: the map centres on that friend at zoom 15, opens the
        // friend's info window and draws one accuracy circle.
        MainActivity a = start(new Intent(app, MainActivity.class).putExtra("id", f.id), 2);
        GoogleMap map = map(a);
        assertEquals(53.91, map.getCameraTarget().latitude, 1e-4);
        assertEquals(15, map.getCameraZoom(), 0);
        assertTrue(marker(a, f).isInfoWindowShown());
        assertEquals(20, map.getCircles().get(0).getRadius(), 0);

        // Tapping another marker moves the camera and replaces the circle rather than adding a
        // second one.
        map.clickMarker(marker(a, o));
        assertEquals(52.0, map.getCameraTarget().latitude, 1e-4);
        assertEquals(1, map.getCircles().size());
        assertEquals(52.0, map.getCircles().get(0).getCenter().latitude, 1e-4);
        map.clickInfoWindow(marker(a, f));
        Intent contact = awaitActivity(ContactActivity.class);
        assertEquals(f.id, contact.getIntExtra("id", 0));
    }

    @Test
    public void friendsDrawerListsFriendsAndTapMovesTheMap() {
        Peer f = friend("anna", 53.91, 27.56);
        friend("bob", 52.0, 23.0);
        MainActivity a = start(new Intent(app, MainActivity.class), 2);
        ListView l = list(a, R.id.friends_drawer);
        assertEquals(2, l.getAdapter().getCount());
        shadowOf(a).clickMenuItem(R.id.action_list);
        settle(a);

        // Tapping a row closes the friends drawer and centres the map on that friend; here row 0
        // is anna.
        click(l, 0);
        assertFalse(settle(a).isDrawerOpen(Gravity.END));
        assertEquals(53.91, map(a).getCameraTarget().latitude, 1e-4);
    }

    @Test
    public void navigationDrawerOpensAndSharesLocationOrOpensSettings() {
        MainActivity a = start(new Intent(app, MainActivity.class), 0);
        shadowOf(a).clickMenuItem(android.R.id.home);
        assertTrue(settle(a).isDrawerOpen(Gravity.START));
        a.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertFalse(settle(a).isDrawerOpen(Gravity.START));
        a.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertTrue(settle(a).isDrawerOpen(Gravity.START));

        ListView nav = list(a, R.id.navigation_drawer);
        // Row 0 shares the location. With no fix yet it only shows a toast; with a fix it starts a
        // chooser around ACTION_SEND with an osm.org link, where 53.90 appears as 53.9.
        click(nav, 0);
        assertEquals(a.getString(R.string.msg_no_location), ShadowToast.getTextOfLatestToast());
        ((Splice) app).location = fix(53.9, 27.56);
        click(nav, 0);
        Intent chooser = awaitStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("http://osm.org/?mlat=53.9&mlon=27.56&zoom=17"));
        click(nav, 2);
        awaitActivity(Preferences.class);
    }

    @Test
    public void invitePicksContactSendsEmailOnceThenSaysAlreadyInvited() {
        String email = newEmail("pal");
        long id = contacts.addContact("Pal", new String[] {email}, new String[0], null);
        MainActivity a = start(new Intent(app, MainActivity.class), 0);
        // Row 1 starts an invitation by asking to pick a contact.
        click(list(a, R.id.navigation_drawer), 1);
        Intent pick = awaitStarted();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.getData());
        Intent data = new Intent().setData(Uri.parse(ContactsContract.Contacts.CONTENT_URI + "/" + id));
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, data);

        Intent chooser = awaitStarted();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + email, mail.getDataString());
        String code = null;
        // The invite code is looked up on the server by the picked email. If none is found, code
        // stays null and the text check fails.
        for (SpliceServer.Invite i : server.invites.values()) if (i.remoteid.equals(email)) code = i.code;
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("http://splice.example/invite/" + code));

        // Delivering the same pick again, after the invite exists on the server, ends in the
        // already-invited toast.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, data);
        await(() -> "This contact is already invited".equals(ShadowToast.getTextOfLatestToast()));
    }
}
