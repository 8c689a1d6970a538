/*
 * Fragment for the budgets tab. It loads budgets through a loader and shows them with a grouped
 * BudgetListAdapter. Tapping a budget copies that budget's filter into the operations tab and
 * switches to it. The context menu opens the edit screen in its edit, filter and copy modes, or
 * starts a delete. The options menu adds budgets or opens scheduled budgets. One shared instance
 * is kept in a static field until destroy() clears it.
 */
package psv.apps.expmanager.activities.budgets;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;

import psv.apps.expmanager.R;
import psv.apps.expmanager.activities.main.MainActivity;
import psv.apps.expmanager.activities.operations.OperationListAdapter;
import psv.apps.expmanager.activities.reports.filter.Filter;
import psv.apps.expmanager.activities.scheduling.budget.ScheduledBudgetActivity;
import psv.apps.expmanager.core.bisnessobjects.Budget;
import psv.apps.expmanager.core.classmodel.DataObjectList;
import psv.apps.expmanager.core.classmodel.ExtendedListFragment;
import psv.apps.expmanager.core.tasks.loaders.ListLoadersManager;
import psv.apps.expmanager.core.utils.Utils;

public class BudgetListTab extends ExtendedListFragment implements
		LoaderManager.LoaderCallbacks<DataObjectList<Budget>> {

	/**
	 * Shared instance that getInstance hands out; destroy() resets it to null.
	 */
	private static BudgetListTab instance;

	private ListLoadersManager.BudgetListLoader loader;

	private BudgetListAdapter adapter;
	private ListView lv;

	/**
	 * Menu info for the most recent context-menu selection; its position indexes the adapter,
	 * header rows included.
	 */
	private AdapterView.AdapterContextMenuInfo info;

	public static BudgetListTab getInstance() {
		if (instance == null)
			instance = new BudgetListTab();
		return instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Keeping the fragment across configuration changes keeps the loader field and the
		// instance field valid.
		setRetainInstance(true);

		setHasOptionsMenu(true);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// set up options for listview
		lv = getListView();

		lv.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// Selection that lands on a header row (negative id) moves on to the next row.
				if (adapter.getItem(position).getId() < 0)
					lv.setSelection(position + 1);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> list, View view, int position,
					long id) {
				MainActivity mainActivity = (MainActivity) getActivity();
				Filter filter = mainActivity.getOperationListTab().getFilter();
				// Resets the operations filter before copying in the budget's filter, so none of
				// the previous filter's criteria carry over.
				filter.reload();
				adapter.getItem(position)
						.getFilter().copyTo(filter);

				OperationListAdapter opAdapter = mainActivity
						.getOperationListTab().getAdapter();
				// The operations tab may not have built its adapter yet.
				if (opAdapter != null)
					opAdapter.notifyDataSetChanged();
				mainActivity.openOperationTab();
			}
		});
		// The progress indicator shows until onLoadFinished reveals the list.
		setListShown(false);

		// Only a loader kept from an earlier view exists here; its observer is updated before
		// initLoader reconnects to it.
		if (loader != null)
			loader.updateDataChangedObserver();
		// Loader id 3 identifies this list in the activity's loader manager; initLoader reuses an
		// existing loader with that id rather than creating a new one.
		getActivity().getSupportLoaderManager().initLoader(3, null, this);

		registerForContextMenu(lv);
	}

	@Override
	public Loader<DataObjectList<Budget>> onCreateLoader(int arg0, Bundle arg1) {
		loader = new ListLoadersManager.BudgetListLoader(getActivity());
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<DataObjectList<Budget>> arg0,
			DataObjectList<Budget> arg1) {
		// The result can arrive after the fragment has been detached, when no context is
		// available.
		if (getActivity() != null) {
			// The first result builds the grouped adapter; later results only trigger
			// notifyDataSetChanged, which regroups the rows.
			if (adapter == null) {
				adapter = new BudgetListAdapter(getActivity());
				lv.setAdapter(adapter);
			} else
				adapter.notifyDataSetChanged();
		}
		if (isResumed())
			setListShown(true);
		else
			setListShownNoAnimation(true);

	}

	@Override
	public void onLoaderReset(Loader<DataObjectList<Budget>> loader) {
	}

	@Override
	public void onDestroyView() {
		// Dropping the adapter makes the next load result build a new one and attach it to the new
		// ListView.
		adapter = null;
		super.onDestroyView();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		getActivity().getMenuInflater().inflate(
				R.menu.budget_listcontextmenu, menu);
		menu.setHeaderTitle(R.string.chooseaction);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		Intent intent = new Intent(getActivity(), AddEditBudgetActivity.class);
		switch (item.getItemId()) {
		case R.id.BudgetEditMenuItem:
			// The edit screen receives the selected budget's id under the same key in all three
			// modes; the filter and copy entries add a flag on top of it.
			intent.putExtra("psv.apps.expmanager.id", adapter.getItem(info.position).getId());
			startActivity(intent);
			break;
		case R.id.BudgetFilterMenuItem:
			intent.putExtra("psv.apps.expmanager.id",  adapter.getItem(info.position).getId());
			intent.putExtra("showFilter", true);
			startActivity(intent);
			break;
		case R.id.BudgetCopyMenuItem:
			intent.putExtra("psv.apps.expmanager.id",  adapter.getItem(info.position).getId());
			intent.putExtra("psv.apps.expmanager.copy", true);
			intent.putExtra("psv.apps.expmanager.AF", MainActivity.af);
			startActivity(intent);
			break;
		case R.id.BudgetDeleteMenuItem:
			Utils.showDeleteDialog(
					getActivity(),
					adapter.getItem(info.position));
			break;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreateOptionsMenu(
			Menu menu,
			MenuInflater inflater) {
		// The string resource ids double as menu item ids, and onOptionsItemSelected switches on
		// them.
		menu.add(0, R.string.addbudget, 0, R.string.addbudget)
				.setIcon(R.drawable.ic_action_add)
				.setShowAsAction(
						com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(0, R.string.scheduledbudgets, 1,
				R.string.scheduledbudgets)
				.setIcon(R.drawable.ic_action_calendar)
				.setShowAsAction(
						com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_IF_ROOM);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(
			com.actionbarsherlock.view.MenuItem item) {
		switch (item.getItemId()) {
		case R.string.addbudget:
			Intent intent = new Intent(getActivity(),
					AddEditBudgetActivity.class);
			intent.putExtra("psv.apps.expmanager.AF", MainActivity.af);
			startActivity(intent);
			break;
		case R.string.scheduledbudgets:
			// The scheduled budgets screen opens only when MainActivity.af is set; otherwise a
			// short toast is shown.
			if (MainActivity.af) {
				Intent budgetintent = new Intent(getActivity(),
						ScheduledBudgetActivity.class);
				startActivity(budgetintent);
			} else {
				Toast.makeText(getActivity(),
						getString(R.string.reqadsfree), Toast.LENGTH_SHORT)
						.show();
			}
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Clears the shared instance, so the next getInstance call creates a new fragment.
	 */
	public static void destroy() {
		instance = null;
	}
}
