/*
 * Checks that crash reports are written to the reports folder and leave it only once the server
 * accepts them. One test has the update thread crash while no contacts provider is installed. It
 * then sees the report submitted on the next main-screen start. The other calls the handler
 * directly: it checks the crash is passed on to the previous default handler and that reports
 * signed with a wrong salt stay kept.
 */
package by.dorrovo.splice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;

import standin.ContactsStandIn;

public class ExceptionHandlerTest extends AppTestBase {

    private int kept() {
        File[] reports = new File(app.getFilesDir(), "reports").listFiles();
        return reports == null ? 0 : reports.length;
    }

    private void mainScreenStarted() {
        // The msg extra MainActivityStarted is handled by LocationService, and runServices
        // delivers it before returning.
        app.startService(new Intent(app, LocationService.class).putExtra("msg", "MainActivityStarted"));
        runServices();
    }

    @Test
    public void failedFriendsUpdateIsSentOnTheNextStart() {
        Peer me = signIn(newEmail("crash"));
        new Peer(newEmail("pal")).befriend(me);
        int before = server.reports.size();
        mainScreenStarted();
        await(() -> kept() == 1);

        // With contacts available the second start does not crash again, so server.reports grows
        // by exactly one.
        Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
        mainScreenStarted();
        await(() -> kept() == 0);
        assertEquals(before + 1, server.reports.size());
        String report = server.reports.get(before);
        assertTrue(report.startsWith("Version: 1.0.944\n"));
        assertTrue(report.contains("NullPointerException"));
        assertTrue(report.contains("UpdateThread"));
    }

    @Test
    public void reportsAreKeptAndHandedOnUntilTheServerTakesThem() {
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] handedOn = new Throwable[1];
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn[0] = e);
        RuntimeException crash = new RuntimeException("crash");
        try {
            ExceptionHandler.inContext(app).uncaughtException(Thread.currentThread(), crash);
        } finally {
            // The previous default handler is restored in finally so later tests keep it.
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        assertSame(crash, handedOn[0]);
        // A null thread is accepted; the report's Thread line is then left empty.
        ExceptionHandler.reportOnlyHandler(app).uncaughtException(null, new IllegalStateException());
        assertEquals(2, kept());

        signIn(newEmail("salty"));
        // A wrong salt gets both signed submits answered with 403, so neither report is deleted.
        CommonUtilities.storeSalt(app, "wrong");
        ExceptionHandler.submit(app);
        // A later request finishes after both reports were answered with 403.
        drain();
        // Idles once more so any response callbacks posted to the main looper run before the count
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, kept());
        // Confirms the server answers an unsigned post with 403, a code that submit does not treat
        // as acceptance.
        assertEquals(403, (int) Http.post(server.api(), "").getCode());
    }
}
