/*
 * Works the Preferences screen by tapping list rows and the items of the dialogs they open.
 * LocationService is already running, so a changed update interval can be seen re-registering its
 * location request.
 */
package by.dorrovo.splice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.ListPreference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class PreferencesTest extends AppTestBase {

    private Preferences open() {
        return Robolectric.buildActivity(Preferences.class).setup().get();
    }

    // Taps the setting's row, then the item in its dialog.
    private void choose(Preferences screen, int row, int item) {
        // Rows and dialog items are addressed by position only; the asserts below show that row 0
        // is the map type and row 1 the update interval.
        screen.getListView().performItemClick(null, row, row);
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void choicesAreStoredAndUpdatesRestartWithTheNewInterval() {
        app.startService(new Intent(app, LocationService.class));
        runServices();
        Preferences screen = open();
        // The third map-type item (index 2) stores 3; storeMapType then checks the round trip
        // directly.
        choose(screen, 0, 2);
        assertEquals(3, CommonUtilities.getMapType(app));
        CommonUtilities.storeMapType(app, 2);
        assertEquals(2, CommonUtilities.getMapType(app));

        choose(screen, 1, 3);
        assertEquals(10, CommonUtilities.getUpdateInterval(app));
        LocationManager lm = app.getSystemService(LocationManager.class);
        await(() -> shadowOf(lm).getLocationRequests(LocationManager.NETWORK_PROVIDER).get(0).getIntervalMillis() == 600000);
        // A reopened screen shows the choice, stored as the string "10".
        assertEquals("10", ((ListPreference) open().findPreference("updateInterval")).getValue());
    }
}
