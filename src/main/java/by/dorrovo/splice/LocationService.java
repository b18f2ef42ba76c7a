/*
 * Runs in the background, keeps fused location updates going through a GoogleApiClient and reports
 * every fix it receives. onCreate registers three broadcast receivers, sets a 30-minute repeating
 * alarm that restarts the service with the action "PeriodicUpdate", and builds the client;
 * onStartCommand then dispatches on the intent's "msg" extra or action. Every request goes through
 * startLocationUpdates, which registers a periodic request if the client is connected and
 * otherwise calls connect, whose onConnected callback calls it again. onLocationChanged stores the
 * fix on the application, passes it with the pending callerid to CommonUtilities and broadcasts it
 * to the map. isForeground and suspendTimer track whether MainActivity is visible, with a
 * 45-second grace period after it stops.
 */
package by.dorrovo.splice;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.Timer;
import java.util.TimerTask;

public class LocationService extends Service implements LocationListener,
		GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks {

	private static final int LOCATION_INTERVAL = 10;
	/**
	 * Minimum movement in metres passed to setSmallestDisplacement, so the periodic request skips
	 * fixes closer than 100 m to the last one.
	 */
	private static final float LOCATION_DISTANCE = 100f;
	private static final String TAG = "SPLICE";
	/**
	 * Non-null only while the 45-second offline countdown after "MainActivityStopped" is pending;
	 * onStartCommand uses this to tell a quick return of the activity from a fresh start.
	 */
	private Timer suspendTimer = null;
	private boolean isForeground = false;
	private AlarmManager am;
	private GoogleApiClient mLocationClient;
	private LocationRequest mSingleRequest;
	private LocationRequest mPeriodicRequest;
	private boolean mInProgress;
	private MediaPlayer mMediaPlayer;
	private Boolean initialUpdateRequested = false;
	/**
	 * Id of the user who forced an update; onLocationChanged sends it with the next fix and then
	 * clears it, so later fixes carry "".
	 */
	private String callerid = "";

	/**
	 * Reports the device as offline (src=gcm) through a signed request, but only while the
	 * activity is not in the foreground.
	 */
	private BroadcastReceiver mRealtimeUpdate = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (!isForeground) {
				AsyncHttp.get(CommonUtilities.signRequest(
						"action=offline&src=gcm", LocationService.this));
			}
		}
	};

	/**
	 * Rebuilds the periodic request so it picks up the current value from getUpdateInterval.
	 */
	private BroadcastReceiver mRestartUpdates = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			LocationService.this.stopLocationUpdates();
			LocationService.this.startLocationUpdates();
		}
	};

	private BroadcastReceiver mUpdateAlert = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			LocationService.this.requestSingleUpdate();
		}
	};

	@Override
	public int onStartCommand(Intent _intent, int flags, int startId) {
		super.onStartCommand(_intent, flags, startId);
		CommonUtilities.device = Build.MODEL;
		CommonUtilities.email = CommonUtilities.getUserEmail(this);
		// A sticky service restarted by the system gets a null intent, so updates are simply
		// re-registered.
		if (_intent == null) {
			stopLocationUpdates();
			startLocationUpdates();
		} else {

			String action = _intent.getAction();
			String msg = _intent.getStringExtra("msg");
			if ("MainActivityStarted".equals(msg)) {

				// A pending timer means the activity came back within the grace period, so
				// cancelling it avoids the offline report; otherwise, on a first start or after
				// the timer has run, the update thread is started and the exception handler is
				// submitted.
				if (suspendTimer != null) {
					suspendTimer.cancel();
					suspendTimer.purge();
					suspendTimer = null;
				} else {
					CommonUtilities.startUpdateThread(this);
					ExceptionHandler.submit(getApplicationContext());
				}
				isForeground = true;
			} else if ("MainActivityStopped".equals(msg)) {
				// After 45 s the server is told the user is offline (src=timer), unless the flag
				// was already cleared.
				suspendTimer = new Timer();
				suspendTimer.schedule(new TimerTask() {

					@Override
					public void run() {

						if (isForeground) {
							AsyncHttp
									.get(CommonUtilities.signRequest(
											"action=offline&src=timer",
											LocationService.this));
						}
						isForeground = false;
						suspendTimer = null;
					}
				}, 45000);
			} else if ("PeriodicUpdate".equals(action)) {
				requestSingleUpdate();
			}
			else if ("forceupdate".equals(msg)) {
				try {
					callerid = _intent.getStringExtra("callerid");
					String calleruser = _intent.getStringExtra("calleruser");
					// An empty callerid marks the request as coming from the web, which the toast
					// notes by adding a suffix.
					toast("Запрос координат от пользователя "+calleruser+("".equals(callerid) ? " (web)" : ""));
					requestSingleUpdate(callerid);
				} catch (Exception e) {
					toast(e.toString());
					e.printStackTrace();
				}
			} else if ("InitialUpdate".equals(msg)) {
				requestSingleUpdate();
			} else {
				// Any other start, such as the extra-less one from MainActivity.onCreate, only
				// connects the client; onConnected then starts the updates.
				mLocationClient.connect();
			}
		}

		// START_STICKY makes the system recreate the service after killing it, delivering the null
		// intent handled above.
		return Service.START_STICKY;
	}

	@Override
	public void onLocationChanged(Location location) {
		((Splice) getApplication()).location = location;
		CommonUtilities.locationUpdated(this, location, callerid);
		// Cleared here so only the first fix after a forced request is attributed to the caller.
		callerid="";

		Intent intent2 = new Intent("spliceMapLocationChanged");
		// setPackage keeps the broadcast inside this app.
		intent2.setPackage(getPackageName());
		intent2.putExtra("lat", location.getLatitude());
		intent2.putExtra("lon", location.getLongitude());
		intent2.putExtra("avg", 0);
		this.sendBroadcast(intent2);

	}

	public void toast(final String s) {
		// mHandler is created on the main thread in onCreate, so posting to it lets a toast be
		// requested from any thread.
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				Toast.makeText(LocationService.this, s, Toast.LENGTH_LONG).show();
			}
		});
	}
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private Handler mHandler;

	@Override
	public void onConnectionFailed(ConnectionResult arg0) {

	}

	private void requestSingleUpdate() {
		requestSingleUpdate("");
	}

	/**
	 * Removing the listener and disconnecting make startLocationUpdates find the client
	 * disconnected and call connect, so a fresh periodic request is registered in onConnected and
	 * its next fix reports callerid.
	 */
	private void requestSingleUpdate(String callerid) {
		this.callerid = callerid;
		stopLocationUpdates();
		mLocationClient.disconnect();
		startLocationUpdates();
	}

	@Override
	public void onConnected(Bundle arg0) {
		startLocationUpdates();

	}

	@Override
	public void onConnectionSuspended(int arg0) {

	}

	/**
	 * In response to a request to start updates, send a request to Location
	 * Services
	 */
	private void startLocationUpdates() {
		if (mLocationClient.isConnected()) {
			Log.d("Splice", "Location updates started");
			int every = CommonUtilities.getUpdateInterval(getApplicationContext());
			// The interval is in minutes: every=5 gives 5 × 60000L = 300000 ms. The long literal
			// keeps the product from overflowing int. Fixes come at most once a minute and only
			// after 100 m of movement.
			mPeriodicRequest = LocationRequest.create()
					.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
					.setInterval(every * 60000L).setFastestInterval(60000)
					.setSmallestDisplacement(LOCATION_DISTANCE);

			try {
				LocationServices.FusedLocationApi.requestLocationUpdates(
						mLocationClient, mPeriodicRequest, this);
			} catch (SecurityException e) {
				// Thrown when location permission is missing; the splash screen is opened instead,
				// and NEW_TASK is required to start an activity from a service.
				startActivity(new Intent(this, SplashActivity.class)
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}
		} else {
			Log.d("Splice", "Connecting to google services...");
			mLocationClient.connect();
		}
	}

	/**
	 * In response to a request to stop updates, send a request to Location
	 * Services
	 */
	private void stopLocationUpdates() {

		// If the client is connected
		if (mLocationClient.isConnected()) {
			LocationServices.FusedLocationApi.removeLocationUpdates(
					mLocationClient, this);
		}

	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Each receiver only accepts broadcasts from senders holding the app's C2D_MESSAGE
		// permission.
		registerReceiver(mUpdateAlert, new IntentFilter("spliceUpdateAlert"),
				Manifest.permission.C2D_MESSAGE, null);
		registerReceiver(mRealtimeUpdate, new IntentFilter(
				"spliceRealtimeUpdate"), Manifest.permission.C2D_MESSAGE, null);
		registerReceiver(mRestartUpdates, new IntentFilter(
				"spliceRestartUpdates"), Manifest.permission.C2D_MESSAGE, null);

		mHandler = new Handler();
		// 30 × 60 × 1000 = 1800000 ms; the first alarm fires one period from now and wakes the
		// device, starting this service with action "PeriodicUpdate".
		long period = 30 * 60 * 1000;
		Intent intent = new Intent("PeriodicUpdate", null, this,
				LocationService.class);
		PendingIntent pIntent = PendingIntent.getService(this, 0, intent, 0);
		am = (AlarmManager) getSystemService(ALARM_SERVICE);

		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime() + period, period, pIntent);

		try {
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
			mMediaPlayer
					.setDataSource(this,
							Uri.parse("android.resource://by.dorrovo.splice/"
									+ R.raw.alert));
			mMediaPlayer.setLooping(false);
			mMediaPlayer.prepare();

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Built but not connected here; the connection starts on the first onStartCommand.
		mLocationClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API).build();

	}

	@Override
	public void onDestroy() {
		// Listener removal comes before disconnect because stopLocationUpdates does nothing once
		// the client is disconnected.
		stopLocationUpdates();
		mLocationClient.disconnect();
		unregisterReceiver(mUpdateAlert);
		unregisterReceiver(mRealtimeUpdate);
		unregisterReceiver(mRestartUpdates);
		mMediaPlayer.release();

		super.onDestroy();
	}

}
