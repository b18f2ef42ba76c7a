/*
 * Drives LocationService and its broadcast receivers under Robolectric. It watches the shadow
 * LocationManager's registered requests and listeners, the shadow AlarmManager and the app's
 * recorded broadcasts, and reads the server's record for a signed-in Peer through me.user().
 * start() fires the service with an optional "msg" extra and runs it, deliver() pushes a fix into
 * the shadow manager, and sent() finds the map broadcast that a fix produced. Assertions on the
 * server record come only after await() has seen it change.
 */
package by.dorrovo.splice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.ContentUris;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.ContactsContract;

import java.util.Locale;

import com.google.android.gms.location.FusedLocationProviderApi;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import standin.ContactsStandIn;

public class LocationServiceTest extends AppTestBase {
    /**
     * Elapsed-realtime stamp of the last simulated fix. JUnit makes a new instance for each test,
     * so each test starts from zero.
     */
    private long nanos;

    private ShadowLocationManager lm() {
        return shadowOf(app.getSystemService(LocationManager.class));
    }

    /**
     * Interval of the first request registered for the network provider; get(0) throws if the
     * service has registered none.
     */
    private long interval() {
        return lm().getLocationRequests(LocationManager.NETWORK_PROVIDER).get(0).getIntervalMillis();
    }

    private LocationListener listener() {
        return lm().getLocationUpdateListeners().get(0);
    }

    /**
     * Extras are read as key, value pairs: start("forceupdate", "callerid", "42", "calleruser",
     * "Ann") puts callerid=42 and calleruser=Ann. An odd count throws on extras[k + 1].
     */
    private void start(String msg, String... extras) {
        Intent i = new Intent(app, LocationService.class);
        if (msg != null) i.putExtra("msg", msg);
        for (int k = 0; k < extras.length; k += 2) i.putExtra(extras[k], extras[k + 1]);
        app.startService(i);
        runServices();
    }

    // Each fix an hour after the last, so the request's interval lets it through.
    private void deliver(double lat, double lon) {
        Location l = fix(lat, lon);
        // The addition happens before the setter reads nanos, so the first fix is stamped 3 600
        // 000 000 000 ns and the second twice that.
        l.setElapsedRealtimeNanos(nanos += 3600_000_000_000L);
        lm().simulateLocation(l);
    }

    /**
     * reduce keeps the last matching broadcast, and orElseThrow fails the test if no broadcast
     * with that action was sent.
     */
    private Intent sent(String action) {
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction()))
                .reduce((a, b) -> b).orElseThrow();
    }

    @Test
    public void fixGoesToTheServerAndTheMap() {
        Peer me = signIn(newEmail("fix"));
        start(null);
        // The first request asks for a fix every 3 minutes (180 000 ms).
        assertEquals(3 * 60000, interval());
        // German formatting writes decimals with a comma, so the coordinates asserted below only
        // match if the path to the server does not depend on the default locale.
        Locale.setDefault(Locale.GERMANY);
        deliver(53.9, 27.5);
        await(() -> me.user().time > 0);

        assertEquals(53.9, me.user().lat, 1e-6);
        assertEquals(27.5, me.user().lon, 1e-6);
        assertEquals(30, me.user().acc);
        assertEquals(80, me.user().battery);
        assertEquals("", me.user().callerid);
        assertEquals(53.9, sent("spliceMapLocationChanged").getDoubleExtra("lat", 0), 1e-9);
        assertEquals(27.5, sent("spliceMapLocationChanged").getDoubleExtra("lon", 0), 1e-9);
        assertEquals(app.getPackageName(), sent("spliceMapLocationChanged").getPackage());
    }

    @Test
    public void mainScreenStartUpdatesFriendsAndEndsOfflineReports() {
        Peer me = signIn(newEmail("seen"));
        Peer friend = new Peer(newEmail("friend"));
        friend.befriend(me);
        Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
        start(null);
        app.sendBroadcast(new Intent("spliceRealtimeUpdate"));
        await(() -> me.user().offline);

        // Clears the flag on the record directly, so the last assertion can tell whether another
        // offline report arrives once the main screen has started.
        me.user().offline = false;
        start("MainActivityStarted");
        // One row for the friend's id in FriendsProvider shows that the friend list was fetched
        // and stored after MainActivityStarted.
        await(() -> app.getContentResolver().query(ContentUris.withAppendedId(FriendsProvider.FRIEND_CONTENT_URI,
                friend.id), null, null, null, null).getCount() == 1);
        app.sendBroadcast(new Intent("spliceRealtimeUpdate"));
        drain();
        assertFalse(me.user().offline);
    }

    @Test
    public void forcedUpdateSendsOnlyTheNextFixWithTheCaller() {
        Peer me = signIn(newEmail("asked"));
        start(null);
        LocationListener before = listener();
        start("forceupdate", "callerid", "42", "calleruser", "Ann");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Запрос координат от пользователя Ann", ShadowToast.getTextOfLatestToast());
        assertNotSame(before, listener());

        deliver(1, 2);
        await(() -> "42".equals(me.user().callerid));
        deliver(3, 4);
        await(() -> Double.valueOf(3).equals(me.user().lat));
        // Only the first fix after the forced update carries the caller id; the next one, at (3,
        // 4), goes out with an empty one.
        assertEquals("", me.user().callerid);

        start("forceupdate", "callerid", "", "calleruser", "Web");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Запрос координат от пользователя Web (web)", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void updateTriggersRegisterTheRequestAgain() {
        start(null);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        assertEquals(30 * 60000, alarms.peekNextScheduledAlarm().getIntervalMs());
        // Each trigger must make the service register a fresh listener. before is taken anew on
        // each pass, so each wait compares against the listener that this trigger should replace.
        for (Runnable trigger : new Runnable[] {() -> start("InitialUpdate"),
                () -> app.sendBroadcast(new Intent("spliceUpdateAlert")),
                () -> alarms.fireAlarm(alarms.peekNextScheduledAlarm())}) {
            LocationListener before = listener();
            trigger.run();
            await(() -> listener() != before);
        }
        // The stored interval is in minutes: 10 becomes a 600 000 ms request once
        // spliceRestartUpdates is handled.
        CommonUtilities.storeUpdateInterval(app, 10);
        app.sendBroadcast(new Intent("spliceRestartUpdates"));
        await(() -> interval() == 10 * 60000);
    }

    @Test
    public void withoutLocationPermissionTheUserIsSentToTheSplash() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        start(null);
        // A service has no activity task, so it can only start the splash screen with
        // FLAG_ACTIVITY_NEW_TASK.
        assertNotEquals(0, awaitActivity(SplashActivity.class).getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void locationReceiverSubmitsAndTellsTheMap() {
        Peer me = signIn(newEmail("receiver"));
        app.sendBroadcast(new Intent(app, LocationReceiver.class)
                .putExtra(FusedLocationProviderApi.KEY_LOCATION_CHANGED, fix(5, 6)).putExtra("callerid", "9"));
        await(() -> "9".equals(me.user().callerid));
        assertEquals(5, me.user().lat, 1e-6);
        assertEquals(6, sent("spliceMapLocationChanged").getDoubleExtra("lon", 0), 1e-9);
        assertEquals(app.getPackageName(), sent("spliceMapLocationChanged").getPackage());

        app.sendBroadcast(new Intent(app, LocationReceiver.class)
                .putExtra(FusedLocationProviderApi.KEY_LOCATION_CHANGED, fix(7, 8)));
        // Without a callerid extra, the receiver path submits "0", unlike the service path, which
        // sends an empty string.
        await(() -> "0".equals(me.user().callerid));
        // An availability update carries no location.
        new LocationReceiver().onReceive(app, new Intent().putExtra("availability", false));
    }

    @Test
    public void mediaReceiverTakesAnyBroadcastAndDoesNothing() {
        Intent any = new Intent("any.action").setClass(app, MediaReceiver.class);
        assertEquals(1, app.getPackageManager().queryBroadcastReceivers(any, 0).size());
        app.sendBroadcast(any);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
    }
}
