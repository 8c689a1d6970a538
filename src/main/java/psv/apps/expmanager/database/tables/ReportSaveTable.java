package psv.apps.expmanager.database.tables;

import android.content.ContentValues;
import android.database.Cursor;

import psv.apps.expmanager.core.bisnessobjects.ReportSave;
import psv.apps.expmanager.core.classmodel.DataObjectList;
import psv.apps.expmanager.core.classmodel.DataTable;
import psv.apps.expmanager.core.utils.Utils;

/**
 * Class representing REPORTSAVES table in database and all operations
 */
public class ReportSaveTable extends DataTable<ReportSave> {
    //field for Singleton instance
    private static ReportSaveTable instance;

    //Singleton access
    public static ReportSaveTable getInstance() {
        if (instance == null) {
            instance = new ReportSaveTable();
        }
        return instance;
    }

    //Singleton pattern through private constructor
    private ReportSaveTable() {
    }

    /**
     * This method adds ReportSave to database in REPORTSAVES table and returns new index.
     * List is updated only outside of a transaction.
     *
     * @param object        ReportSave to add
     * @param inTransaction disables notifications and adding to list
     * @return integer ID of added ReportSave
     */
    @Override
    public int addObject(ReportSave object, boolean inTransaction) {
        ContentValues cv = new ContentValues();
        // The object's ID is kept only inside a transaction; otherwise the database assigns it.
        if (inTransaction) {
            cv.put("ID", object.getId());
        }
        // NAME and CHART_STACK encode apostrophes as "&#039" and loadDataList decodes them.
        // GROUPS, FIELDS and FILTERS are stored as given.
        cv.put("NAME", object.getName().replace("'", "&#039"));
        cv.put("GROUPS", object.getGroups());
        cv.put("FIELDS", object.getFields());
        cv.put("FILTERS", object.getFilters());
        cv.put("ISDEFAULT", object.getIsDefault());
        cv.put("REPORT_TYPE", object.getReportType());
        cv.put("CHART_STACK", object.getReportStackString().replace("'", "&#039"));
        int index = (int) db.insert("REPORTSAVES", cv);
        object.setId(index);
        if (!inTransaction) {
            if (list != null)
                list.add(object);
            Utils.notifyReceivers(ReportSave.class);
        }
        return index;
    }

    @Override
    public void updateObject(ReportSave object) {
        // Doubled quotes in GROUPS, FIELDS and FILTERS are SQL literal escaping, so the stored
        // text equals the original, as on insert. ISDEFAULT is not touched here.
        db.update("UPDATE REPORTSAVES SET NAME='"
                + object.getName().replace("'", "&#039") + "', " +
                "GROUPS='" + object.getGroups().replace("'", "''") + "', " +
                "FIELDS='" + object.getFields().replace("'", "''") + "', " +
                "FILTERS='" + object.getFilters().replace("'", "''") + "', " +
                "REPORT_TYPE='" + object.getReportType() + "', " +
                "CHART_STACK='" + object.getReportStackString().replace("'", "&#039") + "' " +
                "WHERE ID='" + object.getId() + "'");
        Utils.notifyReceivers(ReportSave.class);
    }

    @Override
    public void deleteObject(ReportSave object) {
        db.delete("DELETE FROM REPORTSAVES WHERE ID = '" + object.getId() + "'");
        Utils.notifyReceivers(ReportSave.class);
        if (list != null)
            list.remove(object);
    }

    @Override
    public DataObjectList<ReportSave> loadDataList() {
        if (list == null) {
            list = new DataObjectList<>();
        } else {
            list.clear();
        }
        // There is no ORDER BY, so the first save used by getDafaultReportSave is the first row
        // the table returns.
        Cursor c = db.select("SELECT * FROM REPORTSAVES");
        synchronized (list) {
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        ReportSave selectedReportSave = new ReportSave();
                        selectedReportSave.setId(c.getInt(c.getColumnIndex("ID")));
                        selectedReportSave.setName(c.getString(c.getColumnIndex("NAME"))
                                .replace("&#039", "'"));
                        selectedReportSave.setGroups(c.getString(c.getColumnIndex("GROUPS")));
                        selectedReportSave.setFields(c.getString(c.getColumnIndex("FIELDS")));
                        selectedReportSave.setFilters(c.getString(c.getColumnIndex("FILTERS")));
                        selectedReportSave.setIsDefault(c.getInt(c.getColumnIndex("ISDEFAULT")));
                        selectedReportSave.setReportType(c.getInt(c.getColumnIndex("REPORT_TYPE")));
                        selectedReportSave.setReportStack(c.getString(c.getColumnIndex("CHART_STACK")).replace("&#039", "'"));
                        list.add(selectedReportSave);
                    } while (c.moveToNext());
                }
            }
        }
        if (c != null)
            c.close();
        return list;
    }

    /**
     * This method checks, if ReportSave with given name exists
     *
     * @param name String representing ReportSave name
     * @return true - ReportSave does not exist,<br>false - ReportSave exists
     */
    public boolean checkName(String name) {
        boolean result;
        Cursor c = db.select("SELECT ID FROM REPORTSAVES" +
                " WHERE NAME='" + name.replace("'", "&#039") + "'");
        if (c != null && c.moveToFirst()) {
            c.close();
            result = false;
        } else {
            if (c != null)
                c.close();
            result = true;
        }
        return result;
    }

    /**
     * This method marks given ReportSave as default and resets the flag on all others<br>
     *
     * @param id int representing id of ReportSave, which must be default
     */
    public void setDefault(int id) {

        // Order matters: all flags are reset, then one is set. If id matches no row, no save is
        // default. Objects in the list keep their old flag until reloaded.
        db.update("UPDATE REPORTSAVES SET " +
                "ISDEFAULT='0'");
        db.update("UPDATE REPORTSAVES SET ISDEFAULT"
                + "='1' WHERE ID = '" + id + "'");
    }

    /**
     * This method deletes all rows from REPORTSAVES table and resets its id sequence
     */
    @Override
    public void clear() {
        db.delete("DELETE FROM REPORTSAVES");
        // Removing the sequence row makes the next AUTOINCREMENT ID start again at 1.
        db.delete("DELETE FROM sqlite_sequence WHERE Name = 'REPORTSAVES'");
        if (list != null)
            list.clear();
        Utils.notifyReceivers(ReportSave.class);
    }

    /**
     * This method returns default ReportSave. IF this does not exist, method return first ReportSave
     * in list. Returns <b>null</b> if list is empty.
     *
     * @return default ReportSave
     */
    public ReportSave getDafaultReportSave() {
        // The first save with ISDEFAULT 1 wins. Otherwise the first loaded save is returned, and
        // null only when there are none.
        for (ReportSave save : getObjectList(true)) {
            if (save.getIsDefault() == 1)
                return save;
        }

        if (!getObjectList(true).isEmpty())
            return getObjectList(true).get(0);

        return null;
    }
}
