/*
 * Handles fused location updates delivered as a broadcast. It passes the Location, with a callerid
 * defaulting to "0", to CommonUtilities.locationUpdated, then rebroadcasts the latitude and
 * longitude inside the app as spliceMapLocationChanged with avg 0. The map fragment uses that
 * second broadcast to place its camera on first start.
 */
package by.dorrovo.splice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.LocationServices;

public class LocationReceiver extends BroadcastReceiver {
	@Override
	  public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();
	        FusedLocationProviderApi fusedLocationProviderApi = LocationServices.FusedLocationApi;
	        //process location information you receive from the location provider
	        Location location = (Location) extras.get(FusedLocationProviderApi.KEY_LOCATION_CHANGED);
	        // Intents without a location under KEY_LOCATION_CHANGED are ignored.
	        if (location == null) {
	        	return;
	        }
	        String callerid = "0";
	        if (intent.hasExtra("callerid")) {
				callerid = intent.getStringExtra("callerid");
			}
	        CommonUtilities.locationUpdated(context, location, callerid);
	        // create new Intent with the updated location
	        Intent i = new Intent("spliceMapLocationChanged");
	        // Limits delivery to receivers in this app's own package.
	        i.setPackage(context.getPackageName());
	        i.putExtra("lat", location.getLatitude());
	        i.putExtra("lon", location.getLongitude());
	        // avg 0 tells the map's location receiver that its first-start centring is done.
	        i.putExtra("avg", 0);
	        context.sendBroadcast(i);
	  }		
}
