/*
 * Stores budgets in the BUDGETS table and keeps two in-memory caches: the inherited list of
 * ordinary budgets and a list of scheduled budget templates, each tied to a row in TASKS. A
 * scheduled budget's add, update or delete writes the budget and its task in one transaction, then
 * restarts the task scheduler. An ordinary budget instead gets its clear sum recomputed from
 * OPERATIONS through its filter, and may raise an "exceeded" notification. When a task fires,
 * activateScheduledBudget copies the template into a new budget with fresh dates, saves the task's
 * counters and removes the template once its run is over.
 */
package psv.apps.expmanager.database.tables;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.Calendar;
import java.util.Collections;

import psv.apps.expmanager.ExpManApp;
import psv.apps.expmanager.R;
import psv.apps.expmanager.activities.main.MainActivity;
import psv.apps.expmanager.activities.reports.filter.Filter;
import psv.apps.expmanager.core.bisnessobjects.Budget;
import psv.apps.expmanager.core.bisnessobjects.Task;
import psv.apps.expmanager.core.classmodel.DataObjectList;
import psv.apps.expmanager.core.classmodel.DataTable;
import psv.apps.expmanager.core.utils.Utils;
import psv.apps.expmanager.database.DataBase;
import psv.apps.expmanager.service.BootReciever;

public class BudgetTable 
					extends DataTable<Budget> 
{
	/**
	 * The one shared instance, made on the first getInstance call; the private constructor makes
	 * every caller share it and its caches.
	 */
	private static BudgetTable instance = null;
	
	public static BudgetTable getInstance() {
		if (instance == null) {
			instance = new BudgetTable();
		}
		return instance;
	}
	
	/**
	 * Cache of scheduled templates, null until getScheduled first fills it; add and delete only
	 * touch it once it exists.
	 */
	private DataObjectList<Budget> sheduledBudgetList = null;

	private BudgetTable() {}

	@Override
	public int addObject(Budget newBudget, boolean withID) {
		int index = 0;
		// Must run before setBudgetContentValues, which reads the string forms of accounts,
		// groups, categories and types.
		if (!withID) newBudget.updateStrFields();
		ContentValues cv = setBudgetContentValues(newBudget);
		if (!withID) {
			if (newBudget.isScheduled()) {
				db.beginTransaction();
			    try {
				    index = (int) db.insert("BUDGETS", cv);
				    newBudget.setId(index);
				    
					// The task's last activation date is set one day before the budget's start
					// date, for example a start of 10 May gives 9 May.
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(newBudget.getDate());
					calendar.add(Calendar.DATE, -1);
				    Task task = newBudget.getTask();
				    // The type and the new budget ID are the pair that getScheduled joins on and
				    // deleteObject deletes by.
				    task.setObjectType(Task.BUDGET);
				    task.setObjectId(index);
				    task.setLastActivDate(calendar.getTime());
				    task.setActivCount(0);
				    
				    int taskIndex = (int) db.insert("TASKS", getTaskContentValues(task));
					task.setId(taskIndex);
					task.setTaskObject(newBudget);
			    	// Both inserts commit together; if either throws, endTransaction runs without
			    	// this mark and both are rolled back.
			    	db.setTransactionSuccessful();
			    } finally {
			    	db.endTransaction();
			    }
			    
			    // The cache is only updated, and re-sorted by Budget.DESC, if it was already
			    // loaded; otherwise the next getScheduled reads the new row from the database.
			    if (sheduledBudgetList != null) {
			    	sheduledBudgetList.add(newBudget);
			    	Collections.sort(sheduledBudgetList, Budget.DESC);
			    }
			    // Restarted so the scheduler picks up the new task.
			    BootReciever.StartTaskScheduler(ExpManApp.self());
			} else {
				// The clear sum from matching operations replaces the CLEAR_SUM already put into
				// cv.
				double clearSum = getClearSum(newBudget.getFilter());
				newBudget.setClearSum(clearSum);
				cv.put("CLEAR_SUM", newBudget.getClearSum());
				index = (int) db.insert("BUDGETS", cv);
				newBudget.setId(index);
				
				if (isListInitialized()) {
					list.add(newBudget);
					Collections.sort(list, Budget.DESC);
				}
				
                double sum = newBudget.getSumPerUnit();
                // The check depends on the limit's sign: with sum 100 a clear sum of 120 notifies,
                // and with sum -100 a clear sum of -150 notifies; a sum of 0 never notifies.
                if (newBudget.isNotifyExceeded() && ((sum > 0 && clearSum > sum) || (sum < 0 && clearSum < sum))) {
                    notifyExeeded(ExpManApp.self(), newBudget.getId(), newBudget.getName());
                }
			}
			Utils.notifyReceivers(Budget.class);
		} else {
			// The caller's ID is kept, so the inserted row gets that ID instead of a new one.
			cv.put("ID", newBudget.getId());
			index = (int) db.insert("BUDGETS", cv);
		}
		return index;
	}

	@Override
	public void updateObject(Budget budget) {
		budget.updateStrFields();

		if (budget.getTask() != null) {
			db.beginTransaction();
		    try {
				// The name's apostrophes are stored as "&#039"; setBudgetFromCursor turns them
				// back.
				db.update("UPDATE BUDGETS" + 
					" SET " + 
					"NAME='" + budget.getName().replace("'", "&#039") + "', " +
					"START_DATE='" + Utils.toSQLDateString(budget.getDate()) + "', " +
					"FINISH_DATE='" + Utils.toSQLDateString(budget.getFinishDate()) + "', " +
					"PERIOD='" + budget.getPeriod() + "', " +
					"BYDATERANGE='" + Utils.BoolToInt(budget.isByDateRange()) + "', " +
					"SUM='" + budget.getSumPerUnit() + "', " +
					"CLEAR_SUM='" + budget.getClearSum() + "', " +
					"CURRENCY='" + budget.getCurrency() + "', " +
					"ACCOUNTS='" + budget.getAccountsStr() + "', " +
					"GROUPS='" + budget.getGroupsStr() + "', " +
					"CATEGORIES='" + budget.getCategoriesStr() + "', " +
					"TYPES='" + budget.getTypesStr() + "', " + 
					"NOTIFYEXCEED='" + Utils.BoolToInt(budget.isNotifyExceeded()) + "'" +
					" WHERE ID='" + budget.getId() + "'");

				Task task = budget.getTask();
				// Only the schedule settings are rewritten; LASTACTIV_DATE and ACTIV_COUNT keep
				// their stored values here and are written by activateScheduledBudget.
				db.update("UPDATE TASKS" + 
				     	   " SET " + 
				     	   "PERIOD='" + task.getPeriod() + "', " + 
				     	   "PERIOD_VALUE='" + task.getPeriodValue() + "', " + 
				     	   "FINISH='" + task.getFinish() + "', " + 
				     	   "FINISH_COUNT='" + task.getFinishCount() + "', " + 
				     	   "FINISH_DATE='" + Utils.toSQLDateString(task.getFinishDate()) + "', " + 
				     	   "NOTIFICATION='" + task.getNotification() + "', " + 
				     	   "NOTIFICATION_TIME='" + task.getNotificationTime() + "', " + 
				     	   "ISREPORTFUTURE='" + Utils.BoolToInt(task.isReportFuture()) + "'" + 
				     	   " WHERE ID='" + task.getId() + "'");
				db.setTransactionSuccessful();
		    } finally {
		    	db.endTransaction();
		    }
			// Restarted so the scheduler sees the changed period, finish and notification
			// settings.
			BootReciever.StartTaskScheduler(ExpManApp.self());
		} else {
			double clearSum = getClearSum(budget.getFilter());
			budget.setClearSum(clearSum);
			
			db.update("UPDATE BUDGETS" + 
					  " SET " + 
					  "NAME='" + budget.getName().replace("'", "&#039") + "', " +
					  "START_DATE='" + Utils.toSQLDateString(budget.getDate()) + "', " +
					  "FINISH_DATE='" + Utils.toSQLDateString(budget.getFinishDate()) + "', " +
					  "PERIOD='" + budget.getPeriod() + "', " +
					  "BYDATERANGE='" + Utils.BoolToInt(budget.isByDateRange()) + "', " +
					  "SUM='" + budget.getSumPerUnit() + "', " +
					  "CLEAR_SUM='" + budget.getClearSum() + "', " +
					  "CURRENCY='" + budget.getCurrency() + "', " +
					  "ACCOUNTS='" + budget.getAccountsStr() + "', " +
					  "GROUPS='" + budget.getGroupsStr() + "', " +
					  "CATEGORIES='" + budget.getCategoriesStr() + "', " +
					  "TYPES='" + budget.getTypesStr() + "', " + 
					  "NOTIFYEXCEED='" + Utils.BoolToInt(budget.isNotifyExceeded()) + "'" +
					  " WHERE ID='" + budget.getId() + "'");
			
	        double sum = budget.getSumPerUnit();
	        if (budget.isNotifyExceeded() && ((sum > 0 && clearSum > sum) || (sum < 0 && clearSum < sum))) {
	            notifyExeeded(ExpManApp.self(), budget.getId(), budget.getName());
	        }
		}
		
		Utils.notifyReceivers(Budget.class);
	}

	@Override
	public void deleteObject(Budget existsBudget) {
		// Which path runs depends on whether the budget has a task, as in updateObject.
		if (existsBudget.getTask() != null) {
			db.beginTransaction();
		    try {
				db.delete("DELETE FROM BUDGETS" + 
					  	  " WHERE ID = '" + existsBudget.getId() + "'");
				// Only the budget-type task pointing at this budget is removed; '1' is the object
				// type this class's queries use for budget tasks.
				String query = "DELETE FROM TASKS" +
							   " WHERE OBJECT_ID = '" + existsBudget.getId() + "'" + 
							   " AND OBJECT_TYPE = '1'";
				db.delete(query);
				db.setTransactionSuccessful();
		    } finally {
		    	db.endTransaction();
		    }
			if (sheduledBudgetList != null) {
				sheduledBudgetList.remove(existsBudget);
			}
		    
			BootReciever.StartTaskScheduler(ExpManApp.self());
		} else {
			db.delete("DELETE FROM BUDGETS" + 
				  	  " WHERE ID = '" + existsBudget.getId() + "'");
			// The ordinary budget list is only touched if it exists.
			if (list != null) {
				list.remove(existsBudget);
			}
		}
		
		Utils.notifyReceivers(Budget.class);
	}

	@Override
	public DataObjectList<Budget> loadDataList() {
		if (list == null) {
			list = new DataObjectList<Budget>();
		} else {
			list.clear();
		}
		
		Cursor c = db.select("SELECT * FROM BUDGETS WHERE ISSCHEDULED='0' ORDER BY ID DESC");

		synchronized (list) {
			if (c != null) {
				if (c.moveToFirst()) {
					do {
						Budget selectedBudget = new Budget();
						setBudgetFromCursor(selectedBudget, c);
						selectedBudget.setScheduled(false);
						// Rebuilds the budget's filter from the string fields setBudgetFromCursor
						// just read.
						selectedBudget.updateFilter();
						list.add(selectedBudget);
					} while (c.moveToNext());
				}
			}
			// Re-sorted by Budget.DESC after the SQL's ID DESC order, so the order here is the
			// comparator's.
			Collections.sort(list, Budget.DESC);
		}
		c.close();
		return list;
	}

	/**
	 * Posts an auto-cancelling notification with sound whose tap opens MainActivity with extra
	 * startTab 3.
	 */
	public static void notifyExeeded(Context ctx, int budgetID, String budgetName) {
		 NotificationManager mNM = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		 String notifyMessage = ctx.getString(R.string.sumofbudget) + " \"" + budgetName + "\" " + ctx.getString(R.string.exceeded);
		 
 	    Intent notifyIntent = new Intent(ctx, MainActivity.class);
 	    // SINGLE_TOP reuses an instance of MainActivity already on top of the stack instead of
 	    // starting another.
 	    notifyIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
 	    notifyIntent.putExtra("startTab", 3);
 	    // The request code and the notification ID are both the negated budget ID, for example -7
 	    // for budget 7, so a later notice for the same budget replaces the earlier one.
 	    PendingIntent contentIntent = PendingIntent.getActivity(ctx, budgetID * -1, notifyIntent, 0);
        
		NotificationCompat.Builder nb = new NotificationCompat.Builder(ctx);
		nb.setSmallIcon(R.drawable.note_icon);
		nb.setAutoCancel(true);
		nb.setTicker(notifyMessage);
		nb.setContentText(notifyMessage);
		nb.setContentIntent(contentIntent);
		nb.setWhen(System.currentTimeMillis());
		nb.setContentTitle(ctx.getString(R.string.app_name));
        
		nb.setDefaults(Notification.DEFAULT_SOUND);
        
		Notification notification = nb.build();
		mNM.notify(budgetID * -1, notification);
    }
	
	/**
	 * Returns the net total of the operations the filter selects: type 1 rows count as plus SUM
	 * times COUNT, all others as minus. For example, a type 1 row of 50 times 2 and a type 0 row
	 * of 30 times 1 give 100 - 30 = 70.
	 */
	public static double getClearSum(Filter filter) {
		ExpManApp app = ExpManApp.self();
	    DataBase db = app.getDb();
	    
	    double value = 0;
	    String sqlQuery = "SELECT O.TYPE_ID AS TYPE, A.CURRENSY_ID AS CURRENSY, CG.NAME AS CGROUP, " +
	    	      "C.NAME AS CATEGORY, A.NAME AS ACCOUNT, O.DATE AS DATE, " +
	   		      "SUM(CASE WHEN O.TYPE_ID = '1' THEN O.SUM * O.COUNT ELSE O.SUM * -1 * O.COUNT END) " +
	   		      "AS CLEAR_SUM " +
	   		      "FROM OPERATIONS AS O " +
	   		      "LEFT JOIN ACCOUNTS AS A " +
	   		      "ON CASE WHEN O.TYPE_ID = '0' THEN O.SOURCE_ID=A.ID ELSE O.DESTINATION_ID=A.ID END " +
	   		      "LEFT JOIN CATEGORIES AS C " +
	   		      "ON CASE WHEN O.TYPE_ID = '0' THEN O.DESTINATION_ID=C.ID ELSE O.SOURCE_ID=C.ID END " +
	   		      "LEFT JOIN CATEGORYGROUPS AS CG " +
	   		      "ON C.GROUP_ID = CG.ID";
    	// The WHERE uses the TYPE alias, so type 2 rows and scheduled operations are left out
    	// before the filter's own conditions are joined to it.
    	sqlQuery += filter.getFilterString(" WHERE TYPE <> '2' AND O.ISSCHEDULED = '0'");
	    Cursor c = db.select(sqlQuery);
	    // SUM with no GROUP BY gives one row, so the first row holds the total.
	    c.moveToFirst();
	    value = c.getDouble(c.getColumnIndex("CLEAR_SUM"));
	    c.close();
		return value;
	}
	
	/**
	 * CLEAR_SUM is written as the object holds it; callers needing a fresh value set it first.
	 * Apostrophes in the name are escaped to match updateObject and setBudgetFromCursor.
	 */
	private ContentValues setBudgetContentValues(Budget newBudget) {
		ContentValues cv = new ContentValues();
		cv.put("NAME", newBudget.getName().replace("'", "&#039"));
		cv.put("START_DATE", Utils.toSQLDateString(newBudget.getDate()));
		cv.put("FINISH_DATE", Utils.toSQLDateString(newBudget.getFinishDate()));
		cv.put("PERIOD", newBudget.getPeriod());
		cv.put("BYDATERANGE", Utils.BoolToInt(newBudget.isByDateRange()));
		cv.put("SUM", newBudget.getSumPerUnit());
		cv.put("CLEAR_SUM", newBudget.getClearSum());
		cv.put("CURRENCY", newBudget.getCurrency());
		cv.put("ACCOUNTS", newBudget.getAccountsStr());
		cv.put("GROUPS", newBudget.getGroupsStr());
		cv.put("CATEGORIES", newBudget.getCategoriesStr());
		cv.put("TYPES", newBudget.getTypesStr());
		cv.put("ISSCHEDULED", Utils.BoolToInt(newBudget.isScheduled()));
		cv.put("NOTIFYEXCEED", Utils.BoolToInt(newBudget.isNotifyExceeded()));
		return cv;
	}
	
	/**
	 * No ID is put, so the TASKS insert assigns one.
	 */
	private ContentValues getTaskContentValues(Task task) {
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
	 * Columns are read by name, which is why getScheduled renames B.ID, B.FINISH_DATE and B.PERIOD
	 * to plain names. The scheduled flag, task and filter are not set here; callers do that.
	 */
	private static void setBudgetFromCursor(Budget b, Cursor c) {
		b.setId(c.getInt(c.getColumnIndex("ID")));
		b.setName(c.getString(c.getColumnIndex("NAME")).replace("&#039", "'"));
		b.setNotifyExceeded(c.getInt(c.getColumnIndex("NOTIFYEXCEED")) == 0 ? false : true);
		b.setCurrency(c.getInt(c.getColumnIndex("CURRENCY")));
		b.setAllSum(c.getDouble(c.getColumnIndex("SUM")));
		b.setClearSum(c.getDouble(c.getColumnIndex("CLEAR_SUM")));
		b.setDate(Utils.sqlStringToDate(c.getString(c.getColumnIndex("START_DATE"))));
		b.setFinishDate(Utils.sqlStringToDate(c.getString(c.getColumnIndex("FINISH_DATE"))));
		b.setByDateRange(c.getInt(c.getColumnIndex("BYDATERANGE")) == 0 ? false : true);
		b.setAccountsStr(c.getString(c.getColumnIndex("ACCOUNTS")));
		b.setTypesStr(c.getString(c.getColumnIndex("TYPES")));
		b.setGroupsStr(c.getString(c.getColumnIndex("GROUPS")));
		b.setCategoriesStr(c.getString(c.getColumnIndex("CATEGORIES")));
		b.setPeriod(c.getInt(c.getColumnIndex("PERIOD")));
	}
	
	/**
	 * The first call always loads; after that, withReload false returns the cached list unchanged
	 * and true clears and refills the same object.
	 */
	public synchronized DataObjectList<Budget> getScheduled(boolean withReload) {
		if (sheduledBudgetList == null) {
			sheduledBudgetList = new DataObjectList<Budget>();
		} else {
			if (!withReload) {
				return sheduledBudgetList;
			}
			sheduledBudgetList.clear();
		}
    	
		// The inner join keeps only templates with a budget task, and yields one row per matching
		// task. Task columns that share a name with budget columns are renamed TASK_ID,
		// TASK_PERIOD and TASK_FINISH_DATE.
		Cursor c = db.select("SELECT B.ID AS ID, " + 
							 	   "NAME, " + 
							 	   "NOTIFYEXCEED, " +
							 	   "CURRENCY, " +
							 	   "SUM, " + 
							 	   "CLEAR_SUM, " +
							 	   "START_DATE, " + 
							 	   "B.FINISH_DATE AS FINISH_DATE, " + 
							 	   "BYDATERANGE, " + 
							 	   "TYPES, " + 
							 	   "GROUPS, " + 
							 	   "CATEGORIES, " + 
							 	   "B.PERIOD AS PERIOD, " + 
							 	   "ACCOUNTS, " + 
							 	   "ISSCHEDULED, " + 
							 	   "T.ID AS TASK_ID, " + 
							 	   "OBJECT_TYPE, " + 
							 	   "OBJECT_ID, " + 
							 	   "LASTACTIV_DATE, " + 
							 	   "ACTIV_COUNT, " + 
							 	   "T.PERIOD AS TASK_PERIOD, " + 
							 	   "PERIOD_VALUE, " + 
							 	   "FINISH, " + 
							 	   "FINISH_COUNT, " + 
							 	   "T.FINISH_DATE AS TASK_FINISH_DATE, " + 
							 	   "NOTIFICATION, " + 
							 	   "NOTIFICATION_TIME, " + 
							 	   "ISREPORTFUTURE" + 
							 	   " FROM BUDGETS AS B" + 
							 	   " INNER JOIN TASKS AS T" +
							 	   " ON B.ID = T.OBJECT_ID" + 
							 	   " WHERE T.OBJECT_TYPE = '1' AND B.ISSCHEDULED='1'");
		if (c != null) {
			if (c.moveToFirst()) {
				do {
					Budget selectedBudget = new Budget();
					setBudgetFromCursor(selectedBudget, c);
					selectedBudget.setScheduled(true);
					selectedBudget.updateFilter();
					
					Task task = new Task();
					task.setId(c.getInt(c.getColumnIndex("TASK_ID")));
					task.setObjectId(selectedBudget.getId());
					task.setObjectType(Task.BUDGET);
					task.setLastActivDate(Utils.sqlStringToDate(c.getString(c.getColumnIndex("LASTACTIV_DATE"))));
					task.setActivCount(c.getInt(c.getColumnIndex("ACTIV_COUNT")));
					task.setPeriod(c.getInt(c.getColumnIndex("TASK_PERIOD")));
					task.setPeriodValue(c.getInt(c.getColumnIndex("PERIOD_VALUE")));
					task.setFinish(c.getInt(c.getColumnIndex("FINISH")));
					task.setFinishCount(c.getInt(c.getColumnIndex("FINISH_COUNT")));
					task.setFinishDate(Utils.sqlStringToDate(c.getString(c.getColumnIndex("TASK_FINISH_DATE"))));
					task.setNotification(c.getInt(c.getColumnIndex("NOTIFICATION")));
					task.setNotificationTime(c.getString(c.getColumnIndex("NOTIFICATION_TIME")));
					task.setReportFuture(c.getInt(c.getColumnIndex("ISREPORTFUTURE")) == 0 ? false : true);
					// The budget and its task point at each other, which activateScheduledBudget
					// relies on when it reads the task's object.
					task.setTaskObject(selectedBudget);
	
					selectedBudget.setTask(task);
					sheduledBudgetList.add(selectedBudget);
				} while (c.moveToNext());
			}
		}
		c.close();
		return sheduledBudgetList;
	}
	
	@Override
	public void clear() {
	    db.beginTransaction();
	    try {
		    db.delete("DELETE FROM BUDGETS");
			String query = "DELETE FROM TASKS" + 
						   " WHERE OBJECT_TYPE = '1'";
			db.delete(query);
			// Resetting the BUDGETS entry in sqlite_sequence makes the next AUTOINCREMENT ID start
			// over.
			db.delete("DELETE FROM sqlite_sequence WHERE Name = 'BUDGETS'");
	    	db.setTransactionSuccessful();
	    } finally {
	    	db.endTransaction();
	    }
	    // The caches are cleared in place so existing references see them empty.
	    if (list != null) list.clear();
	    if (sheduledBudgetList != null) sheduledBudgetList.clear();
	    BootReciever.StartTaskScheduler(ExpManApp.self());
	    Utils.notifyReceivers(Budget.class);
	}
	
	/**
	 * Turns one firing of a task into a new budget copied from its template. The task's last
	 * activation date and count are saved as given, not advanced here.
	 */
	public boolean activateScheduledBudget(Task task) {
		Budget schBudget = (Budget) task.getTaskObject();
		Budget newBudget = (Budget) schBudget.copy();
		
		Filter bFilter = newBudget.getFilter();
		if (bFilter.isIsSelectByDates()) {
			// In date-range mode the new budget starts on the task's last activation date.
			newBudget.setDate(task.getLastActivDate());
			// The template's length is measured in whole days, rounded, as a daylight-saving change
			// makes a day an hour short or long. For example, 1 Mar to 31 Mar gives 30, so the new
			// budget runs from the last activation date to 30 days later.
			int deltaDays = (int) Math.round((schBudget.getFinishDate().getTime() - schBudget.getDate().getTime()) / (1000.0 * 60 * 60 * 24));
			Calendar cal = Calendar.getInstance();
			cal.setTime(newBudget.getDate());
			cal.add(Calendar.DATE, deltaDays);
			newBudget.setFinishDate(cal.getTime());
			// Entries 0 and 1 of the filter's Dates are replaced, so getClearSum counts only the
			// new range.
			bFilter.get("Dates").set(0, Utils.toSQLDateString(newBudget.getDate()));
			bFilter.get("Dates").set(1, Utils.toSQLDateString(newBudget.getFinishDate()));
		} else {
			// The return value is unused; the next two lines read the Dates entries back after
			// this call.
			bFilter.getDatesFilterString();
			newBudget.setDate(Utils.sqlStringToDate(bFilter.get("Dates").get(0)));
			newBudget.setFinishDate(Utils.sqlStringToDate(bFilter.get("Dates").get(1)));
		}

		db.beginTransaction();
		try {
			// The clear sum is computed with the updated filter before the row is built, since
			// setBudgetContentValues writes CLEAR_SUM as held.
			newBudget.setClearSum(getClearSum(bFilter));
			ContentValues cv = setBudgetContentValues(newBudget);
			int index = (int) db.insert("BUDGETS", cv);
			newBudget.setId(index);

			db.update("UPDATE TASKS SET " + 
												  "LASTACTIV_DATE='" + Utils.toSQLDateString(task.getLastActivDate()) + "', " + 
												  "ACTIV_COUNT='" + task.getActivCount() + "' WHERE ID='" + task.getId() + "'");
			
			// one-time task, or the finish count / finish date has been reached
			if (task.getPeriod() == 0 ||
					(task.getFinish() == 1 &&
							task.getActivCount() == task.getFinishCount()) ||
					(task.getFinish() == 2 &&
							task.getLastActivDate().compareTo(task.getFinishDate()) >= 0)) {
				// Only the template and its task are removed; the budget just created stays. For
				// example, with finish 1 and finish count 3, the activation whose count is 3 is
				// the last one.
				db.delete("DELETE FROM BUDGETS WHERE ID = '" + schBudget.getId() + "'");
				db.delete("DELETE FROM TASKS WHERE ID = '" + task.getId() + "'");
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		
        double sum = newBudget.getSumPerUnit();
        double clearSum = newBudget.getClearSum();
        if (newBudget.isNotifyExceeded() && ((sum > 0 && clearSum > sum) || (sum < 0 && clearSum < sum))) {
            notifyExeeded(ExpManApp.self(), newBudget.getId(), newBudget.getName());
        }
		
		// The new budget is not added to the in-memory list here; receivers are told to reload
		// instead.
		Utils.notifyReceiversWithReload(Budget.class);
		Utils.notifyOperationListChangedReceivers();
		Log.i("TaskSheduler", "Task Id = " + task.getId() + " successfuly activated. Created budget Id = " + newBudget.getId());
		return true;
	}
}
