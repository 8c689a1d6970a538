/*
 * Holds a category group stored through CategoryGroupTable. Groups sort by name ignoring case, and
 * they keep a deprecated type id field.
 */
package psv.apps.expmanager.core.bisnessobjects;

import psv.apps.expmanager.core.classmodel.CategoryBase;
import psv.apps.expmanager.core.classmodel.DataObject;
import psv.apps.expmanager.database.tables.CategoryGroupTable;

public class CategoryGroup
    extends CategoryBase
{
	private int type_id;
	
	@Override
	public CategoryGroupTable getDataTable() {
		return CategoryGroupTable.getInstance();
	}

    @Deprecated
	public void setType_Id(int id){
		type_id = id;
	}

    @Deprecated
	public int getType_Id(){
		return type_id;
	}
	
	@Override
	public int compareTo(DataObject another) {
		return getName().compareToIgnoreCase(another.getName());
	}
}
