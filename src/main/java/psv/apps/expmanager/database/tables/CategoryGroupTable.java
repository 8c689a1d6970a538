package psv.apps.expmanager.database.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import psv.apps.expmanager.core.bisnessobjects.Category;
import psv.apps.expmanager.core.bisnessobjects.CategoryGroup;
import psv.apps.expmanager.core.classmodel.CategoryBase;
import psv.apps.expmanager.core.classmodel.DataObjectList;
import psv.apps.expmanager.core.classmodel.DataTable;
import psv.apps.expmanager.core.utils.Utils;

/**
 * Class representing CATEGORYGROUPS table in database and all operations
 */
public class CategoryGroupTable extends DataTable<CategoryGroup> {

    //field for Singleton instance
    private static CategoryGroupTable instance;
    //maps ID of CATEGORYGROUPS rows to their NAME
    private SparseArray<String> nameRepository = new SparseArray<>();

    //Singleton access
    public static CategoryGroupTable getInstance() {
        if (instance == null) {
            instance = new CategoryGroupTable();
        }

        return instance;
    }

    //Singleton pattern through private constructor
    private CategoryGroupTable() {
    }

    /**
     * This method adds CategoryGroup to database in CATEGORYGROUPS table and returns new index.
     * Also updates nameRepository; list is updated only outside of a transaction.
     *
     * @param object        CategoryGroup to add
     * @param inTransaction disables notifications and adding to list
     * @return integer ID of added group
     */
    @Override
    public int addObject(CategoryGroup object, boolean inTransaction) {
        ContentValues cv = new ContentValues();
        // Only inside a transaction is the object's own ID written; otherwise the ID column is
        // left out, the database assigns one, and that value is written back into the object.
        if (inTransaction) {
            cv.put("ID", object.getId());
        }
        // Apostrophes are stored as "&#039" and turned back into quotes on load. updateObject and
        // checkName use the same encoding, so stored names and compared names always match.
        cv.put("NAME", object.getName().replace("'", "&#039"));
        // New groups always get TYPE_ID 0.
        cv.put("TYPE_ID", 0);
        int index = (int) db.insert("CATEGORYGROUPS", cv);
        object.setId(index);
        // The cache keeps the readable name, not the encoded one.
        nameRepository.put(index, object.getName());
        if (!inTransaction) {
            // The list is null until first loaded. When it is loaded later, it will read this row
            // from the database anyway.
            if (list != null) {
                list.add(object);
            }
            Utils.notifyReceivers(CategoryBase.class);
        }
        return index;
    }

    @Override
    public void updateObject(CategoryGroup group) {
        db.update("UPDATE CATEGORYGROUPS SET NAME='" +
                group.getName().replace("'", "&#039") +
                "' WHERE ID='" + group.getId() + "'");
        nameRepository.put(group.getId(), group.getName());
        Utils.notifyReceivers(CategoryBase.class);

    }

    /**
     * This method deletes CategoryGroup from database and updates all lists. We can not delete group, if
     * it exists in any Budget or some category from this group exists in any Operation or Budget.
     * Otherwise all categories in this group will be deleted too. Method throws SQLException, if
     * group can not be deleted.
     *
     * @param group CategoryGroup to delete
     */
    @Override
    public void deleteObject(CategoryGroup group) {

        boolean exist = false;
        // Budgets hold group IDs as bracketed tokens. For example, '%[3]%' matches "[3]" in
        // "[1][3]" but not "[13]".
        Cursor existGroupInBudgets = db.select("SELECT ID FROM BUDGETS" +
                " WHERE GROUPS LIKE '%[" + group.getId() + "]%'");

        Cursor groupCategories = db.select("SELECT ID FROM CATEGORIES"
                + " WHERE GROUP_ID = '" + group.getId() + "'");

        // Deletion is refused if the group itself is in a budget, or if any of its categories is
        // used by an operation or a budget. The first hit stops the scan.
        if (!existGroupInBudgets.moveToFirst()) {
            if (groupCategories != null && groupCategories.moveToFirst()) {
                do {
                    int category_id = groupCategories.getInt(groupCategories.getColumnIndex("ID"));
                    // A category counts as used when it is the source of a type 1 operation or the
                    // destination of a type 0 operation.
                    Cursor existInOperations = db.select("SELECT ID FROM OPERATIONS" +
                            " WHERE (SOURCE_ID = '" + category_id + "' AND TYPE_ID = 1) " +
                            "OR (DESTINATION_ID = '" + category_id + "' AND TYPE_ID = 0)");
                    Cursor existInBudgets = db.select("SELECT ID FROM BUDGETS" +
                            " WHERE CATEGORIES LIKE '%[" + category_id + "]%'");
                    if (existInOperations.moveToFirst() || existInBudgets.moveToFirst()) {
                        exist = true;
                        existGroupInBudgets.close();
                        existInOperations.close();
                        existInBudgets.close();
                        break;
                    }
                    existInOperations.close();
                    existInBudgets.close();
                } while (groupCategories.moveToNext());
            }
            existGroupInBudgets.close();
        } else {
            exist = true;
            existGroupInBudgets.close();
        }
        // This throws before anything is deleted, so a refused delete leaves the database and all
        // caches unchanged.
        if (exist) {
            groupCategories.close();
            throw new SQLException();
        }


        // The group's categories are removed with it. The checks above ensured none of them is
        // referenced.
        db.delete("DELETE FROM CATEGORYGROUPS WHERE ID = '" + group.getId() + "'");
        db.delete("DELETE FROM CATEGORIES WHERE GROUP_ID = '" + group.getId() + "'");
        nameRepository.remove(group.getId());

        // Category cache entries hold the group ID as a string at index 1. For example,
        // {"Food","3"} is dropped when group 3 is deleted. Keys are collected first, because
        // removing while walking by index would shift later entries and skip some.
        SparseArray<String[]> categoryNameRep = db.getDataTable(CategoryTable.class).getNameRepository();
        List<Integer> remIds = new ArrayList<>();
        for (int i = 0; i < categoryNameRep.size(); i++) {
            String catStrings[] = categoryNameRep.valueAt(i);
            if (group.getId() == Integer.valueOf(catStrings[1])) {
                remIds.add(categoryNameRep.keyAt(i));
            }
        }
        for (Integer key : remIds) {
            db.getDataTable(CategoryTable.class).getNameRepository().remove(key);
        }
        // The list is null until first loaded, as addObject allows.
        if (list != null) {
            list.remove(group);
        }

        db.getDataTable(CategoryTable.class).refreshCategoryLists();

        // This drops any of the group's categories still held in the object list after the reload
        // above.
        List<Category> delCategories = new LinkedList<>();
        for (Category cat : db.getObjectList(Category.class)) {
            if (cat.getGroup_Id() == group.getId()) {
                delCategories.add(cat);
            }
        }

        db.getObjectList(Category.class).removeAll(delCategories);
        groupCategories.close();

        Utils.notifyReceivers(CategoryBase.class);

    }


    /**
     * This method load or updates DataObjectList list and nameRepository from database table
     *
     * @return DataObjectList<CategoryGroup>
     */
    @Override
    public DataObjectList<CategoryGroup> loadDataList() {
        // The list object is reused rather than replaced, so every holder of the reference sees
        // the new contents. nameRepository is only added to here, never cleared.
        if (list == null) {
            list = new DataObjectList<>();
        } else {
            list.clear();
        }
        Cursor c = db.select("SELECT * FROM CATEGORYGROUPS ORDER BY NAME");
        synchronized (list) {
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        CategoryGroup selectedGroup = new CategoryGroup();
                        selectedGroup.setId(c.getInt(c.getColumnIndex("ID")));
                        selectedGroup.setName(c.getString(c.getColumnIndex("NAME")).replace("&#039", "'"));
                        list.add(selectedGroup);
                        nameRepository.put(selectedGroup.getId(), selectedGroup.getName());
                    } while (c.moveToNext());
                }
            }
        }
        c.close();
        return list;
    }

    @Override
    public void clear() {
        //No method needed
    }

    /**
     * Returns CategoryGroups with given type
     *
     * @param type int representing CategoryGroup type
     * @return DataObjectList of CategoryGroups with given type
     */
    @Deprecated
    public DataObjectList<CategoryGroup> getCategoryGroupsByType(int type) {
        DataObjectList<CategoryGroup> allGroups = getObjectList(true);
        DataObjectList<CategoryGroup> filteredGroups = new DataObjectList<>();
        for (CategoryGroup gr : allGroups) {
            if (gr.getType_Id() == type)
                filteredGroups.add(gr);
        }
        return filteredGroups;
    }

    /**
     * This method checks, if group with given name exists
     *
     * @param name String representing group name
     * @return true - group does not exist,<br>false - group exists
     */
    public boolean checkName(String name) {
        // Returns true when the name is free. The name is encoded the same way as when it is
        // stored.
        Cursor c = db.select("SELECT ID FROM CATEGORYGROUPS" +
                " WHERE NAME='" + name.replace("'", "&#039") + "'");
        boolean result;
        if (c != null && c.moveToFirst()) {
            c.close();
            result = false;
        } else {
            c.close();
            result = true;
        }
        return result;
    }


    /**
     * Returns names of CategoryGroups<br>
     *
     * @return SparseArray mapping group ID to its NAME
     */
    public SparseArray<String> getNameRepository() {
        return nameRepository;
    }

}
