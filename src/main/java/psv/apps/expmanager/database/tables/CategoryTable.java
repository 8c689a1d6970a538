package psv.apps.expmanager.database.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.util.SparseArray;

import psv.apps.expmanager.core.bisnessobjects.Category;
import psv.apps.expmanager.core.bisnessobjects.CategoryGroup;
import psv.apps.expmanager.core.bisnessobjects.Operation;
import psv.apps.expmanager.core.classmodel.CategoryBase;
import psv.apps.expmanager.core.classmodel.DataObjectList;
import psv.apps.expmanager.core.classmodel.DataTable;
import psv.apps.expmanager.core.utils.Utils;

/**
 * Class representing CATEGORIES table in database and all operations
 */
public class CategoryTable extends DataTable<Category> {

    //field for Singleton instance
    private static CategoryTable instance;

    //contains CategoryBase and Category list to select in new Operation Form to avoid
    //constant create of new collections
    private DataObjectList<CategoryBase> expenseCategoryList;
    /**
     * Built on first request, then refilled in place by refreshCategoryLists, so references
     * already handed out stay current.
     */
    private DataObjectList<CategoryBase> incomeCategoryList;

    //maps ID of CATEGORIES rows to their NAME and GROUP_ID
    private SparseArray<String[]> nameRepository = new SparseArray<>();

    //Singleton access
    public static CategoryTable getInstance() {
        if (instance == null) {
            instance = new CategoryTable();
        }

        return instance;
    }

    //Singleton pattern through private constructor
    private CategoryTable() {
    }

    /**
     * This method adds Category to database in CATEGORIES table and returns new index.
     * Also updates nameRepository; lists are refreshed only outside of a transaction.
     *
     * @param object        Category to add
     * @param inTransaction disables notifications and refreshing of lists
     * @return integer ID of added Category
     */
    @Override
    public int addObject(Category object, boolean inTransaction) {
        ContentValues cv = new ContentValues();
        // Same ID rule as for groups: the object's ID is kept only inside a transaction, otherwise
        // the database assigns it.
        if (inTransaction) {
            cv.put("ID", object.getId());
        }
        cv.put("NAME", object.getName().replace("'", "&#039"));
        cv.put("GROUP_ID", object.getGroup_Id());
        cv.put("CATEGORY_TYPE_ID", object.getCategoryTypeId());
        // The boolean is stored as a number; loadDataList reads any non-zero value as true.
        cv.put("ISDEFAULT", object.isDefault());
        int index = (int) db.insert("CATEGORIES", cv);
        object.setId(index);
        // The group ID is kept as a string at index 1 because the entry is a String[].
        // CategoryGroupTable.deleteObject parses it back to compare.
        nameRepository.put(index, new String[]{object.getName(), String.valueOf(object.getGroup_Id())});
        if (!inTransaction) {
            refreshCategoryLists();
            Utils.notifyReceivers(CategoryBase.class);
        }
        return index;
    }

    @Override
    public void updateObject(Category object) {
        // Only NAME and CATEGORY_TYPE_ID are written here; GROUP_ID changes only through
        // moveToGroup.
        db.update("UPDATE CATEGORIES SET NAME='" +
                        object.getName().replace("'", "&#039") +
                        "', CATEGORY_TYPE_ID='" + object.getCategoryTypeId() +
                        "' WHERE ID='" + object.getId() + "'"
        );
        nameRepository.put(object.getId(), new String[]{object.getName(), String.valueOf(object.getGroup_Id())});
        refreshCategoryLists();
        Utils.notifyReceivers(CategoryBase.class);
        // Unlike add and delete, an update also notifies Operation receivers.
        Utils.notifyReceivers(Operation.class);
    }

    /**
     * This method deletes Category from database and updates all lists. We can not delete category, if
     * it exists in any Operation or Budget. Method throws SQLException, if
     * category can not be deleted.
     *
     * @param object Category to delete
     */
    @Override
    public void deleteObject(Category object) {
        // Uses the same usage rule as group deletion: source of a type 1 operation or destination
        // of a type 0 operation, or listed as "[id]" in a budget.
        Cursor existInOperations = db.select("SELECT ID FROM OPERATIONS" +
                " WHERE (SOURCE_ID = '" + object.getId() + "' AND TYPE_ID = 1) " +
                "OR (DESTINATION_ID = '" + object.getId() + "' AND TYPE_ID = 0)");
        Cursor existInBudgets = db.select("SELECT ID FROM BUDGETS" +
                " WHERE CATEGORIES LIKE '%[" + object.getId() + "]%'");
        // Both cursors are closed before throwing, and nothing has been deleted yet.
        if (existInOperations.moveToFirst() || existInBudgets.moveToFirst()) {
            existInOperations.close();
            existInBudgets.close();
            throw new SQLException();
        }
        db.delete("DELETE FROM CATEGORIES WHERE ID = '" + object.getId() + "'");
        nameRepository.delete(object.getId());
        if (list != null)
            list.remove(object);
        refreshCategoryLists();
        existInOperations.close();
        existInBudgets.close();

        Utils.notifyReceivers(CategoryBase.class);
    }


    /**
     * This method load or updates DataObjectList list and nameRepository from database table
     *
     * @return DataObjectList<Category>
     */
    @Override
    public DataObjectList<Category> loadDataList() {
        if (list == null) {
            list = new DataObjectList<>();
        } else {
            list.clear();
        }
        Cursor c = db.select("SELECT * FROM CATEGORIES ORDER BY NAME");
        synchronized (list) {
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        Category selectedCategory = new Category();
                        selectedCategory.setId(c.getInt(c.getColumnIndex("ID")));
                        selectedCategory.setName(c.getString(c.getColumnIndex("NAME")).replace("&#039", "'"));
                        selectedCategory.setGroup_Id(c.getInt(c.getColumnIndex("GROUP_ID")));
                        selectedCategory.setDefault(c.getInt(c.getColumnIndex("ISDEFAULT")) != 0);
                        selectedCategory.setCategoryTypeId(c.getInt(c.getColumnIndex("CATEGORY_TYPE_ID")));
                        list.add(selectedCategory);
                        nameRepository.put(selectedCategory.getId(), new String[]{selectedCategory.getName(),
                                String.valueOf(selectedCategory.getGroup_Id())});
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
     * This method moves Category to CategoryGroup.
     *
     * @param cat_id       int  representing id of Category, which must be moved
     * @param new_group_id int representing id of CategoryGroup, to which Category must be moved
     */
    public void moveToGroup(int cat_id, int new_group_id) {
        db.update("UPDATE CATEGORIES SET GROUP_ID='" +
                new_group_id + "' WHERE ID='" + cat_id + "'");
        // Precondition: cat_id must already be in nameRepository, otherwise get returns null and
        // indexing it throws NullPointerException.
        String name = nameRepository.get(cat_id)[0];
        nameRepository.put(cat_id, new String[]{name, String.valueOf(new_group_id)});
        Utils.notifyReceivers(CategoryBase.class);
        Utils.notifyOperationListChangedReceivers();
        refreshCategoryLists();
    }

    /**
     * This method sets default category for Category type.<br>
     *
     * @param typeId int representing Category type
     * @param id     int representing id of Category, which must be default for Category type
     */
    public void setDefault(int typeId, int id) {
        // Order matters: every category of this type is cleared first, then one is set.
        // Reversed, the new default would be wiped. This leaves at most one default per category
        // type. In-memory categories and caches are not updated here.
        db.update("UPDATE CATEGORIES SET ISDEFAULT='0' WHERE " +
                "CATEGORY_TYPE_ID = ?", new Object[] { typeId });
        db.update("UPDATE CATEGORIES SET ISDEFAULT"
                + "='1' WHERE ID = '" + id + "'");
    }


    /**
     * This method checks, if Category with given name exists
     *
     * @param name String representing Category name
     * @return true - Category does not exist,<br>false - Category exists
     */
    public boolean checkName(String name) {
        boolean result;
        Cursor c = db.select("SELECT ID FROM CATEGORIES" +
                " WHERE NAME='" + name.replace("'", "&#039") + "'");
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
     * Returns CategoryBase list, which can be used to select income Category in new Operation Form.
     * If list is not initialized, method creates it through findCategories() method.
     *
     * @return DataObjectList with CategoryBase elements (CategoryGroup and Categories, which can
     * be used in income Operation)
     */
    public DataObjectList<CategoryBase> getIncomeCategories() {
        // Created once on first request; later refreshes refill this same list.
        if (incomeCategoryList == null)
            incomeCategoryList = findCategories(Operation.INCOME);

        return incomeCategoryList;
    }


    /**
     * Returns CategoryBase list, which can be used to select expense Category in new Operation Form
     * If list is not initialized, method creates it through findCategories() method.
     *
     * @return DataObjectList with CategoryBase elements (CategoryGroup and Categories, which can
     * be used in expense Operation)
     */
    public DataObjectList<CategoryBase> getExpenseCategories() {
        if (expenseCategoryList == null)
            expenseCategoryList = findCategories(Operation.EXPENSE);
        return expenseCategoryList;
    }


    /**
     * This method gets all CategoryGroups and all Categories, which can be used in Operation with given Type,
     * and returns them in DataObjectList. Method includes CategoryGroup only if this CategoryGroup contains
     * at least one Category, which can be used in Operation. Categories of type 2 fit both types.
     *
     * @param Type int representing Operation type (1 - income, 0 - expense)
     * @return DataObjectList with CategoryBase elements (CategoryGroup and Categories, which can
     * be used in Operation)
     */
    private DataObjectList<CategoryBase> findCategories(int Type) {
        // Each group is followed by its usable categories. For example, groups A{x:0, y:1} and
        // B{z:2} with Type 0 give [A, x, B, z]. Groups with no usable category are left out.
        DataObjectList<CategoryBase> categories = new DataObjectList<>();
        DataObjectList<Category> allCategories = db.getObjectList(Category.class);
        DataObjectList<CategoryGroup> allGroups = db.getObjectList(CategoryGroup.class);
        for (CategoryGroup gr : allGroups) {
            for (Category cat : allCategories) {
                if (cat.getGroup_Id() == gr.getId() &&
                        (cat.getCategoryTypeId() == Type || cat.getCategoryTypeId() == 2)) {
                    // Without this check, a group would be added once for every matching category.
                    if (!categories.contains(gr)) {
                        categories.add(gr);
                    }
                    categories.add(cat);
                }
            }
        }
        return categories;
    }


    /**
     * This method refreshes Category and CategoryGroup tables. Also income and expense categories lists
     * will be refreshed in this method.
     */
    public void refreshCategoryLists() {
        // Both tables are reloaded only if already initialized, so a refresh never forces a first
        // load.
        CategoryTable ct = db.getDataTable(CategoryTable.class);
        CategoryGroupTable cgt = db.getDataTable(CategoryGroupTable.class);

        if (ct.isListInitialized())
            ct.loadDataList();
        if (cgt.isListInitialized())
            cgt.loadDataList();

        // Lists are refilled in place after the reload above, so findCategories sees current rows
        // and the getters' references stay valid.
        if (incomeCategoryList != null) {
            incomeCategoryList.clear();
            incomeCategoryList.addAll(findCategories(Operation.INCOME));
        }

        if (expenseCategoryList != null) {
            expenseCategoryList.clear();
            expenseCategoryList.addAll(findCategories(Operation.EXPENSE));
        }


    }

    /**
     * Returns names and groups of Categories<br>
     *
     * @return SparseArray mapping Category ID to NAME in first field and GROUP_ID in second
     */
    public SparseArray<String[]> getNameRepository() {
        return nameRepository;
    }
}
