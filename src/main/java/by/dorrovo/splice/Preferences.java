package by.dorrovo.splice;

import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

/**
 * Settings over the app's preferences file: the map type, and the location update interval in
 * minutes, kept as an int by CommonUtilities.
 */
public class Preferences extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getPreferenceManager().setSharedPreferencesName(CommonUtilities.APPNAME);
		addPreferencesFromResource(R.xml.preferences);
		ListPreference interval = (ListPreference) findPreference("updateInterval");
		interval.setValue(String.valueOf(CommonUtilities.getUpdateInterval(this)));
		interval.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				CommonUtilities.storeUpdateInterval(Preferences.this, Integer.parseInt((String) newValue));
				sendBroadcast(new Intent("spliceRestartUpdates"));
				return true;
			}
		});
	}
}
