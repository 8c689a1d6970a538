/*
 * Holds the five entries of the main navigation menu in a static list, in display order, and in a
 * SparseArray keyed by id. Both are filled once by the static initializer through addItem.
 */
package psv.apps.expmanager.activities.main.menu;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

import psv.apps.expmanager.R;

/**
 * Items of the main navigation menu.
 */
public class MainMenuContent {

	/**
	 * An array of menu items.
	 */
	public static List<MainMenuItem> ITEMS = new ArrayList<MainMenuItem>();

	/**
	 * A map of content items, by ID.
	 */
	public static SparseArray<MainMenuItem> ITEM_MAP = new SparseArray<MainMenuItem>();

	static {
		// Ids 1 to 5 are the values MainActivity.onItemSelected switches on.
		addItem(new MainMenuItem(1, R.drawable.ic_tab_home,
				R.string.maintab));
		addItem(new MainMenuItem(2,
				R.drawable.ic_tab_operation, R.string.operations));
		addItem(new MainMenuItem(3,
				R.drawable.ic_tab_account, R.string.accounts));
		addItem(new MainMenuItem(4,
				R.drawable.ic_tab_budget, R.string.budgets));
		addItem(new MainMenuItem(5,
				R.drawable.ic_tab_chart, R.string.reports));
	}

	/**
	 * Adds to both collections so they stay in step; a repeated id would be listed twice but
	 * mapped only to the last item.
	 */
	private static void addItem(MainMenuItem item) {
		ITEMS.add(item);
		ITEM_MAP.put(item.id, item);
	}

	public static class MainMenuItem {
		private int id;
		private int iconResourceId;
		private int titleResourceId;

		public MainMenuItem(int id, int iconResourceId, int titleResourceId) {
			this.id = id;
			this.iconResourceId = iconResourceId;
			this.titleResourceId = titleResourceId;
		}

		public int getId() {
			return id;
		}

		public int getIconResourceId() {
			return iconResourceId;
		}

		public int getTitleResourceId() {
			return titleResourceId;
		}

	}
}
