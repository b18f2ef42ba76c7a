/*
 * Runs SplashActivity's registration with a Google account placed in the shadow AccountManager. It
 * checks what reaches the server and the app's stored settings: user id, email, salt, push token
 * and pending invite. start() builds the activity and calls its permission callback directly, so
 * registration goes ahead without a system dialog, and each test then waits for MainActivity to be
 * started.
 */
package by.dorrovo.splice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.net.Uri;

import com.google.firebase.iid.FirebaseInstanceId;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SplashActivityTest extends AppTestBase {

    private SplashActivity start(Intent intent, String account) {
        // Each call adds one more account, so a second call in the same test leaves two.
        shadowOf(AccountManager.get(app)).addAccount(new Account(account, "com.google"));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        splash.onRequestPermissionsResult(123, new String[0], new int[0]);
        return splash;
    }

    @Test
    public void firstStartRegistersSendsTokenAndOpensTheMap() {
        String email = newEmail("first");
        start(new Intent(app, SplashActivity.class), email);
        awaitActivity(MainActivity.class);

        assertEquals(String.valueOf(server.users.get(email).id), CommonUtilities.getUserId(app));
        assertEquals(email, CommonUtilities.getUserEmail(app));
        // The salt the server stored for this instance must equal the one saved locally.
        assertEquals(server.users.get(email).instances.get(0).salt, CommonUtilities.getSalt(app));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), server.users.get(email).instances.get(0).token);

        // A later start goes straight to the map, though two accounts would leave the choice open.
        start(new Intent(app, SplashActivity.class), newEmail("second"));
        awaitActivity(MainActivity.class);
    }

    @Test
    public void withoutAPushTokenRegistrationWaitsForIt() throws Exception {
        Field token = FirebaseInstanceId.class.getDeclaredField("token");
        token.setAccessible(true);
        // Clears the private token field by reflection and puts the saved value back in finally,
        // so a failing assert cannot leave later tests without a token.
        Object real = token.get(FirebaseInstanceId.getInstance());
        String email = newEmail("early");
        token.set(FirebaseInstanceId.getInstance(), null);
        try {
            start(new Intent(app, SplashActivity.class), email);
            // A stored user id shows that registration finished; the server record is checked
            // after drain() to confirm that no token was sent.
            await(() -> !CommonUtilities.getUserId(app).isEmpty());
            drain();
            assertNull(server.users.get(email).instances.get(0).token);
        } finally {
            token.set(FirebaseInstanceId.getInstance(), real);
        }
        // The token is restored before regIdAcquired is sent, so the late registration sends the
        // real value and then opens the map.
        app.sendBroadcast(new Intent("regIdAcquired"));
        awaitActivity(MainActivity.class);
        assertEquals(real, server.users.get(email).instances.get(0).token);
    }

    @Test
    public void invitationLinkIsAcceptedAfterRegistration() {
        Peer friend = new Peer(newEmail("inviter"));
        String email = newEmail("invited");
        // The inviter creates an invite for the new email and gets its code back from the server.
        String code = friend.call("action=invite&service=email&remoteid=" + email + "&name=Bob");
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://splice.example/invite/" + code)), email);
        awaitActivity(MainActivity.class);

        assertEquals("Invitation accepted", ShadowToast.getTextOfLatestToast());
        assertTrue(friend.user().friends.containsKey(server.users.get(email).id));
        // Accepting the invite clears the stored pending code.
        assertEquals("", CommonUtilities.getPendingInvite(app));
    }

    @Test
    public void unknownInvitationIsKeptAndTheMapStillOpens() {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://splice.example/invite/ZZZZZ")), newEmail("lost"));
        awaitActivity(MainActivity.class);

        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals("ZZZZZ", CommonUtilities.getPendingInvite(app));
    }
}
