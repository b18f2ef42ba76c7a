/*
 * Shows the map fragment with a navigation drawer at the start edge and a friends drawer at the
 * end edge, and tells LocationService whether the app is visible. onResume registers the
 * switch-friend receiver and sends "MainActivityStarted"; onPause unregisters it and sends
 * "MainActivityStopped", which starts the service's offline countdown. showFriendId comes from the
 * launch intent's "id" extra or from "spliceSwitchFriend" broadcasts. Navigation items 0 to 2
 * share the current location, pick a contact to invite and open the preferences; the picked
 * contact comes back through onActivityResult with request code 14.
 */
package by.dorrovo.splice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

public class MainActivity extends ActionBarActivity implements
		NavigationDrawerFragment.NavigationDrawerCallbacks,
		FriendsDrawerFragment.FriendsDrawerCallbacks {



	/**
	 * Fragment managing the behaviors, interactions and presentation of the
	 * navigation drawer.
	 */
	private NavigationDrawerFragment mNavigationDrawerFragment;

	/**
	 * Used to store the last screen title.
	 */
	private CharSequence mTitle;

	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;

	private CharSequence mDrawerTitle = "Splice";
	private GMapFragment mapFragment;
	private FriendsDrawerFragment listFragment;
	private FriendsDrawerFragment mFriendsDrawerFragment = null;
	/**
	 * Set by setUpDrawer when the layout's tag is "large"; the friends-list menu item is then
	 * hidden.
	 */
	private Boolean largeScreen = false;
	/**
	 * 0 means no friend is selected, the default given to getIntExtra.
	 */
	public int showFriendId = 0;

	/**
	 * Selecting a friend elsewhere broadcasts its id; storing it and closing both drawers brings
	 * the map back into view.
	 */
	private BroadcastReceiver mSwitchFriendReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showFriendId = intent.getIntExtra("id", 0);
			mDrawerLayout.closeDrawers();
		}
	};

	// //////////////////////////////////////////////////
	// Lifecycle
	// //////////////////////////////////////////////////

	@Override
	protected void onResume() {
		super.onResume();

		IntentFilter mFilter = new IntentFilter("spliceSwitchFriend");
		// Registered here and unregistered in onPause, so the two calls stay paired across every
		// resume and pause. Senders must hold C2D_MESSAGE.
		registerReceiver(mSwitchFriendReceiver, mFilter,
				Manifest.permission.C2D_MESSAGE, null);
		Intent intent = this.getIntent();
		// Every resume re-applies the launch intent's id, replacing any value the receiver set
		// before.
		if (intent.hasExtra("id")) {
			showFriendId = intent.getIntExtra("id", 0);
		}
		// Tells the service the activity is visible, which cancels a pending offline countdown.
		intent = new Intent(this, LocationService.class);
		intent.putExtra("msg", "MainActivityStarted");
		startService(intent);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    // Set the Activity's layout
	    setContentView(R.layout.drawer);
		// The map fragment is set up before the drawer fragments are looked up in the same layout.
		setUpFragments();
		mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager()
				.findFragmentById(R.id.navigation_drawer);
		
        try {
            mFriendsDrawerFragment = (FriendsDrawerFragment)
                    getSupportFragmentManager().findFragmentById(R.id.friends_drawer);
        } catch (Exception e) {
        	e.printStackTrace();
        }	
        
        setUpDrawer((DrawerLayout) findViewById(R.id.drawer_layout));
        // Started with no extras, so the service only connects its location client.
        startService(new Intent(getApplicationContext(), LocationService.class));
	}

	// //////////////////////////////////////////////////
	// Drawer
	// //////////////////////////////////////////////////

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		// On large screens the friends-list toggle is hidden.
		if (largeScreen) {
			menu.findItem(R.id.action_list).setVisible(false);
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		// Back closes any open drawer first and leaves the activity only when both are closed.
		if (mDrawerLayout.isDrawerOpen(Gravity.START)
				|| mDrawerLayout.isDrawerOpen(Gravity.END)) {
			mDrawerLayout.closeDrawers();
		} else {
			super.onBackPressed();
		}
	}

	public void setUpDrawer(DrawerLayout dl) {
		mDrawerLayout = dl;

		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

		// The large-screen layout variant marks itself with the tag "large".
		if (dl.getTag().equals("large")) {
			largeScreen = true;
		}

		mDrawerToggle = new ActionBarDrawerToggle(this, /* host Activity */
		mDrawerLayout, /* DrawerLayout object */
		R.drawable.ic_drawer, /* nav drawer image to replace 'Up' caret */
		R.string.drawer_open, /* "open drawer" description */
		R.string.drawer_close /* "close drawer" description */
		) {

			/** Called when a drawer has settled in a completely closed state. */
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				// Invalidating makes onCreateOptionsMenu run again, so the menu matches the drawer
				// state.
				supportInvalidateOptionsMenu();
			}

			/** Called when a drawer has settled in a completely open state. */
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);

				supportInvalidateOptionsMenu();

			}
		};
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		dl.setDrawerListener(mDrawerToggle);
	}

	/**
	 * The hardware menu key toggles the navigation drawer and closes the friends drawer first;
	 * returning true consumes the key so no options panel opens.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent e) {
		// to prevent the menu panel from showing
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_MENU) {

			if (!mDrawerLayout.isDrawerOpen(Gravity.START)) {
				mDrawerLayout.closeDrawer(Gravity.END);
				mDrawerLayout.openDrawer(Gravity.START);
			} else
				mDrawerLayout.closeDrawer(Gravity.START);

		} else
			result = super.onKeyDown(keyCode, e);
		return result;
	}

	/**
	 * When using the ActionBarDrawerToggle, you must call it during
	 * onPostCreate() and onConfigurationChanged()...
	 */

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		// Toggles the friends drawer at the end edge after closing the navigation drawer.
		case R.id.action_list:
			if (!mDrawerLayout.isDrawerOpen(Gravity.END)) {
				mDrawerLayout.closeDrawer(Gravity.START);
				mDrawerLayout.openDrawer(Gravity.END);
			} else
				mDrawerLayout.closeDrawer(Gravity.END);
			break;
		case android.R.id.home:
			// The toggle is notified, but its return value is ignored and the start drawer is
			// opened or closed here by hand.
			mDrawerToggle.onOptionsItemSelected(item);
			mDrawerLayout.closeDrawer(Gravity.END);

			if (!mDrawerLayout.isDrawerOpen(Gravity.START)) {
				mDrawerLayout.openDrawer(Gravity.START);
			} else {
				mDrawerLayout.closeDrawer(Gravity.START);
			}
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onNavigationDrawerItemSelected(int position) {
		switch (position) {
		case 0:
			Location l = CommonUtilities.getCurrentLocation(MainActivity.this);
			if (l != null) {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				String lat = String.valueOf(l.getLatitude());
				String lon = String.valueOf(l.getLongitude());
				intent.putExtra(
						Intent.EXTRA_TEXT,
						String.format(
								"%s @ %s,%s (http://osm.org/?mlat=%s&mlon=%s&zoom=17)",
								"I am", lat, lon, lat, lon));
				startActivity(Intent.createChooser(intent,
						getString(R.string.action_share)));
			} else {
				Toast.makeText(this, getString(R.string.msg_no_location),
						Toast.LENGTH_SHORT).show();
			}

			mDrawerLayout.closeDrawers();
			break;
		case 1:
			
			Intent intent = new Intent(Intent.ACTION_PICK,
					ContactsContract.Contacts.CONTENT_URI);
			// Request code 14 is the one onActivityResult treats as an invitation contact.
			startActivityForResult(intent, 14);
			break;
		case 2:
			Intent settingsActivity = new Intent(getBaseContext(),
					Preferences.class);
			startActivity(settingsActivity);

			mDrawerLayout.closeDrawers();
			break;

		default:
			break;
		}
	}

	@Override
	public void setTitle(CharSequence title) {
		mTitle = title;
		getSupportActionBar().setTitle(mTitle);
	}

	@Override
	public void onFriendsDrawerItemSelected(int position) {
	}

	private void setUpFragments() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		// Reuses a "gmap" fragment the manager already holds, for example after the activity is
		// recreated, so only one map is ever added.
		mapFragment = (GMapFragment) getSupportFragmentManager()
				.findFragmentByTag("gmap");

		if (mapFragment == null) {
			mapFragment = GMapFragment.newInstance();
			ft.add(R.id.content_frame, mapFragment, "gmap");

		}

		ft.show(mapFragment);
		ft.commit();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// A null result, such as a cancelled pick, is ignored; other request codes show their
		// "status" extra as a toast.
		if (data != null) {
			// 14: contact picked for an invitation
			if (requestCode == 14) {
				Uri contactData = data.getData();
				CommonUtilities.inviteContact(this, contactData);
			} else {
				String msg = data.getStringExtra("status");
				Toast.makeText(getBaseContext(), msg, Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public void onPause() {
		// Unregistering here pairs with onResume; the message then starts the service's 45-second
		// offline countdown.
		unregisterReceiver(mSwitchFriendReceiver);
        Intent intent = new Intent(this, LocationService.class);
        intent.putExtra("msg", "MainActivityStopped");
        startService(intent);
		super.onPause();
	}
}
