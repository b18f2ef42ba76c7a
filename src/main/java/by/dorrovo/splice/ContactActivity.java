/*
 * Shows one friend's row from the friends provider and keeps it current. onResume reads the row id
 * from the intent extras, and from then on a 30-second Timer and a ContentObserver on that row's
 * URI both lead to updateUI on the main thread, which re-queries the row and refills the views.
 * The cursor field holds the latest query, and onClick reads every value it needs from it, so
 * updateUI must have run before any click is handled. onPause cancels the timer and unregisters
 * the observer, and each onResume creates fresh ones. Clicks either launch other screens or write
 * a change to the provider and send a signed request through AsyncHttp.
 */
package by.dorrovo.splice;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v7.app.ActionBarActivity;
import android.text.ClipboardManager;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.ByteArrayInputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class ContactActivity extends ActionBarActivity {

	/**
	 * Latest result of updateUI's query; it stays open after updateUI returns because onClick
	 * reads the current row from it.
	 */
	private Cursor cursor = null;
	/**
	 * Row id taken from the "id" intent extra; it becomes the last segment of contactUri.
	 */
	private int id = 0;
	private Uri contactUri = null;
	private ContactObserver observer;
	private Timer timer;
	/**
	 * Taps on the updated-time view; it is never reset, so from the ninth tap on, every tap opens
	 * the dialog.
	 */
	private int clicks = 0;

	private Dialog dialog;
	/**
	 * Working copy that the picker listeners edit and the Set button reads.
	 */
	private Calendar fakedate;

	public void updateUI() {

		// Close the previous query before replacing it so only one cursor is open at a time.
		if( cursor != null )
			cursor.close();
		cursor = getContentResolver().query(contactUri, null, null, null, null);
		// The friend's row is gone, so there is nothing left to show.
		if( !cursor.moveToFirst() ) {
			finish();
			return;
		}

		TextView tv = (TextView)findViewById(R.id.textview_distance);
		tv.setText(cursor.getString(cursor.getColumnIndex("distance")));

		tv = (TextView)findViewById(R.id.textview_accuracy);
		tv.setText(cursor.getString(cursor.getColumnIndex("acc")));

		String name = cursor.getString(cursor.getColumnIndex("name"));
		this.setTitle(name);

		tv = (TextView)findViewById(R.id.textview_email);
		int colid = cursor.getColumnIndex("email");
		String email = cursor.getString(colid);

		tv.setText(email);

		tv = (TextView)findViewById(R.id.textview_address);
		tv.setText(cursor.getString(cursor.getColumnIndex("text")));

		tv = (TextView)findViewById(R.id.textview_updated);

		// dateadded is stored in seconds; for example 1,700 becomes 1,700,000 ms. A difference of
		// 10,000 ms or less shows the just-now label instead of a relative span.
		long date = Long.parseLong(cursor.getString(cursor.getColumnIndex("dateadded"))) * 1000;
		long cdate = new Date().getTime();
		if( cdate - date > 10 * 1000 )
			tv.setText(DateUtils.getRelativeTimeSpanString(
					date,
					cdate,
					0));
		else
			tv.setText(this.getApplicationContext().getResources().getString(R.string.label_justnow));

		ToggleButton b = (ToggleButton)findViewById(R.id.button_alerts);
		// A stored 1 checks the toggle; any other value clears it.
		long alert = Long.parseLong(cursor.getString(cursor.getColumnIndex("alert")));
		b.setChecked((alert == 1) ? true : false);

		ImageView iv = (ImageView)findViewById(R.id.icon);
		// A null photo clears the icon so an earlier photo isn't left showing.
		byte[] blob = cursor.getBlob(cursor.getColumnIndex("photo"));
		if( blob != null ) {
			ByteArrayInputStream is = new ByteArrayInputStream(blob);
			Bitmap bm = BitmapFactory.decodeStream(is);
			BitmapDrawable dr = new BitmapDrawable(getResources(), bm);
			iv.setImageDrawable(dr);
		} else
			iv.setImageDrawable(null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact);
	}

	public void onResume() {
		super.onResume();

		Bundle extras = getIntent().getExtras();
		if( extras != null ) {
			id = extras.getInt("id");

			// Observer callbacks arrive here as messages, and any message triggers a full refresh.
			Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					updateUI();
				}
			};

			contactUri = ContentUris.withAppendedId(FriendsProvider.FRIEND_CONTENT_URI, id);
			observer = new ContactObserver(handler);
			// false means only changes notified for this exact row URI are observed, not URIs
			// below it.
			this.getContentResolver().registerContentObserver(contactUri, false, observer);

			// A delay of 0 runs the first refresh right away, which is what first fills the views,
			// since onCreate only sets the layout.
			timer = new Timer();
			// Created on the main thread; the timer thread posts through it because views may only
			// be touched on the main thread.
			Handler uiHandler = new Handler();
			timer.schedule(new TimerTask() {
				public void run() {
					uiHandler.post(new Runnable() {
						public void run() {
							updateUI();
						}
					});
				}
			}, 0, 30*1000);
		}
	}

	public void onPause() {
		// cancel stops further runs, and purge drops the cancelled tasks from the timer's queue.
		timer.cancel();
		timer.purge();
		this.getContentResolver().unregisterContentObserver(observer);
		super.onPause();
	}

	/**
	 * One click handler for several views, branching on the view id; every branch reads the row at
	 * the cursor's current position.
	 */
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.button_share:
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				// Sends the name and coordinates as plain text, followed by a map web link built
				// from the same lat and lon.
				sendIntent.putExtra(Intent.EXTRA_TEXT, String.format("%s @ %s,%s (http://osm.org/?mlat=%s&mlon=%s&zoom=17)",
						cursor.getString(cursor.getColumnIndex("name")),
						cursor.getString(cursor.getColumnIndex("lat")),
						cursor.getString(cursor.getColumnIndex("lon")),
						cursor.getString(cursor.getColumnIndex("lat")),
						cursor.getString(cursor.getColumnIndex("lon"))
					));
				sendIntent.setType("text/plain");
				startActivity(Intent.createChooser(sendIntent, this.getApplicationContext().getString(R.string.action_share)));
				break;
			case R.id.textview_updated:
				// after nine taps, open a date/time picker for the friend's aux time
				this.clicks++;
				if( this.clicks < 9 )
					break;
				this.fakedate = Calendar.getInstance();
				// aux holds seconds; 0 or less leaves fakedate at the current time, otherwise
				// 1,700 becomes 1,700,000 ms, for example.
				long aux = cursor.getInt(cursor.getColumnIndex("aux"));
				if( aux > 0 )
					this.fakedate.setTimeInMillis(1000 * aux);

				dialog = new Dialog(this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.datetime);
				dialog.show();

				DatePicker dp = (DatePicker)dialog.findViewById(R.id.datePicker1);
				// DatePicker months are zero-based like Calendar.MONTH, so values pass through
				// unchanged.
				dp.init(this.fakedate.get(Calendar.YEAR), this.fakedate.get(Calendar.MONTH), this.fakedate.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
					@Override
					public void onDateChanged(DatePicker view, int year, int month, int day) {
						fakedate.set(Calendar.YEAR, year);
						fakedate.set(Calendar.MONTH, month);
						fakedate.set(Calendar.DAY_OF_MONTH, day);
					}
				});

				TimePicker tp = (TimePicker)dialog.findViewById(R.id.timePicker1);
				tp.setIs24HourView(DateFormat.is24HourFormat(this));
				tp.setCurrentHour(this.fakedate.get(Calendar.HOUR_OF_DAY));
				tp.setCurrentMinute(this.fakedate.get(Calendar.MINUTE));
				tp.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
					@Override
					public void onTimeChanged(TimePicker view, int hour, int minute) {
						fakedate.set(Calendar.HOUR_OF_DAY, hour);
						fakedate.set(Calendar.MINUTE, minute);
						// When the time is changed, seconds are zeroed so the stored aux falls on
						// a whole minute.
						fakedate.set(Calendar.SECOND, 0);
					}
				});

				Button b = (Button)dialog.findViewById(R.id.button_set);
				b.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						int userid = cursor.getInt(cursor.getColumnIndex("_id"));
						// Converts milliseconds back to seconds, so 1,700,000 ms gives aux 1,700.
						// The same _id addresses the local row and is sent as fid.
						long aux = fakedate.getTimeInMillis() / 1000;
						ContentValues cv = new ContentValues();
						cv.put("aux", aux);
						Uri uri = ContentUris.withAppendedId(FriendsProvider.FRIEND_CONTENT_URI, userid);
						getContentResolver().update(uri, cv, null, null);
						AsyncHttp.get(CommonUtilities.signRequest(String.format("action=setaux&fid=%d&aux=%d", userid, aux), ContactActivity.this));
						dialog.hide();
					}
				});

				b = (Button)dialog.findViewById(R.id.button_cancel);
				b.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						int userid = cursor.getInt(cursor.getColumnIndex("_id"));
						// Cancel writes aux 0 both locally and on the server rather than only
						// closing the dialog, so the next open starts from the current time.
						long aux = 0;
						ContentValues cv = new ContentValues();
						cv.put("aux", aux);
						Uri uri = ContentUris.withAppendedId(FriendsProvider.FRIEND_CONTENT_URI, userid);
						getContentResolver().update(uri, cv, null, null);
						AsyncHttp.get(CommonUtilities.signRequest(String.format("action=setaux&fid=%d&aux=%d", userid, aux), ContactActivity.this));
						dialog.hide();
					}
				});

				break;
			case R.id.icon:
				// This local id shadows the field. A contactid of 0 or less opens nothing.
				int id = cursor.getInt(cursor.getColumnIndex("contactid"));
				if( id > 0 ) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI,
							Integer.valueOf(id).toString());
					intent.setData(uri);
					startActivity(intent);
				}
				break;
			case R.id.button_alerts:
				// Reuses the local id declared in the icon case, not the field.
				id = cursor.getInt(cursor.getColumnIndex("_id"));
				int userid = cursor.getInt(cursor.getColumnIndex("userid"));
				ToggleButton tb = (ToggleButton)v;
				// The toggle has already flipped when onClick runs, so isChecked is the new state.
				boolean alert = tb.isChecked();
				// The server request carries userid, while the local update addresses the row by
				// _id.
				AsyncHttp.get(CommonUtilities.signRequest("action=setalert&alert=" + (alert ? "1" : "0") + "&uid=" + Integer.valueOf(userid).toString(), this));
				ContentValues cv = new ContentValues();
				cv.put("alert", (alert ? 1 : 0));
				Uri uri = ContentUris.withAppendedId(FriendsProvider.FRIEND_CONTENT_URI, id);
				getContentResolver().update(uri, cv, null, null);
				break;
			case R.id.button_copy:
				String s = String.format("%s,%s",
					cursor.getString(cursor.getColumnIndex("lat")),
					cursor.getString(cursor.getColumnIndex("lon")));
				final int sdk = android.os.Build.VERSION.SDK_INT; 
				// Before Honeycomb only the text-package clipboard exists; later versions use
				// ClipData with a label.
				if (sdk < android.os.Build.VERSION_CODES.HONEYCOMB) {
					ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
					clipboard.setText(s);
				} else {
					android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
					android.content.ClipData clip = android.content.ClipData.newPlainText(this.getApplicationContext().getString(R.string.msg_copied), s);
					clipboard.setPrimaryClip(clip);
				}
				Toast.makeText(this.getApplicationContext(), this.getApplicationContext().getString(R.string.msg_copied), Toast.LENGTH_SHORT).show();
				break;
			case R.id.button_open:
				// A geo URI at zoom 19 lets any installed map app handle it.
				Intent mapIntent = new Intent(android.content.Intent.ACTION_VIEW, 
					Uri.parse(String.format("geo:%s,%s?z=19", 
						cursor.getString(cursor.getColumnIndex("lat")),
						cursor.getString(cursor.getColumnIndex("lon"))
					)));
				startActivity(mapIntent); 
				break;
			case R.id.button_ping:
				AsyncHttp.get(CommonUtilities.signRequest("action=ping&userid=" + cursor.getString(cursor.getColumnIndex("userid")), this));
				Toast.makeText(this.getApplicationContext(), this.getApplicationContext().getString(R.string.msg_ping_request_sent), Toast.LENGTH_SHORT).show();
				break;
			case R.id.button_map:
				Intent i = new Intent(this, MainActivity.class);
				i.putExtra("id", cursor.getInt(cursor.getColumnIndex("_id")));
				// CLEAR_TOP reuses an existing MainActivity in the task and removes the activities
				// above it; the row _id goes along as the "id" extra, and finish then closes this
				// screen.
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				finish(); 
				break;
			case R.id.label_updated:
				// Battery and device are shown only when this label is tapped, never in updateUI.
				Toast.makeText(this,
						String.format("Battery: %d%%, Device: %s",
							cursor.getInt(cursor.getColumnIndex("battery")),
							cursor.getString(cursor.getColumnIndex("device"))
						),
						Toast.LENGTH_SHORT).show();
				break;
		}
	}

	/**
	 * Forwards every change on the observed URI to the handler it was built with.
	 */
	class ContactObserver extends ContentObserver {
		private Handler handler;

		public ContactObserver(Handler handler) {
			// Passing the handler to super makes onChange run on that handler's thread.
			super(handler);
			this.handler = handler;
		}

		@Override
		public void onChange(boolean selfChange) {
			// Routes the older callback form to the two-argument one, so both send the same
			// message.
			this.onChange(selfChange, null);
		}

		@Override
		public void onChange(boolean selfChange, Uri uri) {
			handler.sendEmptyMessage(0);
		}
	}

}
