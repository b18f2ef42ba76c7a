package by.dorrovo.splice;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The left drawer: share my location, invite a friend, settings.
 */
public class NavigationDrawerFragment extends ListFragment {

	public interface NavigationDrawerCallbacks {
		void onNavigationDrawerItemSelected(int position);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A drawer covers the map, so it is opaque.
		getView().setBackgroundColor(Color.WHITE);
		setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.navigation_items)));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		((NavigationDrawerCallbacks) getActivity()).onNavigationDrawerItemSelected(position);
	}
}
