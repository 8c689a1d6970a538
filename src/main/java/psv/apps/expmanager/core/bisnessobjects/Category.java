/*
 * Holds a category with a group id, a default flag and a type id. Categories are stored through
 * CategoryTable and sort by name ignoring case.
 */
package psv.apps.expmanager.core.bisnessobjects;

import psv.apps.expmanager.core.classmodel.CategoryBase;
import psv.apps.expmanager.core.classmodel.DataObject;
import psv.apps.expmanager.database.tables.CategoryTable;

public class Category
    extends CategoryBase
{
	private int group_id;
	private boolean isDefault;
	/**
	 * Starts at -1 until setCategoryTypeId assigns a type.
	 */
	private int category_type_id = -1;

	@Override
	public CategoryTable getDataTable() {
		return CategoryTable.getInstance();
	}
	
	public void setGroup_Id(int id){
		group_id = id;
	}
	
	public int getGroup_Id(){
		return group_id;
	}

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public int getCategoryTypeId() {
        return category_type_id;
    }


    public void setCategoryTypeId(int category_type_id) {
        this.category_type_id = category_type_id;
    }

    /**
     * The comparison uses only the names, so two categories with the same name in different letter
     * case compare as 0.
     */
    @Override
	public int compareTo(DataObject another){
		return getName().compareToIgnoreCase(another.getName());
	}
}
