/*
 * Lists the visible friends from FriendsProvider in name order and keeps the list current. A
 * content observer registered in onActivityCreated swaps in a fresh cursor whenever the friends
 * table or any of its rows changes. onDestroy unregisters the observer and lets the adapter close
 * its cursor. A tap broadcasts spliceSwitchFriend with the row's _id, then tells the hosting
 * activity the list position; that activity must implement FriendsDrawerCallbacks.
 */
package by.dorrovo.splice;

import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.ListView;

/**
 * The right drawer: the visible friends by name. A tap sends spliceSwitchFriend with the friend's _id.
 */
public class FriendsDrawerFragment extends ListFragment {

	public interface FriendsDrawerCallbacks {
		void onFriendsDrawerItemSelected(int position);
	}

	private SimpleCursorAdapter adapter;

	/**
	 * The Handler binds to the looper of the thread that creates the fragment, so onChange runs
	 * there. adapter is already set by the time the observer is registered in onActivityCreated.
	 */
	private final ContentObserver observer = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			adapter.changeCursor(queryFriends());
		}
	};

	/**
	 * _id must be in the projection because the cursor adapter needs it, and it becomes the id
	 * passed to onListItemClick.
	 */
	private Cursor queryFriends() {
		return getActivity().getContentResolver().query(FriendsProvider.FRIEND_CONTENT_URI,
				new String[] {"_id", "name"}, "visible = 1", null, "name");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A drawer covers the map, so it is opaque.
		getView().setBackgroundColor(Color.WHITE);
		adapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_1, queryFriends(),
				new String[] {"name"}, new int[] {android.R.id.text1}, 0);
		setListAdapter(adapter);
		// notifyForDescendants is true, so changes announced on row URIs such as the table URI
		// plus /5 also trigger a requery.
		getActivity().getContentResolver().registerContentObserver(FriendsProvider.FRIEND_CONTENT_URI, true, observer);
	}

	@Override
	public void onDestroy() {
		getActivity().getContentResolver().unregisterContentObserver(observer);
		adapter.changeCursor(null);
		super.onDestroy();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Intent intent = new Intent("spliceSwitchFriend");
		// The adapter reports the _id as a long; it is narrowed to int because receivers read the
		// extra with getIntExtra.
		intent.putExtra("id", (int) id);
		getActivity().sendBroadcast(intent);
		((FriendsDrawerCallbacks) getActivity()).onFriendsDrawerItemSelected(position);
	}
}
