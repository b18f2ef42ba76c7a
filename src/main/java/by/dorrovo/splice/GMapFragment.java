/*
 * Shows friends' positions as photo markers on a map and rebuilds them from the friends content
 * provider on resume and whenever a broadcast reports fresh data. onResume registers four
 * receivers, which onPause unregisters, and fetches the child map. updateMap clears the map,
 * applies the tile source for the stored map type, draws each visible friend's photo into a framed
 * icon and records each marker under its row _id. That markers table leads map clicks back to
 * friend ids, which the accuracy circle and the contact screen use. firstStart decides whether the
 * camera jumps or animates, and showMarkerId names one friend to focus on during the next refresh.
 */
package by.dorrovo.splice;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.io.ByteArrayInputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class GMapFragment extends SupportMapFragment  implements GoogleMap.OnMarkerClickListener {
	public static final String TAG = "gmap";
	MapView mMapView;
	/**
	 * Codes compared with CommonUtilities.getMapType in updateMap; any other value matches no
	 * case, so no tile overlay is added and the map type set earlier stays.
	 */
	final int MAPTYPE_OSM = 1;
	final int MAPTYPE_GOOGLEMAP = 2;
	final int MAPTYPE_GOOGLESAT = 3;
	
	private GoogleMap mMap;
	/**
	 * Rebuilt on every updateMap; the click handlers scan it to turn a clicked Marker back into
	 * its friend id.
	 */
	private HashMap<Integer,Marker> markers = new HashMap<Integer,Marker>();
	private int maptype = MAPTYPE_OSM;
	private Cursor cursor = null;
	/**
	 * Only one accuracy circle exists at a time: updateCircle removes the previous one before
	 * adding a new one.
	 */
	private Circle circle = null;
	/**
	 * A plain search marker is drawn only when both coordinates are above zero, so the initial 0.0
	 * values draw nothing.
	 */
	private Double searchLat = 0.0;
	private Double searchLon = 0.0;
	private String searchTitle = "";
	/**
	 * While true, moveCamera jumps instead of animating and mLocationChanged is allowed to
	 * recentre the camera.
	 */
	private boolean firstStart = true;
	/**
	 * Friend id to centre on during the next updateMap; it is reset to 0 once that friend's marker
	 * is focused.
	 */
	public int showMarkerId = 0;
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.main, container, false);
	         
		return v;
	}

	@Override
	public void onAttach (Activity activity) {
	   super.onAttach(activity);
	}

	public static GMapFragment newInstance() {
		
		return new GMapFragment();
	}
	
	@Override
	public void onPause () {
		// Each receiver registered in onResume is unregistered here, so broadcasts are handled
		// only while the fragment is resumed.
		getActivity().unregisterReceiver(mUpdateReceiver);
		getActivity().unregisterReceiver(mSwitchFriendReceiver);
		getActivity().unregisterReceiver(mForceUpdateResponseReceiver);
		getActivity().unregisterReceiver(mLocationChanged);
        super.onPause();
    }
	
	@Override
	public void onResume() {
		super.onResume();
		getActivity().registerReceiver(mLocationChanged, new IntentFilter("spliceMapLocationChanged"));
		getActivity().registerReceiver(mUpdateReceiver, new IntentFilter("spliceUpdateReceived"));
		getActivity().registerReceiver(mSwitchFriendReceiver, new IntentFilter("spliceSwitchFriend"));
		getActivity().registerReceiver(mForceUpdateResponseReceiver, new IntentFilter("spliceForceUpdateResponse"));
		 // Note that we use getChildFragmentManager here
         // and not getSupportFragmentManager()
         mMap = ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map)).getMap();
	      // Blank base type until updateMap picks the real type or adds the tile overlay.
	      mMap.setMapType(GoogleMap.MAP_TYPE_NONE);
	      try {
	    	  // Throws SecurityException when location permission is missing; the toast replaces a
	    	  // crash and the map still loads.
	    	  mMap.setMyLocationEnabled(true);
	      } catch (SecurityException e) {
		    	Toast.makeText(getActivity(),
			        String.format("Location is not allowed"), Toast.LENGTH_LONG).show();
	      }
	      
		  // updateMap returns true only when it centred on a requested friend. Otherwise
		  // firstStart is set back to true, so the next location broadcast recentres the camera.
		  boolean locationChanged = updateMap();
		  if (locationChanged == false) {
			  firstStart = true;
		  }
		  // Since firstStart was just set whenever locationChanged is false, this holds exactly
		  // when no friend was focused, and then the location service is asked for a first fix.
		  if (!locationChanged && firstStart) {
			  Intent initialUpdate = new Intent(getActivity(), LocationService.class);
			  initialUpdate.putExtra("msg", "InitialUpdate");
			  getActivity().startService(initialUpdate);
		  }
	}
	
	/**
	 * On first start the camera jumps so the first view appears at once; later moves animate.
	 */
	public void moveCamera(LatLng pos, int zoomValue) {
	  	  CameraUpdate update = CameraUpdateFactory.newLatLngZoom(pos, zoomValue);
	  	  if (firstStart)  mMap.moveCamera(update);
	  	  else mMap.animateCamera(update);
	}
	
	/**
	 * The id must have a marker from the last updateMap. The camera centres on it at zoom 15, its
	 * info window opens and its accuracy circle is drawn.
	 */
	public void switchToFriend(int id) {
		Marker m = markers.get(id);
	  	moveCamera(m.getPosition(), 15);
	  	m.showInfoWindow();
	  	updateCircle(id);
	}
	
	/**
	 * Receiving message to move camera to initial point, then show state
	 */
    private BroadcastReceiver mLocationChanged = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
        	// Acts only until first start ends, so later location changes leave the camera where
        	// it is.
        	if (firstStart == false)
        		return;
        	
        	// get values stored in the intent
        	double lat = intent.getDoubleExtra("lat", 0.0);
        	double lon = intent.getDoubleExtra("lon", 0.0);
        	// A 0,0 pair is what getDoubleExtra gives when the extras are missing, so it is
        	// ignored.
        	if (lat == 0. && lon == 0.)
        		return;
        	moveCamera(new LatLng(lat,lon), 15);
        	// avg 0, which LocationReceiver always sends, ends first start; any other value moves
        	// the camera but keeps waiting for a further fix.
        	if (intent.getIntExtra("avg", 0) == 0)
        		firstStart = false;
        }
    };
    
    /**
     * Receiving message to show marker for given friend
     */
    private BroadcastReceiver mSwitchFriendReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
        	// A missing extra gives id 0.
        	int id = intent.getIntExtra("id", 0);
        	switchToFriend(id);
        }
    };
    
    /**
	 * Receiving message about contacts update, which forces marker update
	 */
    private BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
        	// Any contact change rebuilds every marker from the provider.
        	updateMap();
        }
    };
    
    /**
	 * Receiving message about forced update, which forces marker update
	 */
    private BroadcastReceiver mForceUpdateResponseReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
        	updateMap();
        }
    };
    
    /**
	 * Going to DB and get the updated contacts' data
	 */
	public boolean updateMap() {
		// Reports whether the camera was moved to showMarkerId during this pass.
		boolean changed = false;
		// A positive showFriendId from MainActivity replaces the pending id; otherwise an earlier
		// pending showMarkerId is kept.
		int t_showMarkerId = ((MainActivity)getActivity()).showFriendId;
		if (t_showMarkerId > 0) {
			showMarkerId = t_showMarkerId;
		}
		
		maptype = CommonUtilities.getMapType(getActivity());
		// Only rows with visible = 1 become markers; the cursor is closed after the loop.
		cursor = getActivity().getContentResolver().query(FriendsProvider.FRIEND_CONTENT_URI,null,"visible = 1",null,null);
		cursor.moveToFirst();
		// clear removes markers, tile overlays and the circle, so everything is added again below.
		mMap.clear();
		switch (maptype) {
			case MAPTYPE_OSM:
				// The tile overlay draws its tiles over a blank base map.
				mMap.addTileOverlay(new TileOverlayOptions()
			    .tileProvider(new OSMCachedTileProvider(getActivity())));
				mMap.setMapType(GoogleMap.MAP_TYPE_NONE);
				break;
			case MAPTYPE_GOOGLEMAP:
				mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				break;
			case MAPTYPE_GOOGLESAT:
				mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
				break;
		}
		markers.clear();
		// The two canvases are reused for every row: each iteration paints a photo and then a
		// frame over the previous contents.
		Bitmap frame = BitmapFactory.decodeResource(getResources(), R.drawable.marker);
		Bitmap frame_alert = BitmapFactory.decodeResource(getResources(), R.drawable.markeralert);
		Bitmap bitmap = Bitmap.createBitmap(frame.getWidth(), frame.getHeight(), frame.getConfig());
		Bitmap bitmap_alert = Bitmap.createBitmap(frame_alert.getWidth(), frame_alert.getHeight(), frame_alert.getConfig());
	    Bitmap trollface = BitmapFactory.decodeResource(getResources(), R.drawable.trollface);
		Canvas canvas = new Canvas(bitmap);
		Canvas canvas_alert = new Canvas(bitmap_alert);
		// Maps a 44-unit layout onto the frame width, and the photo fills the square from 3 to 42
		// units. For an 88 px frame, scale is 2.0 and the rect is (6,6,84,84).
		double scale = canvas.getWidth()/44.0; 
		for (int i = 0; i < cursor.getCount(); i++) {
			// The alert column is parsed as a number; any positive value selects the alert frame
			// and canvas.
			Boolean isAlert = (Long.parseLong(cursor.getString(cursor.getColumnIndex("alert")))>0);
			Canvas c = isAlert ? canvas_alert : canvas;
			byte[] imageByteArray = cursor.getBlob(cursor.getColumnIndex("photo"));
			Bitmap photo;
			// A row without a photo blob shows the trollface drawable instead.
			if (imageByteArray != null)
					photo = BitmapFactory.decodeStream(new ByteArrayInputStream(imageByteArray));
			else
				photo = trollface;
			c.drawBitmap(photo, null, new Rect(
					(int)Math.round(scale*3),
					(int)Math.round(scale*3),
					(int)Math.round(scale*42),
					(int)Math.round(scale*42)
			), null);
	        // The frame is drawn after the photo so that it covers the photo's edges; the identity
	        // matrix places it at 0,0.
	        c.drawBitmap(isAlert ? frame_alert: frame, new Matrix(), null);
	        LatLng l = new LatLng(cursor.getFloat(cursor.getColumnIndex("lat")), cursor.getFloat(cursor.getColumnIndex("lon")));
	        Marker m = 
	        		mMap.addMarker(
	    		        new MarkerOptions().position(l)
	    					.title(cursor.getString(cursor.getColumnIndex("name")))
	    					.snippet(new StringBuilder(
	    							DateUtils.getRelativeTimeSpanString(cursor.getLong(cursor.getColumnIndex("dateadded"))*1000, new Date().getTime(),0).toString())
	    							.append("\n")
	    							.append(cursor.getString(cursor.getColumnIndex("distance"))).toString())
	    					.icon(BitmapDescriptorFactory.fromBitmap(isAlert ? bitmap_alert : bitmap)));
	        // Puts the icon's bottom centre on the friend's position.
	        m.setAnchor(.5f, 1.f);
	        int id = cursor.getInt(cursor.getColumnIndex("_id"));
	        markers.put(id, m);
	    	// Focuses the requested friend once, then clears the request so that later refreshes
	    	// don't recentre.
	    	if (showMarkerId > 0 && showMarkerId == id) {
	    		LatLng pos = new LatLng(cursor.getFloat(cursor.getColumnIndex("lat")), cursor.getFloat(cursor.getColumnIndex("lon")));
	    	  	moveCamera(pos, 15);
	    	  	m.showInfoWindow();
	    	  	updateCircle(id);
	    	  	showMarkerId = 0;
	    	  	changed = true;
	    	}	
	        cursor.moveToNext();	
		}
		// Both coordinates must be positive, so zero or negative latitudes or longitudes never get
		// a search marker.
		if (searchLat > 0 && searchLon > 0) {
			mMap.addMarker(new MarkerOptions().position(new LatLng(searchLat, searchLon)).title(searchTitle));
		}	      
	    mMap.setOnMarkerClickListener(this);  
	    // Finds the friend id by scanning markers and opens ContactActivity for it; a marker
	    // missing from the table, such as the search marker, does nothing.
	    mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
	        @Override
	        public void onInfoWindowClick(Marker marker) {
	            for (Map.Entry<Integer, Marker> entry : markers.entrySet()) {
		        	Marker m = entry.getValue();
		        	if (m.equals(marker)) {
		        		int id = entry.getKey();
		        		Intent i = new Intent(getActivity(), ContactActivity.class);
		        		i.putExtra("id", id);
		        		startActivity(i);
		        		break;
		        	}
	            }
	        }
	    });
	    cursor.close();
	    return changed;
	}
	
	/**
	 * Constructing a circle to represent location probability 
	 * @param id
	 */
	private void updateCircle(int id) {
		// Called from receivers and clicks, so it stops when the fragment is detached and
		// getActivity would be unusable.
		if (!isAdded())
			return;
		// Fetches just this friend's row for its current lat, lon and acc; the id is an int, so it
		// is written straight into the selection.
		Cursor c = 
			getActivity()
				.getContentResolver().query(
				FriendsProvider.FRIEND_CONTENT_URI,
				null,
				"_id = "+ ((Integer)id).toString(),
				null,
				null);
		// Expects the row to exist.
		c.moveToFirst();
		LatLng pos = new LatLng(c.getFloat(c.getColumnIndex("lat")), c.getFloat(c.getColumnIndex("lon")));
		if (circle != null) {
			circle.remove();
		}
	
	    // The acc value is used as the radius in metres. The fill is translucent blue with alpha
	    // 0x20, and zIndex 2 draws the circle above overlays with a lower z.
	    circle = mMap.addCircle(new CircleOptions()
	        .center(pos)
	        .radius(c.getFloat(c.getColumnIndex("acc")))
	        .strokeColor(Color.BLUE)
	        .fillColor(0x200000FF)
	        .strokeWidth(1)
	        .zIndex(2));
	    c.close();
	}
	
	
	@Override
	public boolean onMarkerClick(Marker marker) {
		for (Map.Entry<Integer, Marker> entry : markers.entrySet()) {
        	Marker m = entry.getValue();
        	if (m.equals(marker)) {
        		int id = entry.getKey();
        		updateCircle(id);
        		marker.showInfoWindow();
        		CameraUpdate update = CameraUpdateFactory.newLatLng(marker.getPosition());
        		mMap.moveCamera(update);
        		// return true to indicate that we have consumed the event and that we do not wish for the default behavior to occur
                return true;
        	}
        }	
        // default behavior should occur (the infowindow should be shown)
        return false;
	}
}
