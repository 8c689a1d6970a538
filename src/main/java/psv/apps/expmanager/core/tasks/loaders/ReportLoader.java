/*
 * Builds an aggregated report of operations as a list of Report rows. When
 * MainActivity.showScheduled is set, future occurrences of scheduled operations are projected into
 * a temporary table. That table is unioned with the stored unscheduled operations, joined to
 * accounts, categories and category groups, and summed by the groups checked in grList. fieldList
 * decides whether sum and/or quantity columns are selected and read. It must hold both "sum" and
 * "quantity", since a missing key unboxes null and throws NullPointerException. Caching and
 * receiver handling follow the same start, stop and reset cycle as HomeReportLoader.
 */
package psv.apps.expmanager.core.tasks.loaders;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import psv.apps.expmanager.ExpManApp;
import psv.apps.expmanager.activities.main.MainActivity;
import psv.apps.expmanager.activities.reports.filter.Filter;
import psv.apps.expmanager.core.bisnessobjects.Operation;
import psv.apps.expmanager.core.bisnessobjects.Report;
import psv.apps.expmanager.core.bisnessobjects.ReportGroup;
import psv.apps.expmanager.core.bisnessobjects.Task;
import psv.apps.expmanager.core.classmodel.DataObjectList;
import psv.apps.expmanager.core.tasks.contentchangedrecievers.OperationsListChangedReceiver;
import psv.apps.expmanager.database.DataBase;
import psv.apps.expmanager.database.tables.OperationTable;

public class ReportLoader extends AsyncTaskLoader<List<Report>> {
    private OperationsListChangedReceiver dataChangedObserver;
    private List<Report> report;
    /**
     * The database is taken from the app singleton once, when the loader is constructed.
     */
    private DataBase db = ExpManApp.self().getDb();
    private ArrayList<ReportGroup> grList;
    private Map<String, Boolean> fieldList;
    private Filter filter;

    public ReportLoader(Context context, ArrayList<ReportGroup> grList, Map<String, Boolean> fieldList, Filter filter) {
        super(context);
        this.grList = grList;
        this.fieldList = fieldList;
        this.filter = filter;
    }

    @Override
    public List<Report> loadInBackground() {
        List<Report> reportList = new LinkedList<>();
        // Projected occurrences are gathered before the transaction opens. The list stays empty
        // when showScheduled is false.
        ArrayList<Operation> sheduledOprList = new ArrayList<>();

        if (MainActivity.showScheduled) {
            sheduledOprList.addAll(getSchOpList());
        }

        db.beginTransaction();
        try {
            // Dropping first keeps a temp table left over from an earlier run from making CREATE
            // fail.
            db.exec("DROP TABLE IF EXISTS TEMP_OPERATIONS");
            // The query's SELECT * UNION needs this table to have as many columns as OPERATIONS.
            db.exec("CREATE TEMP TABLE TEMP_OPERATIONS " +
                    "(ID INTEGER, " +
                    "DATE DATETIME NOT NULL, " +
                    "SOURCE_ID INTEGER NOT NULL ," +
                    "DESTINATION_ID INTEGER NOT NULL ," +
                    "SUM DOUBLE NOT NULL , " +
                    "CURRENSY_SUM DOUBLE, " +
                    "COUNT INTEGER NOT NULL ," +
                    "COMMENT VARCHAR ," +
                    "TYPE_ID INTEGER NOT NULL , " +
                    "ISSCHEDULED BOOL NOT NULL DEFAULT 0)");
            if(MainActivity.showScheduled){
                for (Operation operation : sheduledOprList) {
                    // Each projected copy is written into TEMP_OPERATIONS, not OPERATIONS.
                    db.getDataTable(OperationTable.class).add(operation, true, "TEMP_OPERATIONS");
                }
            }
            // The transaction is committed only if every insert succeeded; an exception skips
            // this, so the insert work is rolled back.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        Cursor cur = db.select(GenerateSQLString());

        String name;
        // A query with no rows leaves reportList empty.
        if ((cur != null) && (cur.moveToFirst())) {
            do {
                Report reportRow = new Report();
                reportRow.setOptype(cur.getInt(cur.getColumnIndex("TYPE")));
                reportRow.setAccountId(cur.getInt(cur.getColumnIndex("ACCOUNT_ID")));
                // Stored names carry "&#039" in place of apostrophes; the replace turns them back.
                name = cur.getString(cur.getColumnIndex("ACCOUNT")).replace("&#039", "'");
                reportRow.setAccount(name);
                reportRow.setCurrensy(cur.getInt(cur.getColumnIndex("CURRENSY")));
                reportRow.setCgroupId(cur.getInt(cur.getColumnIndex("CGROUP_ID")));
                name = cur.getString(cur.getColumnIndex("CGROUP")).replace("&#039", "'");
                reportRow.setCgroup(name);
                reportRow.setCategoryId(cur.getInt(cur.getColumnIndex("CATEGORY_ID")));
                name = cur.getString(cur.getColumnIndex("CATEGORY")).replace("&#039", "'");
                reportRow.setCategory(name);
                // MONTH is strftime's year and month joined by a space.
                reportRow.setMonth(cur.getString(cur.getColumnIndex("MONTH")));
                // SUM and PLANSUM exist only when GenerateSQLString selected them under the same
                // key, so they are read only then.
                if (fieldList.get("sum")) {
                    reportRow.setSum(cur.getDouble(cur.getColumnIndex("SUM")));
                    reportRow.setPlanSum(cur.getDouble(cur.getColumnIndex("PLANSUM")));
                }
                if (fieldList.get("quantity")) {
                    reportRow.setQuantity(cur.getDouble(cur.getColumnIndex("COUNT")));
                    reportRow.setPlanQuantity(cur.getDouble(cur.getColumnIndex("PLANCOUNT")));
                }
                reportList.add(reportRow);
            } while (cur.moveToNext());
        }

        cur.close();

        // The temp table is dropped again once the cursor is done.
        db.exec("DROP TABLE IF EXISTS TEMP_OPERATIONS");

        return reportList;
    }

    /**
     * Expands every scheduled operation from getScheduled(true) into dated future copies, starting
     * each expansion at index 0. Each operation is passed through fullCopy before insertOperations
     * works on it.
     */
    private ArrayList<Operation> getSchOpList() {
        ArrayList<Operation> opList = new ArrayList<>();
        DataObjectList<Operation> schOperList = db.getDataTable(OperationTable.class).getScheduled(true);
        for (Operation opr : schOperList) {
            Operation operation = opr.fullCopy();
            insertOperations(opList, operation, 0);
        }
        return opList;
    }

    /**
     * Adds one dated copy per call and then recurses, with index counting the copies made so far.
     * Only tasks whose isReportFuture is true produce copies. When getFinish is 0, the period
     * limits the run: period 1 stops past 30 and periods 2 and 3 stop past 12. Finish 1 stops past
     * getFinishCount. Finish 2 stops once the next activation date is after getFinishDate. Any
     * other finish value stops at once.
     */
    private void insertOperations(ArrayList<Operation> opList, Operation operation, int index){
        Task task = operation.getTask();

        if(task.isReportFuture()){
            Calendar activationDate = task.getNextActivationDate();
            boolean finish = false;
            int repCount = ++index;
            int taskFinish = task.getFinish();
            if(taskFinish == 0) {
                switch (task.getPeriod()) {
                    case 0:
                        finish = repCount == 1;
                        break;
                    case 1:
                        finish = repCount > 30;
                        break;
                    case 2:
                    case 3:
                        finish = repCount > 12;
                        break;
                }
            } else if ( taskFinish == 1){
                finish = repCount > task.getFinishCount();
            } else if (taskFinish == 2) {
                finish = activationDate.getTime().after(task.getFinishDate());
            } else {
                finish = true;
            }

            // The repCount<30 cap holds whatever the finish rule, so one operation yields at most
            // 29 copies. With finish 1 and a finish count of 5, copies are made at repCount 1 to
            // 5, and 6 stops the recursion.
            if(!finish && repCount<30) {
                Operation newOperation = (Operation) operation.copy();
                newOperation.setDate(activationDate.getTime());
                newOperation.setScheduled(true);
                // The task's activation count and last activation date are advanced before
                // recursing, and each copy is dated at getNextActivationDate.
                task.setActivCount(task.getActivCount() + 1);
                task.setLastActivDate(activationDate.getTime());
                opList.add(newOperation);

                insertOperations(opList, operation, repCount);
            }

        }

    }

    /**
     * Builds the report query. SUM takes actual rows (ISSCHEDULED 0) and PLANSUM takes projected
     * ones. Type 1 counts as SUM*COUNT and any other type as its negative. For example, an actual
     * type 0 row with sum 10 and count 2 adds -20 to SUM and 0 to PLANSUM. OPERATIONS is limited
     * to unscheduled rows, so the stored schedules are left out and only the temp copies stand for
     * them.
     */
    private String GenerateSQLString() {
        String sqlQuery = "SELECT O.TYPE_ID AS TYPE, A.CURRENSY_ID AS CURRENSY, CG.ID AS CGROUP_ID, CG.NAME AS CGROUP, C.ID AS CATEGORY_ID," +
                " C.NAME AS CATEGORY, A.ID AS ACCOUNT_ID, A.NAME AS ACCOUNT, strftime('%Y %m', DATE) AS MONTH, O.DATE AS DATE";

        if (fieldList.get("sum")) {
            sqlQuery += ", SUM(CASE WHEN ISSCHEDULED = '0' THEN (CASE WHEN O.TYPE_ID = '1' THEN O.SUM * O.COUNT ELSE O.SUM * -1 * O.COUNT END) ELSE 0 END) AS SUM, " +
                    "SUM(CASE WHEN ISSCHEDULED = '1' THEN (CASE WHEN O.TYPE_ID = '1' THEN O.SUM * O.COUNT ELSE O.SUM * -1 * O.COUNT END) ELSE 0 END) AS PLANSUM";
        }
        if (fieldList.get("quantity")) {
            sqlQuery += ", SUM(CASE WHEN ISSCHEDULED = '0' THEN O.COUNT ELSE 0 END) AS COUNT, SUM(CASE WHEN ISSCHEDULED = '1' THEN O.COUNT ELSE 0 END) AS PLANCOUNT";
        }
        // For type 0 the account is the source and the category is the destination; every other
        // type swaps the two.
        sqlQuery += " FROM (SELECT * FROM OPERATIONS WHERE ISSCHEDULED = '0' UNION SELECT * FROM TEMP_OPERATIONS) AS O" +
                " LEFT JOIN ACCOUNTS AS A ON CASE WHEN O.TYPE_ID = '0' THEN O.SOURCE_ID=A.ID ELSE O.DESTINATION_ID=A.ID END" +
                " LEFT JOIN CATEGORIES AS C ON CASE WHEN O.TYPE_ID = '0' THEN O.DESTINATION_ID=C.ID ELSE O.SOURCE_ID=C.ID END" +
                " LEFT JOIN CATEGORYGROUPS AS CG ON C.GROUP_ID = CG.ID";
        // The base clause excludes type 2. The filter receives it and its returned string is
        // appended as is.
        String filterStr = filter.getFilterString(" WHERE TYPE <> '2'");
        sqlQuery += filterStr;

        String groupStr = "";
        // GROUP BY columns follow grList order, and unknown field names are skipped. When nothing
        // is checked there is no GROUP BY, and any selected SUM folds all rows into one.
        for (ReportGroup reportGroup : grList) {
            if (reportGroup.isChecked()) {
                if (reportGroup.getReportFieldName().equals("Optype")) {
                    groupStr = setGroup(groupStr);
                    groupStr += "TYPE ";
                } else if (reportGroup.getReportFieldName().equals("Currensy")) {
                    groupStr = setGroup(groupStr);
                    groupStr += "CURRENSY ";
                } else if (reportGroup.getReportFieldName().equals("Cgroup")) {
                    groupStr = setGroup(groupStr);
                    groupStr += "CGROUP_ID ";
                } else if (reportGroup.getReportFieldName().equals("Category")) {
                    groupStr = setGroup(groupStr);
                    groupStr += "CATEGORY_ID ";
                } else if (reportGroup.getReportFieldName().equals("Month")) {
                    groupStr = setGroup(groupStr);
                    groupStr += "MONTH ";
                } else if (reportGroup.getReportFieldName().equals("Account")) {
                    groupStr = setGroup(groupStr);
                    groupStr += "ACCOUNT_ID ";
                }
            }
        }
        sqlQuery += groupStr;
        // The zero-padded year-month strings sort newest first.
        sqlQuery += " ORDER BY MONTH DESC";

        return sqlQuery;
    }

    private String setGroup(String groupStr) {
        // The first call adds " GROUP BY " and later ones add ", ". With Optype and Month checked,
        // the result is " GROUP BY TYPE , MONTH ".
        return (groupStr.length() == 0) ? (groupStr+" GROUP BY ") : (groupStr+", ");
    }

    @Override
    public void deliverResult(List<Report> result) {
        // The result is cached even while stopped, so onStartLoading can redeliver it.
        report = result;
        if (this.isStarted()) {
            super.deliverResult(result);
        }
    }

    @Override
    protected void onStartLoading() {
        if (report != null) {
            deliverResult(report);
        }
        if (dataChangedObserver == null) {
            dataChangedObserver = new OperationsListChangedReceiver(this);
        }
        // A load runs when content changed while stopped or when nothing is cached yet.
        if (takeContentChanged() || report == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();

        onStopLoading();

        if (report != null) {
            report = null;
        }

        if (dataChangedObserver != null) {

            // This pairs with the creation in onStartLoading or updateDataChangedObserver.
            getContext().unregisterReceiver(dataChangedObserver);
            dataChangedObserver = null;
        }
    }

    /**
     * Recreates the receiver after a reset without starting a load.
     */
    public void updateDataChangedObserver(){
        if (dataChangedObserver == null) {
            dataChangedObserver = new OperationsListChangedReceiver(this);
        }
    }
}
