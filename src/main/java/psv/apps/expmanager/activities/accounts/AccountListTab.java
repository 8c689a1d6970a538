/*
 * Shows the accounts in a list fragment that is handed out as one shared instance and filled
 * through a support loader. onActivityCreated wires row clicks, hides the list and starts loader 1
 * on the activity's loader manager. onCreateLoader builds the account loader and keeps it, and
 * onLoadFinished creates or refreshes the adapter and then reveals the list. Rows with a
 * non-negative id get an edit/delete context menu, and the options menu adds an add-account
 * action. Tapping a row or choosing edit opens AddEditAccountDialog with that row's id.
 */
package psv.apps.expmanager.activities.accounts;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;

import psv.apps.expmanager.R;
import psv.apps.expmanager.core.bisnessobjects.Account;
import psv.apps.expmanager.core.classmodel.DataObjectList;
import psv.apps.expmanager.core.classmodel.ExtendedListFragment;
import psv.apps.expmanager.core.tasks.loaders.ListLoadersManager;
import psv.apps.expmanager.core.utils.Utils;

public class AccountListTab extends ExtendedListFragment implements
		LoaderManager.LoaderCallbacks<DataObjectList<Account>> {

	/**
	 * Shared instance returned by getInstance; only destroy clears it.
	 */
	private static AccountListTab instance;

	/**
	 * Set in onCreateLoader and kept, so that onActivityCreated can call updateDataChangedObserver
	 * on it when the view is built again.
	 */
	private ListLoadersManager.AccountListLoader loader;

	private AccountListAdapter adapter;
	private ListView lv;

	public static AccountListTab getInstance() {
		if (instance == null)
			instance = new AccountListTab();
		return instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment object outlives configuration changes, so fields such as loader survive
		// while the view is rebuilt; adapter is cleared in onDestroyView.
		setRetainInstance(true);
		setHasOptionsMenu(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		lv = getListView();
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> list, View view, int position,
					long id) {
				editAccount(position);
			}
		});
		// The list stays hidden until onLoadFinished shows it.
		setListShown(false);

		// On the first creation loader is still null; after the view is rebuilt the kept loader is
		// updated before initLoader hands it back.
		if (loader != null)
			loader.updateDataChangedObserver();
		// initLoader reuses an existing loader with id 1 and calls onCreateLoader only when none
		// exists. The id lives in the activity's loader manager, so it must not clash with the
		// activity's other loaders.
		getActivity().getSupportLoaderManager().initLoader(1, null, this);

		registerForContextMenu(lv);
	}

	@Override
	public Loader<DataObjectList<Account>> onCreateLoader(int arg0, Bundle arg1) {
		loader = new ListLoadersManager.AccountListLoader(getActivity());
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<DataObjectList<Account>> arg0,
			DataObjectList<Account> arg1) {
		if (getActivity() != null) {
			// A null adapter means the view is new, because onDestroyView cleared it, so one is
			// created and attached; otherwise the existing one is told to redraw.
			if (adapter == null) {
				adapter = new AccountListAdapter(getActivity());
				lv.setAdapter(adapter);
			} else
				adapter.notifyDataSetChanged();
		}
		// The list is animated in only when the fragment is resumed; before that it appears at
		// once.
		if (isResumed())
			setListShown(true);
		else
			setListShownNoAnimation(true);
	}

	@Override
	public void onLoaderReset(Loader<DataObjectList<Account>> loader) {
	}

	@Override
	public void onDestroyView() {
		// Dropping the adapter makes the next onLoadFinished attach a fresh one to the new list
		// view.
		adapter = null;
		super.onDestroyView();
	}

	private void editAccount(int position) {
		Intent intent = new Intent(getActivity(), AddEditAccountDialog.class);
		// The edit screen gets the row's id under this extra key; the add action in
		// onOptionsItemSelected starts the same screen without an id.
		intent.putExtra("psv.apps.expmanager.id", adapter.getItem(position).getId());
		startActivity(intent);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Total rows (negative ids) get no menu.
		if (adapter.getItem(((AdapterView.AdapterContextMenuInfo) menuInfo).position).getId() < 0)
			return;
		getActivity().getMenuInflater().inflate(
				R.menu.account_listcontextmenu, menu);
		menu.setHeaderTitle(R.string.chooseaction);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) {
		case R.id.AccountEditMenuItem:
			editAccount(info.position);
			break;
		case R.id.AccountDeleteMenuItem:
			Utils.showDeleteDialog(getActivity(), adapter.getItem(info.position));
			break;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The string resource id doubles as the menu item id, and onOptionsItemSelected matches on
		// that id.
		menu.add(0, R.string.addaccount, 0, R.string.addaccount)
				.setIcon(R.drawable.ic_action_add)
				.setShowAsAction(
						com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_IF_ROOM);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(
			com.actionbarsherlock.view.MenuItem item) {
		if (item.getItemId() == R.string.addaccount)
			startActivity(new Intent(getActivity(), AddEditAccountDialog.class));
		return super.onOptionsItemSelected(item);
	}

	public static void destroy() {
		instance = null;
	}
}
