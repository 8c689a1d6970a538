/*
 * Shows MainMenuContent.ITEMS as a single-choice list with an icon and a title on each row, and
 * reports the chosen item's id to the host activity through Callbacks. The host is captured in
 * onAttach and dropped in onDetach. selectItem checks the row and then notifies the host; it runs
 * on every row click and once on a fresh start.
 */
package psv.apps.expmanager.activities.main.menu;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;

/**
 * List of the main sections for the two-pane layout. A chosen row is reported to the host.
 */
public class MainMenuFragment extends SherlockListFragment {

	public interface Callbacks {
		void onItemSelected(int id);
	}

	private Callbacks callbacks;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement Callbacks, or this cast throws ClassCastException on
		// attach.
		callbacks = (Callbacks) activity;
	}

	@Override
	public void onDetach() {
		callbacks = null;
		super.onDetach();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// simple_list_item_activated_1 draws the checked row as activated, so the chosen section
		// stays highlighted.
		setListAdapter(new ArrayAdapter<MainMenuContent.MainMenuItem>(getActivity(),
				android.R.layout.simple_list_item_activated_1, MainMenuContent.ITEMS) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView view = (TextView) super.getView(position, convertView, parent);
				MainMenuContent.MainMenuItem item = getItem(position);
				view.setText(item.getTitleResourceId());
				view.setCompoundDrawablesWithIntrinsicBounds(item.getIconResourceId(), 0, 0, 0);
				// The padding is given in pixels, not dp.
				view.setCompoundDrawablePadding(16);
				return view;
			}
		});
		// On a fresh start the section asked for by the "startTab" extra is shown.
		if (savedInstanceState == null)
			selectItem(getActivity().getIntent().getIntExtra("startTab", 0));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		selectItem(position);
	}

	public void selectItem(int position) {
		getListView().setItemChecked(position, true);
		// callbacks is null after onDetach, and then only the row is checked. The position indexes
		// ITEMS, but the host receives the item's own id, not the position.
		if (callbacks != null)
			callbacks.onItemSelected(MainMenuContent.ITEMS.get(position).getId());
	}
}
