/*
 * Downloads the friends list from the given URL on a background thread and writes each friend into
 * FriendsProvider. Each entry gets a geocoded address, a rounded distance from the location held
 * by the Splice application, and a name and photo from the phone's contacts when the email
 * matches. Friends stored earlier but absent from this reply are marked invisible. When done,
 * onPostExecute on the main thread stores the devices list and primary device id and broadcasts
 * "spliceUpdateReceived", even after a failed download.
 */
package by.dorrovo.splice;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateThread extends AsyncTask<Void, Void, Void> {	
	private Context mContext;
	private Location mLocation;
	public static final int MSG_FRIENDS_LIST_UPDATED = 1; 
	private JSONArray devices;
	private String deviceid;
	private String mUrl;
	
	public UpdateThread(String url, Context context) {
		mUrl = url;
		mContext = context;	    		
		// The location is read once here, so distances use the position known when the task was
		// built; the application object must be a Splice or the cast throws.
		mLocation = ((Splice)context.getApplicationContext()).location;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		run();
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// devices and deviceid are still null when run() returned early, and they are stored as
		// they are.
		CommonUtilities.storeDevices(mContext, devices);
		CommonUtilities.storeDeviceId(mContext, deviceid);
		
	    Intent intent = new Intent("spliceUpdateReceived");
	    mContext.sendBroadcast(intent);
	}
	
	/**
	 * Returns the photo blob of the raw contact from the contacts Data table, or null when the
	 * contact has no photo row or an empty blob.
	 */
	private ByteArrayInputStream openPhoto(String rawContactId) {
	    Cursor cursor = mContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI, 
	          new String[] {ContactsContract.CommonDataKinds.Photo.PHOTO}, ContactsContract.Data.RAW_CONTACT_ID+"=" + rawContactId + " AND " 
	          + ContactsContract.Data.MIMETYPE+"='"+ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE+"'", null, null);
	    if (cursor == null) {
	        return null;
	    }
	    try {
	        if (cursor.moveToFirst()) {
	            byte[] data = cursor.getBlob(0);
	            if (data != null) {
	                return new ByteArrayInputStream(data);
	            }
	        }
	    } finally {
	        cursor.close();
	    }
	    return null;
	}

	private void run() {
		HttpResponse response = Http.get(mUrl);
		// Any non-200 reply ends the task with nothing written to the provider.
		if (response.getCode() != 200)
			return;

		JSONObject json;
		
		try {
			json = new JSONObject(response.getData());
		} catch (Exception e) {
			return;
		}
			
		if (json == null)
			return;
		
		ArrayList<Integer> ids = new ArrayList<Integer>();
		Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());
		
		try {
			devices = json.getJSONArray("devices");
			deviceid = json.getString("primarydeviceid");
			JSONArray friends = json.getJSONArray("friends");

			for (int i = 0; i < friends.length(); i++) {
				JSONObject row = friends.getJSONObject(i);
				ContentValues cv = new ContentValues();
				String email = row.getString("email");
				ids.add(row.getInt("userid"));
				
				double lat = Float.parseFloat(row.getString("lat"));
				double lon = Float.parseFloat(row.getString("lon"));
				String address;
				try {
					// Any failure, including an empty result list, falls back to the server's text
					// field for the address.
					List<Address> addresses = geocoder.getFromLocation(lat, lon, 1);
					address = CommonUtilities.getAddressString(addresses.get(0));
				} catch (Exception e) {
					address = row.getString("text");
				}

				// Both _id and userid hold the server user id, which also keys the row URI below
				// and the hiding pass at the end.
				cv.put("_id", row.getInt("userid"));
				cv.put("userid", row.getInt("userid" ));
				cv.put("email", email);
				cv.put("fbid", row.getString("fbid" ));
				cv.put("lat", lat);
				cv.put("lon", lon);
				cv.put("acc", Float.parseFloat(row.getString("acc")));
				cv.put("text", address);
				// Email is the fallback name, replaced by the contact's display name when a
				// contact matches.
				cv.put("name", email);
				cv.put("visible", 1);
				cv.put("updated", 1);
				cv.put("battery", row.getInt("battery"));
				cv.put("device", row.getString("device" ));				
				cv.put("photo", (byte[])null);
				
				if (mLocation != null) {
					Location dst = new Location("network");
					dst.setLatitude(Float.parseFloat(row.getString("lat")));
					dst.setLongitude(Float.parseFloat(row.getString("lon")));
					// Distance in whole metres; e.g. 123456 falls in the second band and becomes
					// 123000, shown as 123.0 km, while 1234 becomes 1230, shown as 1.2 km.
					int d = Math.round(mLocation.distanceTo(dst));
					// Drop precision as the distance grows
					if (d > 1000000) {
						d -= d % 10000;
					} else if (d > 100000) {
						d -= d % 1000;
					} else if (d > 10000) {
						d -= d % 100;
					} else if (d > 1000) {
						d -= d % 10;
					}
					String distance;
					// Exactly 1000 metres and anything below stay in metres, e.g. 850 shows as 850
					// m.
					if (d > 1000) {
						distance = String.format("%1.1f %s", d / 1000f, mContext.getApplicationContext().getResources().getString(R.string.label_km));
					} else {
						distance = String.format("%d %s", d, mContext.getApplicationContext().getResources().getString(R.string.label_m));
					}
					cv.put("distance", distance);
				}
				
				// The display-name fields are used only when the email is JSON null; with an email
				// but no matching contact, the name stays the email.
				if (!row.isNull("email")) {
					final Uri contactLookupUri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_LOOKUP_URI, Uri.encode(email));
					Cursor contacts = mContext.getContentResolver().query(contactLookupUri, null, null, null, null);
					// Only the first matching contact is used.
					if (contacts.getCount() > 0) {
						contacts.moveToNext();
						String rawContactId = contacts.getString(contacts.getColumnIndexOrThrow("raw_contact_id"));
						String contactid = contacts.getString(contacts.getColumnIndexOrThrow("contact_id"));
						String name = contacts.getString(contacts.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
						cv.put("name", name);
						cv.put("contactid", contactid);

						ByteArrayInputStream photo = openPhoto(rawContactId);
						ByteArrayOutputStream buffer = new ByteArrayOutputStream();
						if (photo != null) {					       
							// Copies the stream in 100 KB chunks; the photo column stays null when
							// there is no photo.
							byte[] data = new byte[100 * 1024];

							int nRead;
							while ((nRead = photo.read(data, 0, data.length)) != -1) {
							  buffer.write(data, 0, nRead);
							}

							buffer.flush();
							cv.put("photo", buffer.toByteArray());
						}
					}
					contacts.close();
	            } else if (!row.isNull("fdisplayname")) {
	                cv.put("name", row.getString("fdisplayname"));
	            } else if (!row.isNull("udisplayname")) {
	                cv.put("name", row.getString("udisplayname"));
	            }
				
				cv.put("aux", row.optInt("aux", 0));
				
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
	            
	            // dateadded is read as UTC and stored in seconds since the epoch, e.g. 1970-01-01
	            // 00:01:00 gives 60.
	            cv.put("dateadded", sdf.parse(row.getString("dateadded")).getTime() / 1000);

	            String alertstring = row.getString("alert");	            
	            // A JSON null reads as the string "null" through getString, so it counts as no
	            // alert, like the empty string.
	            if (alertstring.equals("") || alertstring.equals("null") || alertstring == null)
	            	cv.put("alert", 0);
	            else
	            	cv.put("alert", 1);	            				
				
				Uri updateUri = ContentUris.withAppendedId(FriendsProvider.FRIEND_CONTENT_URI, row.getInt("userid"));
				// Each friend is written at a URI ending in its user id.
				mContext.getContentResolver().insert(updateUri, cv);
			}				
		} catch (Exception e) {
			e.printStackTrace();
			ExceptionHandler eh = ExceptionHandler.reportOnlyHandler(mContext);
            eh.uncaughtException(null, e);
			return;
		}

		// Rows whose _id was not in this reply are set to visible = 0 rather than deleted; an
		// empty friends array hides every row.
		ContentValues cv = new ContentValues();					
		cv.put("visible", 0);	
		Cursor cursor = mContext.getContentResolver().query(FriendsProvider.FRIEND_CONTENT_URI, null, null, null, null);
		cursor.moveToFirst();
		for (int i = 0; i < cursor.getCount(); i++) {
			int id = cursor.getInt(cursor.getColumnIndex("_id"));
			if (ids.indexOf(id) < 0) {
				Uri updateUri = ContentUris.withAppendedId(FriendsProvider.FRIEND_CONTENT_URI, id);
				mContext.getContentResolver().update(updateUri, cv, null, null); 
			}
				
			cursor.moveToNext();
		}
		cursor.close();
	}
}
