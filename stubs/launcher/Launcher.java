// The app's start here: plays the phone and its home screen under Robolectric, the app's host.
// Run: mvn -B test -Dtest=Launcher -Dsplice.account=you@example.com
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import by.dorrovo.splice.R;
import by.dorrovo.splice.SplashActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Drives the app under Robolectric as a phone's home screen would: it seeds an account, a contact,
 * battery state, permissions and the alert sound, launches SplashActivity, answers its permission
 * request, feeds a location fix and opens the drawers. run pumps the main looper and starts
 * whatever services and activities the app queued, and screenshot prints each screen's texts and
 * saves a PNG under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_CONTACTS,
            Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_PHONE_STATE};
    private static SpliceServer server;

    private Application app;
    private ActivityController<? extends Activity> front;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int screens;

    @BeforeClass
    public static void startServer() throws Exception {
        server = SpliceServer.start(Integer.getInteger("splice.port", 0));
        System.setProperty("splice.api", server.api());
        System.setProperty("splice.tiles", server.tiles());
        System.out.println("Stand-in server: " + server.api());
    }

    @Test
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        String account = System.getProperty("splice.account", "user@example.com");
        shadowOf(AccountManager.get(app)).addAccount(new Account(account, "com.google"));
        ContactsStandIn contacts = Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
        contacts.addContact("Anna", new String[] {"anna@example.com"}, new String[] {"+375291234567"}, null);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        shadowOf(app).grantPermissions(PERMISSIONS);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app,
                Uri.parse("android.resource://by.dorrovo.splice/" + R.raw.alert)), new ShadowMediaPlayer.MediaInfo(100, 0));

        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, SplashActivity.class);
        show(Robolectric.buildActivity(SplashActivity.class, home).setup());
        int[] granted = new int[PERMISSIONS.length];
        java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        // The answer always uses request code 123 and grants every permission, unlike Android,
        // which returns the code the app passed with its request along with the user's choices.
        front.get().onRequestPermissionsResult(123, PERMISSIONS, granted);
        run(20000, () -> !(front.get() instanceof SplashActivity));

        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(53.9023);
        fix.setLongitude(27.5619);
        fix.setAccuracy(25);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        run(3000, () -> false);
        screenshot("map");

        if (front.get().findViewById(R.id.drawer_layout) instanceof DrawerLayout) {
            DrawerLayout drawer = front.get().findViewById(R.id.drawer_layout);
            shadowOf(front.get()).clickMenuItem(android.R.id.home);
            settle(drawer);
            screenshot("navigation drawer");
            shadowOf(front.get()).clickMenuItem(R.id.action_list);
            settle(drawer);
            screenshot("friends drawer");
            drawer.closeDrawers();
            settle(drawer);
        }
        System.out.println("Screens saved in target/screens/");
    }

    /** Runs the main looper and follows what the app starts, until done() or the time is up. */
    private void run(long millis, java.util.function.BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end && !done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next;
            while ((next = shadowOf(app).getNextStartedService()) != null) startService(next);
            if ((next = shadowOf(app).getNextStartedActivity()) != null) startActivity(next);
            Thread.sleep(20);
        }
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> service = services.get(name);
        if (service == null) {
            service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            services.put(name, service);
        }
        // The start id is the number of distinct services started so far, so repeat starts of one
        // service reuse an id, unlike Android, which gives each start request a new one.
        service.withIntent(intent).startCommand(0, services.size());
    }

    @SuppressWarnings("unchecked")
    private void startActivity(Intent intent) throws Exception {
        // An intent with no component is only printed and dropped, unlike Android, which would
        // resolve it to a matching activity.
        if (intent.getComponent() == null) {
            System.out.println("The app hands on to another app: " + intent);
            return;
        }
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> previous = front;
        previous.pause();
        show(Robolectric.buildActivity(cls, intent).setup());
        previous.stop();
        if (previous.get().isFinishing()) previous.destroy();
    }

    private void show(ActivityController<? extends Activity> activity) throws Exception {
        front = activity;
        shadowOf(Looper.getMainLooper()).idle();
        screenshot(activity.get().getClass().getSimpleName());
    }

    private void settle(DrawerLayout drawer) {
        for (int i = 0; i < 50; i++) {
            drawer.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        }
    }

    /** Prints the front screen's title and visible texts and saves it as a PNG. */
    private void screenshot(String what) throws Exception {
        View root = front.get().getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("== Screen: " + front.get().getTitle() + " (" + what + ")");
        for (String text : texts) System.out.println("   " + text);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, String.format("%02d-%s.png", ++screens, what.replace(' ', '-')));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
