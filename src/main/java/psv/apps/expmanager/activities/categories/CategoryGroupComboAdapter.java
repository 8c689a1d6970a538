/*
 * Spinner adapter over the category groups, loaded once at construction from CategoryGroupTable
 * through the application's database with getObjectList(true).
 */
package psv.apps.expmanager.activities.categories;

import android.content.Context;

import psv.apps.expmanager.ExpManApp;
import psv.apps.expmanager.core.bisnessobjects.CategoryGroup;
import psv.apps.expmanager.core.classmodel.DataObjectComboAdapter;
import psv.apps.expmanager.database.tables.CategoryGroupTable;

public class CategoryGroupComboAdapter extends DataObjectComboAdapter<CategoryGroup> {

	public CategoryGroupComboAdapter(Context context) {
		super(context, ExpManApp.self().getDb().getDataTable(CategoryGroupTable.class).getObjectList(true));
	}
}
