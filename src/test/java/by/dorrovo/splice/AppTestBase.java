/*
 * Provides the fixture for the app's tests. One SpliceServer is started per JVM, and its API and
 * tile addresses are published as system properties. Each test then gets a device with a battery
 * broadcast and location, contacts, accounts and phone-state permissions granted. Helpers register
 * server users as Peers, sign the app in as one of them, and pump the main looper and started
 * services until a condition holds. Tests call signIn before starting app work, and wait with
 * await or drain for asynchronous replies.
 */
package by.dorrovo.splice;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Looper;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standin.SpliceServer;

/**
 * The device and the stand-in server that the app's tests run against.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static SpliceServer server;
    private static int users;

    Application app;
    final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();

    @BeforeClass
    public static void startServer() throws Exception {
        // @BeforeClass runs again for every subclass; the null check keeps a single server and a
        // single pair of property values for the whole run.
        if (server == null) {
            server = SpliceServer.start(0);
            System.setProperty("splice.api", server.api());
            System.setProperty("splice.tiles", server.tiles());
        }
    }

    @Before
    public void setUpDevice() {
        app = RuntimeEnvironment.getApplication();
        // The broadcast is sticky, so code registering for ACTION_BATTERY_CHANGED reads it back at
        // once. Level 40 of scale 50 means 80%.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 50));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_CONTACTS,
                Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_PHONE_STATE);
    }

    static String newEmail(String name) {
        return name + (++users) + "@example.com";
    }

    static Location fix(double lat, double lon) {
        Location l = new Location("network");
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(30);
        return l;
    }

    /** A user of the server on a phone of its own. */
    static class Peer {
        final String email;
        final String instanceId, salt;
        final int id;

        Peer(String email) {
            this.email = email;
            // The register2 answer is one line with three space-separated fields: instance id,
            // salt and numeric user id.
            String[] r = Http.get(server.api() + "?action=register2&device=phone&deviceid=" + email
                    + "&version=1&service=email&remoteid=" + email + "&displayname=").getData().trim().split(" ");
            instanceId = r[0];
            salt = r[1];
            id = Integer.parseInt(r[2]);
        }

        HttpResponse request(String params) {
            try {
                // The hash is MD5 over the salt followed by exactly these params, so changing the
                // order of parameters changes the hash. %032x keeps leading zeros; a digest
                // starting with byte 0x0a gives "0a..." and stays 32 characters long.
                byte[] md5 = MessageDigest.getInstance("MD5").digest((salt + params).getBytes());
                String hash = String.format("%032x", new BigInteger(1, md5));
                return Http.get(server.api() + "?" + params + "&hash=" + hash + "&id=" + instanceId);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }

        String call(String params) {
            return request(params).getData().trim();
        }

        void befriend(Peer other) {
            // The invite call answers with the invite code, which the other peer then passes to
            // its own accept call.
            other.call("action=accept&invite=" + call("action=invite&service=email&remoteid=" + other.email + "&name=x"));
        }

        SpliceServer.User user() {
            return server.users.get(email);
        }
    }

    /** The app's user, registered as SplashActivity leaves it. */
    Peer signIn(String email) {
        // Stores this peer's instance id, salt, user id and email, plus a registration token,
        // through CommonUtilities, so the app's own signed requests go out as this user. The start
        // count is raised once.
        Peer me = new Peer(email);
        CommonUtilities.storeInstanceId(app, me.instanceId);
        CommonUtilities.storeSalt(app, me.salt);
        CommonUtilities.storeUserId(app, String.valueOf(me.id));
        CommonUtilities.storeUserEmail(app, email);
        CommonUtilities.storeRegistrationId(app, "token");
        CommonUtilities.incStartCount(app);
        return me;
    }

    /** Runs the main looper and the services the app starts until the condition holds. */
    void await(BooleanSupplier condition) {
        // Gives up after ten seconds. Each round idles the main looper so posted callbacks run,
        // starts any queued services, and then checks the condition. The 10 ms sleep leaves
        // background threads time to progress.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            runServices();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the loop early and falls through to fail.
                break;
            }
        }
        fail("timed out");
    }

    /** Waits until a request sent now has its answer, so requests sent before it were answered too. */
    void drain() {
        shadowOf(Looper.getMainLooper()).idle();
        boolean[] done = {false};
        // Only the arrival of a response matters; its content is ignored. done is an array so the
        // lambda can set it.
        AsyncHttp.get(server.api(), r -> done[0] = true);
        await(() -> done[0]);
    }

    /** Waits until the app starts the given activity, passing over other started screens. */
    Intent awaitActivity(Class<?> cls) {
        Intent[] started = new Intent[1];
        await(() -> {
            Intent next;
            // Started activities of other classes are consumed here and lost, so a later call
            // cannot find them.
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(cls.getName())) {
                    started[0] = next;
                    return true;
                }
            }
            return false;
        });
        return started[0];
    }

    @SuppressWarnings("unchecked")
    void runServices() {
        Intent intent;
        // Robolectric only records startService calls; this loop drains that queue. Each service
        // class is built and created once, and its controller is reused, so later intents reach
        // the same instance through onStartCommand. Every command gets flags 0 and start id 1.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                // Needs explicit intents; an intent without a component fails here.
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                ServiceController<? extends Service> c = services.get(cls);
                if (c == null) services.put(cls, c = Robolectric.buildService(cls, intent).create());
                c.withIntent(intent).startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        // Works only for a class already started through runServices; otherwise services.get gives
        // null.
        return (T) services.get(cls).get();
    }
}
