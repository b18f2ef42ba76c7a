/*
 * Declares a broadcast receiver whose onReceive ignores every intent.
 */
package by.dorrovo.splice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MediaReceiver extends BroadcastReceiver {

	public void onReceive(Context context, Intent intent) {
	}
}
