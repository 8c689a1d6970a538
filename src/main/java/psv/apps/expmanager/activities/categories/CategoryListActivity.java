/*
 * Expandable list screen that shows category groups with their categories as children. The action
 * bar item adds a group. Long-press context menus edit or delete a group, add a category to a
 * group, edit or delete a category, or move a category to another group. Every add or edit opens
 * AddEditCategoryOrGroupActivity through startAddEdit, with -1 meaning no object or no group.
 */
package psv.apps.expmanager.activities.categories;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.ExpandableListView;

import com.actionbarsherlock.app.SherlockExpandableListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import psv.apps.expmanager.ExpManApp;
import psv.apps.expmanager.R;
import psv.apps.expmanager.core.bisnessobjects.CategoryGroup;
import psv.apps.expmanager.core.classmodel.DataObjectList;
import psv.apps.expmanager.core.utils.Utils;
import psv.apps.expmanager.database.DataBase;
import psv.apps.expmanager.database.tables.CategoryGroupTable;
import psv.apps.expmanager.database.tables.CategoryTable;

public class CategoryListActivity extends SherlockExpandableListActivity {

	/**
	 * Sent as the "objectType" extra and compared in AddEditCategoryOrGroupActivity to pick group
	 * or category handling.
	 */
	public static final int GROUP = 0;
	public static final int CATEGORY = 1;

	private CategoryListAdapter adapter;
	private ExpandableListView lv;
	private DataBase db;
	private Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The theme is set before setContentView so that the layout is inflated with it.
		setTheme(Utils.getCurrentTheme(this));
		setContentView(R.layout.expandlistform);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		mContext = this;

		db = ExpManApp.self().getDb();
		adapter = new CategoryListAdapter(mContext);
		setListAdapter(adapter);
		lv = getExpandableListView();
		// Enables the long-press menus built in onCreateContextMenu for both group and child rows.
		registerForContextMenu(lv);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The string resource id also serves as the menu item id, which is why
		// onOptionsItemSelected matches on R.string.addgroup.
		com.actionbarsherlock.view.MenuItem addItem = menu.add(0, R.string.addgroup, 0, R.string.addgroup);

		int orientation = getResources().getConfiguration().orientation;
		// The icon is added only in landscape; in portrait the item shows its text alone.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			addItem.setIcon(R.drawable.ic_action_addgroup);
		}

		addItem.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_IF_ROOM
				| com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.string.addgroup:
			startAddEdit(-1, -1, GROUP);
			break;
		case android.R.id.home:
			finish();
			break;

		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * An objectId of -1 opens the editor in add mode; groupId is the parent for a new category and
	 * is -1 otherwise.
	 */
	private void startAddEdit(int objectId, int groupId, int type) {
		Intent intent = new Intent(this, AddEditCategoryOrGroupActivity.class);
		intent.putExtra("psv.apps.expmanager.id", objectId);
		intent.putExtra("objectType", type);
		intent.putExtra("categoryGroupId", groupId);
		startActivity(intent);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
		// The packed position type decides whether the group menu or the category menu is shown.
		int type = ExpandableListView.getPackedPositionType(info.packedPosition);
		switch (type) {
		case ExpandableListView.PACKED_POSITION_TYPE_GROUP:
			inflater.inflate(R.menu.group_listcontextmenu, menu);
			break;
		case ExpandableListView.PACKED_POSITION_TYPE_CHILD:
			inflater.inflate(R.menu.category_listcontextmenu, menu);
			break;
		}
		menu.setHeaderTitle(R.string.chooseaction);
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		final ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item
				.getMenuInfo();
		// For a long-pressed group row the child position is not a real index, so only the group
		// menu items use groupPosition alone.
		final int groupPosition = ExpandableListView.getPackedPositionGroup(info.packedPosition);
		final int childPosition = ExpandableListView.getPackedPositionChild(info.packedPosition);
		switch (item.getItemId()) {
		case R.id.GroupEditMenuItem:
			startAddEdit(adapter.getCategoryGropList().get(groupPosition).getId(), -1, GROUP);
			break;
		case R.id.GroupDeleteMenuItem:
			Utils.showDeleteDialog(mContext, adapter.getCategoryGropList().get(groupPosition));
			break;
		case R.id.CategoryAddMenuItem:
			startAddEdit(-1, adapter.getCategoryGropList().get(ExpandableListView
					.getPackedPositionGroup(info.packedPosition)).getId(), CATEGORY);
			break;
		case R.id.CategoryEditMenuItem:
			startAddEdit(adapter.getChildList(groupPosition).get(childPosition).getId(), -1, CATEGORY);
			break;
		case R.id.CategoryDeleteMenuItem:
			Utils.showDeleteDialog(mContext, adapter.getChildList(groupPosition).get(childPosition));
			break;
		case R.id.ChangeGroupMenuItem:
			// The group list is loaded fresh for the dialog; its order matches the name array, so
			// the chosen row index maps back to a group.
			final DataObjectList<CategoryGroup> cGroupList = db.getDataTable(CategoryGroupTable.class).getObjectList(
					true);
			CharSequence[] cgroupArr = cGroupList.toNameArray();
			// A one-element array lets the anonymous listener update the choice from a final
			// local. It starts at 0 to match the item checked initially, so OK without tapping
			// moves the category to the first group.
			final int[] selectedItem = new int[1];
			AlertDialog.Builder groupListBuilder = new AlertDialog.Builder(mContext);
			groupListBuilder.setTitle(R.string.categorygroups);
			groupListBuilder.setSingleChoiceItems(cgroupArr, 0, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					selectedItem[0] = which;
				}
			});
			groupListBuilder.setPositiveButton(R.string.movetogroup, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The category is found from the positions captured when the menu opened, then
					// moved to the chosen group's id.
					db.getDataTable(CategoryTable.class).moveToGroup(
							adapter.getChildList(groupPosition).get(childPosition).getId(),
							cGroupList.get(selectedItem[0]).getId());

					// Refreshes the list so the moved category appears under its new group.
					adapter.notifyDataSetChanged();
				}
			});
			groupListBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			AlertDialog groupListAlert = groupListBuilder.create();
			groupListAlert.show();
			break;

		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		// Releases the adapter's update observer before the activity is destroyed.
		adapter.unregisterUpdateObserver();
		super.onDestroy();
	}

}
