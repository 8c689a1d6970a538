/*
 * Stores financial operations in the OPERATIONS table through one shared instance and keeps two
 * in-memory caches in step with it: the inherited list of ordinary operations and a separate list
 * of scheduled ones, each paired with a row in TASKS. Adding an ordinary operation outside a
 * caller's transaction, updating it or deleting it runs in one database transaction together with
 * a recalculation of CLEAR_SUM for each matching budget. Scheduled operations leave budgets
 * untouched until activateScheduledOperation inserts an ordinary copy of one. After a change, a
 * cached list is patched and re-sorted only if it is already loaded, and receivers are notified.
 * Changes to scheduled operations also cancel the task's pending alarm and restart the task
 * scheduler, and getHomeReport sums ordinary operations into per-currency income and expense
 * totals for three date ranges.
 */
package psv.apps.expmanager.database.tables;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;
import android.util.SparseArray;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import psv.apps.expmanager.ExpManApp;
import psv.apps.expmanager.R;
import psv.apps.expmanager.activities.reports.filter.Filter;
import psv.apps.expmanager.core.bisnessobjects.Budget;
import psv.apps.expmanager.core.bisnessobjects.HomeReport;
import psv.apps.expmanager.core.bisnessobjects.Operation;
import psv.apps.expmanager.core.bisnessobjects.Task;
import psv.apps.expmanager.core.classmodel.DataObject;
import psv.apps.expmanager.core.classmodel.DataObjectList;
import psv.apps.expmanager.core.classmodel.DataTable;
import psv.apps.expmanager.core.utils.Utils;
import psv.apps.expmanager.service.BootReciever;
import psv.apps.expmanager.service.NotificationReciever;

/**
 * Both cached lists are re-sorted with Operation.DESC after each change made here, so their order
 * holds no matter where an item was appended.
 */
public class OperationTable extends DataTable<Operation>
{
    /**
     * Created lazily by getInstance; the private constructor means no other instance is built.
     */
    private static OperationTable instance;
    /**
     * Reused by getHomeReport, which overwrites its "Periods" entry before each range query, so
     * between calls it holds whatever the last query set.
     */
    private Filter filter = new Filter();
    /**
     * Null until getScheduled first runs. add, update and delete patch it only when it is
     * non-null, and setScheduledOperationListToNULL drops it so the next getScheduled reloads it
     * from the database.
     */
    private DataObjectList<Operation> sheduledOperationsList;
    /**
     * Used only by clearTaskNotification to cancel pending task alarms.
     */
    private AlarmManager alarmManager;
    
    public static OperationTable getInstance()
    {
        if(instance == null)
            instance = new OperationTable();

        return instance;
    }

    private OperationTable() 
    { 
        // Looked up once at construction and reused for every cancel.
        alarmManager = (AlarmManager)ExpManApp.self().getSystemService(Context.ALARM_SERVICE);
    }
    
    @Override
    public int addObject(Operation object, boolean inTransaction)
    {
        // Routes the generic DataTable insert to the OPERATIONS table; the inTransaction flag
        // chooses between the full path in add and the bare insert.
        return add(object, inTransaction, "OPERATIONS");
    }

    /**
     * Returns the row id reported by db.insert, cast to int, and writes it into the operation on
     * the full path.
     */
    public int add(Operation operation, boolean InTransaction, String TableName)
    {
        int index = -1;
        ContentValues cv = setOperationContentValues(operation);
        // The false branch opens its own transaction and does budget recalculation, cache patching
        // and notification; the true branch below does none of these.
        if(!InTransaction)
        {
            //Вставка в таблицу операций
            db.beginTransaction();
            // Scheduled operations are stored as templates and do not change budget sums here;
            // budgets change only when a task activation inserts a copy.
            if(operation.isScheduled())
            {
                try
                {
                    //вставка операции
                    index = (int) db.insert(TableName, cv);
                    // The id must be set before the task is built, because the TASKS row points to
                    // the operation through OBJECT_ID.
                    operation.setId(index);

                    //вставка задания
                    Calendar calendar = Utils.getCurrCalendar();
                    // A new task starts with an activation count of zero and a last activation one
                    // day before the calendar from Utils.getCurrCalendar; for example, a task
                    // created at noon on the 10th gets LASTACTIV_DATE at noon on the 9th.
                    calendar.add(Calendar.DAY_OF_MONTH, -1);
                    Task task = operation.getTask();
                    task.setObjectType(Task.OPERATION);
                    task.setObjectId(index);
                    task.setLastActivDate(calendar.getTime());
                    task.setActivCount(0);
                    int taskIndex = (int) db.insert("TASKS", getTaskContentValues(task));
                    task.setId(taskIndex);
                    // The back reference matters: activateScheduledOperation reaches the template
                    // to copy through task.getTaskObject.
                    task.setTaskObject(operation);

                    // Marked only after both inserts, so the operation row and its task row are
                    // committed together.
                    db.setTransactionSuccessful();
                }
                finally
                {
                    db.endTransaction();
                }

                // The scheduled cache is patched only if it was loaded; otherwise getScheduled
                // reads the new row from the database later.
                if(sheduledOperationsList != null)
                {
                    sheduledOperationsList.add(operation);
                    Collections.sort(sheduledOperationsList, Operation.DESC);
                }

                //Запустим сервис для запуска задач
                BootReciever.StartTaskScheduler(ExpManApp.self());
            }
            else
            {
                // The insert and the budget recalculation share one transaction, so CLEAR_SUM is
                // not changed for an operation that was not stored.
                try
                {
                    //вставка операции
                    index = (int) db.insert(TableName, cv);

                    //обновляем бюджеты
                    updateBudgetsClearSum(operation, false);

                    //присваиваем индекс операции
                    operation.setId(index);
                    db.setTransactionSuccessful();
                }
                finally
                {
                    db.endTransaction();
                }

                // isListInitialized comes from DataTable; an unloaded list is left alone and
                // loadDataList fills it later from the database.
                if(isListInitialized())
                {
                    list.add(operation);
                    Collections.sort(list, Operation.DESC);
                }
            }

            // Both notifications fire for scheduled and ordinary inserts alike, after the
            // transaction has ended.
            Utils.notifyReceivers(Operation.class);
            Utils.notifyOperationListChangedReceivers();
        }
        else
        {
            // The operation's own ID is written explicitly so the row keeps the id it already
            // carries. No transaction is opened, and budgets, caches and receivers are left alone,
            // so the caller handles all of that.
            cv.put("ID", operation.getId());
            index = (int) db.insert(TableName, cv);
        }
        return index;
    }

    //обновляем операцию.
    @Override
    public void updateObject(Operation operation)
    {
        // The transaction is begun before the branch, and each branch ends it in its own finally
        // block.
        db.beginTransaction();
        // A task on the operation selects the scheduled path, which rewrites only the operation
        // and task rows; without a task the budgets are recalculated too.
        if(operation.getTask() != null)
        {
            // COMMENT has its apostrophes replaced with "&#039" and CURRENSY_SUM is rounded to
            // four decimals, the same as setOperationContentValues does for new rows; for example,
            // 1.234567 is stored as 1.2346.
            try
            {
                //операция
                db.update("UPDATE OPERATIONS SET DATE='" + Utils.toSQLDateString(operation.getDate()) +
                        "', TYPE_ID = '" + operation.getType_Id() + "', SOURCE_ID = '" + operation.getSource_Id() +
                        "', DESTINATION_ID = '" + operation.getDestination_Id() + "', COUNT = '" + operation.getQuantity() +
                        "', SUM = '" + operation.getSumPerUnit() + "', CURRENSY_SUM = '" + (double)Math.round(operation.getCurrensy_sum()*10000)/10000 +
                        "', COMMENT = '"+ operation.getComment().replace("'", "&#039") + "' WHERE ID='" + operation.getId() + "'");

                //задание операции (плановый перевод)
                Task task = operation.getTask();
                // The notification time goes through sqlEscapeString, which adds its own quotes,
                // so unlike the other values it is not wrapped in quotes here.
                db.update("UPDATE TASKS SET PERIOD='" + task.getPeriod() + "', PERIOD_VALUE='" + task.getPeriodValue()+
                        "', FINISH='" + task.getFinish() + "', FINISH_COUNT='" + task.getFinishCount()+
                        "', FINISH_DATE='" + Utils.toSQLDateString(task.getFinishDate()) + "', NOTIFICATION='" + task.getNotification()+
                        "', NOTIFICATION_TIME=" + DatabaseUtils.sqlEscapeString(String.valueOf(task.getNotificationTime())) + ", ISREPORTFUTURE='" + Utils.BoolToInt(task.isReportFuture()) + "' WHERE ID='" + task.getId() + "'");

                // A date change restarts the task's activation history in the same way as a new
                // task in add: the count goes back to zero and the last activation is set one day
                // before the current calendar.
                if(operation.isDateChanged()){
                    Calendar cal = Utils.getCurrCalendar();
                    cal.add(Calendar.DAY_OF_MONTH, -1);
                    task.setActivCount(0);
                    task.setLastActivDate(cal.getTime());
                    db.update("UPDATE TASKS SET LASTACTIV_DATE='" + Utils.toSQLDateString(task.getLastActivDate()) +
                            "', ACTIV_COUNT='" + task.getActivCount() + "' WHERE ID='" + task.getId() + "'");
                }
                db.setTransactionSuccessful();
            }
            finally
            {
                db.endTransaction();
            }
            // Any pending alarm keyed by this task id is cancelled after the commit and before the
            // scheduler is restarted.
            clearTaskNotification(operation.getTask().getId());
            // Only a re-sort happens here: the cache is not reloaded from the database, so it
            // reflects the edit only through the Operation object that was changed.
            if(sheduledOperationsList != null)
                Collections.sort(sheduledOperationsList, Operation.DESC);
            //Запустим сервис для переустановки задач
            BootReciever.StartTaskScheduler(ExpManApp.self());
        }
        else
        {
            // With isRemove false, updateBudgetsClearSum first reverses the stored pre-edit
            // version of the operation, if one is set, and then applies the edited values, so a
            // change of amount, date or category moves the sum between budgets.
            try
            {
                db.update("UPDATE OPERATIONS SET DATE='" + Utils.toSQLDateString(operation.getDate()) +
                                  "', TYPE_ID = '" + operation.getType_Id() + "', SOURCE_ID = '" + operation.getSource_Id() +
                                  "', DESTINATION_ID = '" + operation.getDestination_Id() + "', COUNT = '" + operation.getQuantity() +
                                  "', SUM = '" + operation.getSumPerUnit() + "', CURRENSY_SUM = '" + (double)Math.round(operation.getCurrensy_sum()*10000)/10000 +
                                  "', COMMENT = '"+ operation.getComment().replace("'", "&#039") + "' WHERE ID='" + operation.getId() + "'");

                //пересчитаем БЮДЖЕТЫ для отредактированной операции
                updateBudgetsClearSum(operation, false);
                db.setTransactionSuccessful();
            }
            finally
            {
                db.endTransaction();
            }

            //тут сортируем список, если таковой был
            if(isListInitialized())
                Collections.sort(list, Operation.DESC);
        }
        Utils.notifyReceivers(Operation.class);
        Utils.notifyOperationListChangedReceivers();
    }

    @Override
    public void deleteObject(Operation operation)
    {
        db.beginTransaction();
        // Deleting a scheduled template removes it and its task row but skips budgets, because the
        // template was never added to them.
        if(operation.getTask() != null)
        {
            try
            {
                db.delete("DELETE FROM OPERATIONS WHERE ID = '" + operation.getId() + "'");
                // Task rows are matched by OBJECT_ID and object type 0 rather than by task id, so
                // every task row linked to this operation is removed.
                db.delete("DELETE FROM TASKS WHERE OBJECT_ID = '" + operation.getId() + "' AND OBJECT_TYPE = '0'");

                db.setTransactionSuccessful();
            }
            finally
            {
                db.endTransaction();
            }
            // The alarm is cancelled using the task id held in memory on the operation, after the
            // rows are gone.
            clearTaskNotification(operation.getTask().getId());

            if(sheduledOperationsList != null)
            {
                sheduledOperationsList.remove(operation);
                Collections.sort(sheduledOperationsList, Operation.DESC);
            }

            BootReciever.StartTaskScheduler(ExpManApp.self());
        }
        else
        {
            // Budgets are adjusted with isRemove true, which reverses the operation's effect: an
            // income lowers CLEAR_SUM by its amount and an expense raises it.
            try
            {
                //удаляем операцию
                db.delete("DELETE FROM OPERATIONS WHERE ID = '" + operation.getId() + "'");
                //пересчитываем бюджеты без удаляемой операции.
                updateBudgetsClearSum(operation, true);
                db.setTransactionSuccessful();
            }
            finally
            {
                db.endTransaction();
            }

            //если список был инициализирован, то удаляем эту операцию из него
            if(isListInitialized())
            {
                list.remove(operation);
                Collections.sort(list, Operation.DESC);
            }
        }
        Utils.notifyReceivers(Operation.class);
        Utils.notifyOperationListChangedReceivers();
    }

    @Override
    public DataObjectList<Operation> loadDataList()
    {
        // The inherited list object is reused and cleared rather than replaced, so code already
        // holding a reference to it sees the reload.
        if(list == null)
            list = new DataObjectList<Operation>();
        else
            list.clear();
        Operation selectedOperation;

        // Only rows with ISSCHEDULED 0 are loaded; scheduled templates are kept only in the cache
        // built by getScheduled.
        Cursor c = db.select("SELECT * FROM OPERATIONS WHERE ISSCHEDULED='0' ORDER BY DATE DESC, ID DESC");
        // Filling and sorting happen under the list's monitor, so other code that synchronizes on
        // the same list cannot see it half-filled.
        synchronized(list){
            if(c != null && c.moveToFirst())
            {
                do
                {
                    selectedOperation = new Operation();
                    selectedOperation.setId(c.getInt(c.getColumnIndex("ID")));
                    selectedOperation.setDate(Utils.sqlStringToDate(c.getString(c.getColumnIndex("DATE"))));
                    selectedOperation.setType_Id(c.getInt(c.getColumnIndex("TYPE_ID")));
                    selectedOperation.setSource_Id(c.getInt(c.getColumnIndex("SOURCE_ID")));
                    selectedOperation.setDestination_Id(c.getInt(c.getColumnIndex("DESTINATION_ID")));
                    selectedOperation.setQuantity(c.getDouble(c.getColumnIndex("COUNT")));
                    selectedOperation.setSumPerUnit(c.getDouble(c.getColumnIndex("SUM")));
                    selectedOperation.setCurrensy_sum(c.getDouble(c.getColumnIndex("CURRENSY_SUM")));
                    // Reverses the apostrophe replacement done on write, so the in-memory comment
                    // holds plain apostrophes.
                    selectedOperation.setComment(c.getString(c.getColumnIndex("COMMENT")).replace("&#039","'"));
                    selectedOperation.setScheduled(false);

                    list.add(selectedOperation);
                } while(c.moveToNext());
            }
            //нужно сделать сортировку, потому что нельзя заранее знать в каком порядке будет добавляться не отсортированный список
            Collections.sort(list, Operation.DESC);
        }
        c.close();
        return list;
    }

    /**
     * Adjusts CLEAR_SUM of each budget that matches the operation's account currency, account,
     * category group, category, type and date, either adding the operation's effect or, with
     * isRemove, reversing it. Operations that are neither EXPENSE nor INCOME change nothing.
     */
    private void updateBudgetsClearSum(Operation _newOperation, boolean isRemove)
    {
        // An edited operation carries its pre-edit copy. Reverting that copy first and then
        // clearing the link means a second call with the same operation does not revert it twice.
        if(!isRemove && _newOperation.getOldOperation() != null)
        {
            updateBudgetsClearSum(_newOperation.getOldOperation(), true);
            _newOperation.setOldOperation(null);
        }

        //пересчитываем бюджеты вытекающие из операций расход и доход
        if(_newOperation.getType_Id() == Operation.EXPENSE || _newOperation.getType_Id() == Operation.INCOME)
        {
            //Получим список бюджетов затрагиваемых операцией
            SparseArray<String> idList = new SparseArray<String>();
            // A list column matches when it contains the id in square brackets, and an empty
            // column matches everything; for example, ACCOUNTS '[3][7]' matches account 7 through
            // LIKE '%[7]%'. Budgets with PERIOD 0 and BYDATERANGE 0 match any date; other budgets
            // match only when the operation date lies within START_DATE and FINISH_DATE inclusive.
            String sqlQuery = "SELECT ID, SUM, CLEAR_SUM, NOTIFYEXCEED, NAME FROM BUDGETS WHERE CURRENCY=(SELECT CURRENSY_ID FROM ACCOUNTS WHERE ID='" + _newOperation.getAccount_Id() + "')" +
                    " AND (ACCOUNTS LIKE '%[" + _newOperation.getAccount_Id() + "]%' OR ACCOUNTS='')" +
                    " AND (GROUPS LIKE '%[' || (SELECT GROUP_ID FROM CATEGORIES WHERE ID='" + _newOperation.getCategory_Id() + "') || ']%' OR GROUPS='')" +
                    " AND (CATEGORIES LIKE '%[" + _newOperation.getCategory_Id() + "]%' OR CATEGORIES='')" +
                    " AND (TYPES LIKE '%[" + _newOperation.getType_Id()+ "]%' OR TYPES='')" +
                    " AND ((PERIOD = '0' AND BYDATERANGE = '0') OR ('" + Utils.toSQLDateString(_newOperation.getDate()) +
                    "'>= START_DATE AND '" + Utils.toSQLDateString(_newOperation.getDate()) + "' <= FINISH_DATE))";
            // All matching rows are collected and the cursor is closed before any UPDATE runs, so
            // no budget row is rewritten while it is still being read.
            Cursor c = db.select(sqlQuery);
            if(c != null && c.moveToFirst())
            {
                do {
                    // Each budget row is packed as "SUM#CLEAR_SUM#NOTIFYEXCEED#NAME" and split
                    // back apart below, so the field order here must match the indexes used there.
                    // The stored name, last, may hold '#', as in its "&#039" for an apostrophe.
                    idList.put(c.getInt(c.getColumnIndex("ID")), String.valueOf(c.getDouble(c.getColumnIndex("SUM"))) + "#" +
                                                                 String.valueOf(c.getDouble(c.getColumnIndex("CLEAR_SUM"))) + "#" +
                                                                 String.valueOf(c.getInt(c.getColumnIndex("NOTIFYEXCEED"))) + "#" +
                                                                 String.valueOf(c.getString(c.getColumnIndex("NAME"))));
                }
                while(c.moveToNext());
            }
            c.close();

            //разбираем полученные данные из idList
            for(int i=0;i<idList.size();i++)
            {
                // The SparseArray keys are budget ids, and keyAt walks them in ascending id order.
                int id = idList.keyAt(i);
                // The limit of 4 keeps any '#' inside the name in the last element instead of
                // splitting it further.
                String[] value = idList.get(id).split("#", 4);
                double sum = Double.valueOf(value[0]);
                double old_clear_sum = Double.valueOf(value[1]);
                int notifyexceed = Integer.valueOf(value[2]);
                // The operation amount is the per-unit sum times the quantity; for example, 2.5
                // per unit times 4 gives 10.
                double addSum = _newOperation.getSumPerUnit()*_newOperation.getQuantity();
                double d;
                //Если надо добавить операцию, то проверим превышение бюджета
                if(!isRemove)
                {
                    // Adding an income raises CLEAR_SUM and adding an expense lowers it; the
                    // remove branch below does the reverse.
                    if(_newOperation.getType_Id() == Operation.INCOME)
                    {
                        //вытекающая сумма в бюджете растет
                        d = old_clear_sum + addSum;
                    }
                    else
                    {
                        //вытекающая сумма в бюджете растет
                        d = old_clear_sum - addSum;
                    }

                    //проверим на превышение бюджета
                    if(notifyexceed == 1 && ((sum > 0 && old_clear_sum <= sum && d > sum) || (sum < 0 && old_clear_sum >= sum && d < sum)))
                    {
                        // The notice fires only when this change crosses the limit, not when the
                        // budget was already past it. With SUM 100, CLEAR_SUM 90 plus an income of
                        // 20 gives 110 and notifies, while 105 plus 20 does not. A negative SUM
                        // mirrors this: with SUM -100, CLEAR_SUM -90 and an expense of 20, the
                        // result is -110 and notifies.
                        BudgetTable.notifyExeeded(ExpManApp.self(), id, value[3].replace("&#039", "'"));
                    }
                }
                else
                {
                    if(_newOperation.getType_Id() == Operation.INCOME)
                    {
                        //вытекающая сумма в бюджете падает
                        d = old_clear_sum - addSum;
                    }
                    else
                    {
                        //вытекающая сумма в бюджете падает
                        d = old_clear_sum + addSum;
                    }
                }
                // Each new total is written inside the caller's transaction; cached Budget objects
                // are not touched by this method.
                db.update("UPDATE BUDGETS SET CLEAR_SUM = '" + d + "' WHERE ID='" + id + "'");
            }
        }
    }

    /**
     * Builds the TASKS row without ID, so the insert in add gets a new id while addTask puts the
     * stored id in itself.
     */
    private ContentValues getTaskContentValues(Task task)
    {
        ContentValues cv = new ContentValues();
        cv.put("OBJECT_TYPE", task.getObjectType());
        cv.put("OBJECT_ID", task.getObjectId());
        cv.put("LASTACTIV_DATE", Utils.toSQLDateString(task.getLastActivDate()));
        cv.put("ACTIV_COUNT", task.getActivCount());
        cv.put("PERIOD", task.getPeriod());
        cv.put("PERIOD_VALUE", task.getPeriodValue());
        cv.put("FINISH", task.getFinish());
        cv.put("FINISH_COUNT", task.getFinishCount());
        cv.put("FINISH_DATE", Utils.toSQLDateString(task.getFinishDate()));
        cv.put("NOTIFICATION", task.getNotification());
        cv.put("NOTIFICATION_TIME", task.getNotificationTime());
        cv.put("ISREPORTFUTURE", Utils.BoolToInt(task.isReportFuture()));
        return cv;
    }

    /**
     * Inserts a task row that keeps its existing ID; no transaction, cache update or notification
     * happens here.
     */
    public void addTask(DataObject taskItem)
    {
        Task task = (Task)taskItem;
        ContentValues cvTask = getTaskContentValues(task);
        cvTask.put("ID", task.getId());
        db.insert("TASKS", cvTask);
    }

    /**
     * Reads the OPERATION_ID alias, so it fits only the joined query in getScheduled and not plain
     * OPERATIONS rows, whose key column is ID.
     */
    private void setOperationFromCursor(Operation o, Cursor c)
    {
        o.setId(c.getInt(c.getColumnIndex("OPERATION_ID")));
        o.setDate(Utils.sqlStringToDate(c.getString(c.getColumnIndex("DATE"))));
        o.setType_Id(c.getInt(c.getColumnIndex("TYPE_ID")));
        o.setSource_Id(c.getInt(c.getColumnIndex("SOURCE_ID")));
        o.setDestination_Id(c.getInt(c.getColumnIndex("DESTINATION_ID")));
        o.setQuantity(c.getDouble(c.getColumnIndex("COUNT")));
        o.setSumPerUnit(c.getDouble(c.getColumnIndex("SUM")));
        o.setCurrensy_sum(c.getDouble(c.getColumnIndex("CURRENSY_SUM")));
        o.setComment(c.getString(c.getColumnIndex("COMMENT")).replace("&#039","'"));
    }

    /**
     * Returns the cached scheduled list unchanged when it exists and withReload is false.
     * Otherwise it fills the list, reusing the same object when reloading.
     */
    public synchronized DataObjectList<Operation> getScheduled(boolean withReload)
    {
        if(sheduledOperationsList == null)
            sheduledOperationsList = new DataObjectList<Operation>();
        else if(withReload)
            sheduledOperationsList.clear();
        else
            return sheduledOperationsList;        
        Operation selectedOperation;

        // Because of the inner join with OBJECT_TYPE '0', a scheduled operation that has no task
        // row is left out of the result.
        Cursor c = db.select("SELECT O.ID AS OPERATION_ID, DATE, SOURCE_ID, DESTINATION_ID, SUM, CURRENSY_SUM, COUNT, COMMENT, TYPE_ID, " +
                    "ISSCHEDULED, T.ID AS TASK_ID, OBJECT_TYPE, OBJECT_ID, " +
                    "LASTACTIV_DATE, ACTIV_COUNT, PERIOD, PERIOD_VALUE, FINISH, FINISH_COUNT, FINISH_DATE, " +
                    "NOTIFICATION, NOTIFICATION_TIME, ISREPORTFUTURE " +
                    "FROM OPERATIONS AS O INNER JOIN TASKS AS T ON O.ID = T.OBJECT_ID " +
                    "WHERE T.OBJECT_TYPE = '0' AND O.ISSCHEDULED='1' " +
                    "ORDER BY O.DATE DESC, O.ID DESC");
        synchronized(sheduledOperationsList) {
            if(c != null && c.moveToFirst())
            {
                do
                {
                    selectedOperation = new Operation();
                    setOperationFromCursor(selectedOperation, c);
                    selectedOperation.setScheduled(true);
                    Task task = new Task();
                    task.setId(c.getInt(c.getColumnIndex("TASK_ID")));
                    task.setObjectId(selectedOperation.getId());
                    task.setObjectType(Task.OPERATION);
                    task.setLastActivDate(Utils.sqlStringToDate(c.getString(c.getColumnIndex("LASTACTIV_DATE"))));
                    task.setActivCount(c.getInt(c.getColumnIndex("ACTIV_COUNT")));
                    task.setPeriod(c.getInt(c.getColumnIndex("PERIOD")));
                    task.setPeriodValue(c.getInt(c.getColumnIndex("PERIOD_VALUE")));
                    task.setFinish(c.getInt(c.getColumnIndex("FINISH")));
                    task.setFinishCount(c.getInt(c.getColumnIndex("FINISH_COUNT")));
                    task.setFinishDate(Utils.sqlStringToDate(c.getString(c.getColumnIndex("FINISH_DATE"))));
                    task.setNotification(c.getInt(c.getColumnIndex("NOTIFICATION")));
                    task.setNotificationTime(c.getString(c.getColumnIndex("NOTIFICATION_TIME")));
                    // Any nonzero ISREPORTFUTURE reads as true.
                    task.setReportFuture(c.getInt(c.getColumnIndex("ISREPORTFUTURE"))==0?false:true);
                    task.setTaskObject(selectedOperation);

                    selectedOperation.setTask(task);
                    sheduledOperationsList.add(selectedOperation);
                } while(c.moveToNext());
            }
            //нужно сделать сортировку, потому что нельзя заранее знать в каком порядке будет добавляться не отсортированный список
            Collections.sort(sheduledOperationsList, Operation.DESC);            
        }
        c.close();
        return sheduledOperationsList;
    }

    /**
     * Builds per-currency income and expense totals for today and for two filter periods, using
     * ordinary operations only and skipping rows with TYPE_ID 2.
     */
    public HomeReport getHomeReport()
    {
        Cursor c1;
        HomeReport.Builder homeReportBuilder = new HomeReport.Builder();

        // The joined account, and so the currency, is the SOURCE_ID account when TYPE_ID is 0 and
        // the DESTINATION_ID account otherwise.
        c1 = db.select("SELECT SUM, COUNT, DATE, TYPE_ID, A.CURRENSY_ID AS CURRENSY_ID " +
                                    "FROM OPERATIONS AS O LEFT JOIN ACCOUNTS AS A ON CASE WHEN O.TYPE_ID = '0' THEN O.SOURCE_ID = A.ID ELSE O.DESTINATION_ID = A.ID END " +
                                    "WHERE DATE = '" + Utils.toSQLDateString(new Date()) + "' AND TYPE_ID <> 2 AND ISSCHEDULED='0'");

        // The shared filter is set to the single period at index 1 of the piriodlist resource, and
        // its date clause is read at once, before the reset to index 3 below replaces it.
        filter.get("Periods").clear();
        filter.get("Periods").add(ExpManApp.self().getResources().getStringArray(R.array.piriodlist)[1]);
        Cursor c2 = db.select("SELECT SUM, COUNT, DATE, TYPE_ID, A.CURRENSY_ID AS CURRENSY_ID " +
                                    "FROM OPERATIONS AS O LEFT JOIN ACCOUNTS AS A ON CASE WHEN O.TYPE_ID = '0' THEN O.SOURCE_ID = A.ID ELSE O.DESTINATION_ID = A.ID END " +
                                    "WHERE " + filter.getDatesFilterString() + " AND TYPE_ID <> 2 AND ISSCHEDULED='0'");

        filter.get("Periods").clear();
        filter.get("Periods").add(ExpManApp.self().getResources().getStringArray(R.array.piriodlist)[3]);
        Cursor c3 = db.select("SELECT SUM, COUNT, DATE, TYPE_ID, A.CURRENSY_ID AS CURRENSY_ID " +
                                    "FROM OPERATIONS AS O LEFT JOIN ACCOUNTS AS A ON CASE WHEN O.TYPE_ID = '0' THEN O.SOURCE_ID = A.ID ELSE O.DESTINATION_ID = A.ID END " +
                                    "WHERE " + filter.getDatesFilterString() + " AND TYPE_ID <> 2 AND ISSCHEDULED='0'");
        int curr_id, type;
        double expence, income, sum;
        if(c1 != null && c1.moveToFirst())
        {
            do
            {
                curr_id = c1.getInt(c1.getColumnIndex("CURRENSY_ID"));
                type = c1.getInt(c1.getColumnIndex("TYPE_ID"));
                sum = c1.getDouble(c1.getColumnIndex("SUM"))*c1.getDouble(c1.getColumnIndex("COUNT"));

                // Each currency's running total is read back from the builder, increased by the
                // row amount and stored again; for example, expense rows of currency 1 worth 5 x 2
                // and 3 x 1 give 10 and then 13.
                expence = getSumByCurrency(curr_id, homeReportBuilder.getTodayExpense());
                income = getSumByCurrency(curr_id, homeReportBuilder.getTodayIncome());

                switch(type)
                {
                    case Operation.EXPENSE:
                        expence += sum;
                        break;
                    case Operation.INCOME:
                        income += sum;
                        break;
                }
                // A zero total is not stored, so a currency appears only once it has a nonzero
                // sum.
                if(expence != 0)
                    homeReportBuilder.getTodayExpense().put(curr_id, expence);

                if(income != 0) 
                    homeReportBuilder.getTodayIncome().put(curr_id, income);
            } while(c1.moveToNext());
        }
        c1.close();

        // The same accumulation as for today, into the week totals from the cursor built with the
        // index-1 period.
        if(c2 != null && c2.moveToFirst())
        {
            do{
                curr_id = c2.getInt(c2.getColumnIndex("CURRENSY_ID"));
                type = c2.getInt(c2.getColumnIndex("TYPE_ID"));
                sum = c2.getDouble(c2.getColumnIndex("SUM"))*c2.getDouble(c2.getColumnIndex("COUNT"));

                expence = getSumByCurrency(curr_id, homeReportBuilder.getWeekExpense());
                income = getSumByCurrency(curr_id, homeReportBuilder.getWeekIncome());

                switch(type)
                {
                    case Operation.EXPENSE:
                        expence += sum;
                        break;
                    case Operation.INCOME:
                        income += sum;
                        break;
                }
                
                if(expence != 0)
                    homeReportBuilder.getWeekExpense().put(curr_id, expence);

                if(income != 0) 
                    homeReportBuilder.getWeekIncome().put(curr_id, income);
            } while(c2.moveToNext());
        }
        c2.close();

        // The same accumulation again, into the month totals from the cursor built with the
        // index-3 period.
        if(c3 != null && c3.moveToFirst())
        {
            do{
                curr_id = c3.getInt(c3.getColumnIndex("CURRENSY_ID"));
                type = c3.getInt(c3.getColumnIndex("TYPE_ID"));
                sum = c3.getDouble(c3.getColumnIndex("SUM"))*c3.getDouble(c3.getColumnIndex("COUNT"));

                expence = getSumByCurrency(curr_id, homeReportBuilder.getMonthExpense());
                income = getSumByCurrency(curr_id, homeReportBuilder.getMonthIncome());

                switch(type)
                {
                    case Operation.EXPENSE:
                        expence += sum;
                        break;
                    case Operation.INCOME:
                        income += sum;
                        break;
                }

                if(expence != 0)
                    homeReportBuilder.getMonthExpense().put(curr_id, expence);
                
                if(income != 0) 
                    homeReportBuilder.getMonthIncome().put(curr_id, income);
            } while(c3.moveToNext());
        }
        c3.close();
        return homeReportBuilder.build();
    }

    private double getSumByCurrency(int Curr_Id, SparseArray<Double> list)
    {
        // Returns the running total for the currency, or 0.0 if the currency has no entry yet.
        return list.get(Curr_Id, 0.0);
    }

    /**
     * Maps an operation to its OPERATIONS columns without ID, so the insert assigns an id unless
     * the caller adds one, as add does when InTransaction is true.
     */
    private ContentValues setOperationContentValues(Operation o)
    {
        ContentValues cv = new ContentValues();
        cv.put("DATE", Utils.toSQLDateString(o.getDate()));
        cv.put("TYPE_ID", o.getType_Id());
        cv.put("SOURCE_ID", o.getSource_Id());
        cv.put("DESTINATION_ID", o.getDestination_Id());

        cv.put("SUM", o.getSumPerUnit());
        cv.put("CURRENSY_SUM", (double)Math.round(o.getCurrensy_sum()*10000)/10000);
        cv.put("COUNT", o.getQuantity());
        cv.put("COMMENT", o.getComment().replace("'", "&#039"));
        cv.put("ISSCHEDULED", Utils.BoolToInt(o.isScheduled()));
        return cv;
    }

    /**
     * Turns one firing of a scheduled task into an ordinary operation. The task's LastActivDate
     * and ActivCount are written back exactly as given and the date also becomes the new
     * operation's date, so the caller must have advanced them already.
     */
    public boolean activateScheduledOperation(Task task)
    {
        int index;
        Operation schOperation = (Operation)task.getTaskObject();
        // A copy is inserted so the template stays as it is; only the copy's date is changed.
        Operation newOperation = (Operation)schOperation.copy();
        newOperation.setDate(task.getLastActivDate());

        ContentValues cv = setOperationContentValues(newOperation);

        db.beginTransaction();
        try
        {
            //вставка операции
            index = (int) db.insert("OPERATIONS", cv);

            //обновляем бюджеты
            newOperation.setId(index);
            // Budgets are updated for the copy, so each activation counts against matching budgets
            // just as an ordinary add would.
            updateBudgetsClearSum(newOperation, false);

            //обновляем активационную дату для задания
            db.update("UPDATE TASKS SET LASTACTIV_DATE='" + Utils.toSQLDateString(task.getLastActivDate()) +
                              "', ACTIV_COUNT='" + task.getActivCount() + "' WHERE ID='" + task.getId() + "'");

            //проверим задание на окончание, если задание не периодическое
            //то сразу удалим операцию и задание
            boolean p1 = task.getPeriod() == 0;
            //либо колличество повторений достигло заданного числа
            boolean p2 = task.getFinish() == 1 && task.getActivCount() == task.getFinishCount();
            //либо сработка произошла уже после призначеной даты
            boolean p3 = task.getFinish() == 2 && task.getLastActivDate().compareTo(task.getFinishDate()) >= 0;
            // In the same transaction, the template and its task are deleted when the task is
            // one-off (period 0), has reached its repeat count (finish 1, for example count 3 of
            // 3) or has fired on or after its finish date (finish 2).
            if(p1 || p2 || p3)
            {
                db.delete("DELETE FROM OPERATIONS WHERE ID = '" + schOperation.getId() + "'");
                db.delete("DELETE FROM TASKS WHERE ID = '" + task.getId() + "'");
            }
            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }

        // Neither cached list is patched in this method, so receivers are notified with a reload.
        Utils.notifyReceiversWithReload(Operation.class);
        Utils.notifyOperationListChangedReceivers();
        Log.i("TaskSheduler", "Task Id = " + task.getId() + " successfuly activated. Created operation Id = " + newOperation.getId());
        // Returns true whenever the transaction block completes; a failure inside it leaves as an
        // exception instead.
        return true;
    }

    /**
     * Rebuilds a broadcast PendingIntent for NotificationReciever with the task id as request
     * code. AlarmManager.cancel matches it only against an alarm set with the same intent target
     * and request code, so the code that schedules alarms must use that same pair.
     */
    public void clearTaskNotification(int taskId)
    {
        Intent intent = new Intent(ExpManApp.self(), NotificationReciever.class);
        PendingIntent intentExecuted = PendingIntent.getBroadcast(ExpManApp.self(), taskId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(intentExecuted);
    }

    private void clearAllTaskNotification(int[] taskIdList)
    {
        for (int i : taskIdList)
        {
            clearTaskNotification(i);
        }
    }

    /**
     * After this call, add, update and delete skip the scheduled cache, and the next getScheduled
     * reloads it from the database.
     */
    public void setScheduledOperationListToNULL()
    {
        sheduledOperationsList = null;
    }

    @Override
    public void clear()
    {
        // Task ids are gathered from a fresh reload before anything is deleted, because afterwards
        // the task rows no longer exist to supply the ids whose alarms must be cancelled.
        DataObjectList<Operation> scheduledOpList = getScheduled(true);
        int schOpListSize = scheduledOpList.size();
        int[] taskIdList = new int[schOpListSize];
        for (int i = 0; i < schOpListSize; i++)
        {
            taskIdList[i] = scheduledOpList.get(i).getTask().getId();
        }

        db.beginTransaction();
        try
        {
            // All operations, scheduled templates included, are removed together with tasks of
            // object type 0 in one transaction.
            db.delete("DELETE FROM OPERATIONS");
            db.delete("DELETE FROM TASKS WHERE OBJECT_TYPE = '0'");
            // CLEAR_SUM is zeroed because every operation that fed it is gone.
            db.delete("UPDATE BUDGETS SET CLEAR_SUM = '0'");
            //обнуление счетчика операций
            db.delete("DELETE FROM sqlite_sequence WHERE Name = 'OPERATIONS'");
            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }

        // Both caches are cleared in place, so the list objects held elsewhere stay valid but
        // become empty.
        if(list != null)
            list.clear();

        if(sheduledOperationsList != null)
            sheduledOperationsList.clear();

        // Cached Budget objects are zeroed to match the database only if the budget table has
        // already loaded its list.
        if(db.getDataTable(BudgetTable.class).isListInitialized())
        {
            for(Budget budget : db.<Budget> getObjectList(Budget.class))
            {
                budget.setClearSum(0.0);
            }
        }

        // Alarms are cancelled after the commit using the ids captured at the start, and then the
        // scheduler is restarted.
        clearAllTaskNotification(taskIdList);
        BootReciever.StartTaskScheduler(ExpManApp.self());
        Utils.notifyReceivers(Operation.class);
        Utils.notifyOperationListChangedReceivers();
    }
}
