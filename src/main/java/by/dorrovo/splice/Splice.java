/*
 * Application subclass holding app-wide state, the visible chat user and the last location, and
 * installing the global uncaught-exception handler.
 */
package by.dorrovo.splice;

import android.app.Application;
import android.location.Location;

public class Splice extends Application {
	public int chatVisibleUser = 0;
	public Location location = null;

	@Override
	public void onCreate() {
	    Thread.setDefaultUncaughtExceptionHandler(ExceptionHandler.inContext(getApplicationContext()));
	    super.onCreate();
	} 
}
