/*
 * Started by SchedulerEventReceiver, it runs its checks only when Utils.al returns true. Otherwise
 * it stops at once. When it runs, it opens the DataBase and loads the scheduled operations and
 * budgets. It first sets notification alarms for the operations. It then activates each operation
 * or budget task that is due, and stops itself. All of this runs synchronously inside
 * onStartCommand.
 */
package psv.apps.expmanager.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;

import psv.apps.expmanager.R;
import psv.apps.expmanager.core.bisnessobjects.Account;
import psv.apps.expmanager.core.bisnessobjects.Budget;
import psv.apps.expmanager.core.bisnessobjects.Category;
import psv.apps.expmanager.core.bisnessobjects.Operation;
import psv.apps.expmanager.core.bisnessobjects.Task;
import psv.apps.expmanager.core.classmodel.DataObjectList;
import psv.apps.expmanager.core.utils.Utils;
import psv.apps.expmanager.database.DataBase;
import psv.apps.expmanager.database.tables.BudgetTable;
import psv.apps.expmanager.database.tables.OperationTable;

public class ExpManTaskService extends Service {
	/**
	 * Static, so it is shared by all instances and overwritten on every start.
	 */
	private static boolean enabled = false;
	/**
	 * Assigned only on the enabled path, before CheckTasks, and both CheckTasks and
	 * setNotifications read it.
	 */
	DataBase db ;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		enabled = Utils.al(this);
		
		if(enabled)
		{
			db = DataBase.getInstance(this);
			CheckTasks();
		}
		else
			stopSelf();
		
		return START_STICKY;
	}
	
	private void CheckTasks()
	{
		DataObjectList<Operation> schOperations = new DataObjectList<Operation>(db.getDataTable(OperationTable.class).getScheduled(true));
		Log.i("ExpManager", "Getting " + schOperations.size() + " operation tasks.");
		DataObjectList<Budget> schBudgets = new DataObjectList<Budget>(db.getDataTable(BudgetTable.class).getScheduled(true));
		Log.i("ExpManager", "Getting " + schBudgets.size() + " budget tasks.");
			
		// The equals checks below compare exact milliseconds, so a match needs curDate and the
		// stored dates at the same time of day.
		Date curDate = Utils.getCurrCalendar().getTime();
			
		// Runs before the activation loop, so notifications are computed from each task's state
		// before activate changes it.
		setNotifications ( schOperations );
		
		// Activate a task once per day: on its start date, or later when its next activation date is reached
		for ( Operation schOp : schOperations )	{
			Task task = schOp.getTask();
			
			Date schOpDate = schOp.getDate();
			// For example, the last activation was yesterday, the start date was a week ago and
			// the next activation date is today. Then curDate is after the last activation, after
			// the start date, and compareTo gives 0, so the task activates. If curDate equals the
			// last activation date, after is false and nothing happens.
			if (curDate.after(task.getLastActivDate()) && (curDate.equals(schOpDate) || (curDate.after(schOpDate) && (curDate.compareTo(task.getNextActivationDate().getTime()) >= 0)))) {
				task.activate(db);
			}
		}
		
		for ( Budget schBudget : schBudgets ) {
			
			Task task = schBudget.getTask();
			
			Date schBudgetDate = schBudget.getDate();
			
			// Read once, so the date that is logged is the same one used in the check below.
			Date nextActiveDate = task.getNextActivationDate().getTime();
			Log.i("ExpManager", "Next budget activate tasks: " + Utils.toSQLDateString(nextActiveDate));
			
			// This is the same rule as for operations, applied to the budget's date and its task.
			if (curDate.after(task.getLastActivDate()) && (curDate.equals(schBudgetDate) || (curDate.after(schBudgetDate) && (curDate.compareTo(nextActiveDate) >= 0)))) {
				task.activate(db);
			}
		}
		
		// Stops only after both loops have finished.
		stopSelf();
	}
		
	private void setNotifications ( DataObjectList<Operation> schOperations ) {
		// curDate is compared by equals with the notification date to mean "notify today". new
		// Date() below is the real clock, used to skip notification times that have already
		// passed.
		Date curDate = Utils.getCurrCalendar().getTime();
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		
		for ( Operation schOp : schOperations ) {
			
			Task task = schOp.getTask();
			Calendar nextActivationDate = task.getNextActivationDate();
			Calendar notificationTime = task.getNextNotificationDateTime();
			Calendar notificationDate = task.getNextNotificationDate();
			
			Log.i("ExpManager", "Task " + task.getId() + " next activation date and time: " + Utils.toDateTimeString(nextActivationDate.getTime()));
			if(task.getNotification() != 0) Log.i("ExpManager", "Task " + task.getId() + " notification date and time: " + Utils.toDateTimeString(notificationTime.getTime()));
			
			// All three must hold: notifications are on (non-zero), the notification time is still
			// ahead, and the notification date is today.
			if(task.getNotification() != 0 && (new Date()).before(notificationTime.getTime()) && curDate.equals(notificationDate.getTime())) {		
				Intent intentNotify = new Intent(this, NotificationReciever.class);
				// A value of 1 means today; otherwise the count shown is notification minus 1, so
				// 3 gives "2 " followed by the remaining text.
				if(task.getNotification() == 1) intentNotify.putExtra("psv.apps.expmanager.Message",getString(R.string.notificationtoday));
				else intentNotify.putExtra("psv.apps.expmanager.Message", String.valueOf(task.getNotification() - 1) + " " + getString(R.string.notificationremaining));
				
				// These extra keys must match the constants in NotificationActivity, which
				// NotificationReciever and NotificationActivity use to read them.
				intentNotify.putExtra("psv.apps.expmanager.Id", schOp.getId());
				intentNotify.putExtra("psv.apps.expmanager.Date", Utils.toViewDateString(nextActivationDate.getTime()));
				// The type id indexes typelist_op directly, so it must be within that array's
				// length.
				intentNotify.putExtra("psv.apps.expmanager.Type", getResources().getStringArray(R.array.typelist_op)[schOp.getType_Id()]);
				String sourceName = "", destName = "";
				
				// 0 - expense, 1 - income, 2 - transfer
				switch (schOp.getType_Id()) {
				case Operation.EXPENSE: 
					// Each lookup calls getName on the result, so the referenced account or
					// category must exist in the list.
					sourceName = db.getObjectList(Account.class).getItemById(schOp.getSource_Id()).getName();
					destName = db.getObjectList(Category.class).getItemById(schOp.getDestination_Id()).getName();
					break;
				case Operation.INCOME: 
					sourceName = db.getObjectList(Category.class).getItemById(schOp.getSource_Id()).getName();
					destName = db.getObjectList(Account.class).getItemById(schOp.getDestination_Id()).getName();
					break;
				case Operation.TRANSFER: 
					sourceName = db.getObjectList(Account.class).getItemById(schOp.getSource_Id()).getName();
					destName = db.getObjectList(Account.class).getItemById(schOp.getDestination_Id()).getName();
					break;
				default:
					// Any other type id leaves both names as empty strings.
					break;
				}
				
				intentNotify.putExtra("psv.apps.expmanager.Source", sourceName);
				intentNotify.putExtra("psv.apps.expmanager.Destin", destName);
				intentNotify.putExtra("psv.apps.expmanager.Sum", Utils.formatDoubleView(Double.valueOf(schOp.getSumPerUnit())));
				intentNotify.putExtra("psv.apps.expmanager.Quantity", Utils.formatDoubleView(Double.valueOf(schOp.getQuantity())));
				intentNotify.putExtra("psv.apps.expmanager.Comment", schOp.getComment());
				
				// Using the task id as the request code with FLAG_UPDATE_CURRENT gives one pending
				// alarm per task. A later run refreshes its extras instead of adding another.
				PendingIntent intentExecuted = PendingIntent.getBroadcast(this, task.getId(), intentNotify, PendingIntent.FLAG_UPDATE_CURRENT);
				// This is a one-shot alarm; when it fires, NotificationReciever gets the
				// broadcast.
				am.set(AlarmManager.RTC_WAKEUP, notificationTime.getTimeInMillis(), intentExecuted);
				Log.i("ExpManager", "Notification set on: " + Utils.toDateTimeString(notificationTime.getTime()));
			}
		}
	}
	
	@Override
	public void onDestroy() {
		Log.i("ExpManager", "Task Service stoped");
		super.onDestroy();
	}
}
