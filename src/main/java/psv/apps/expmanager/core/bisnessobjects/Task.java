/*
 * Schedules repetition of an operation or a budget. It stores period, finish and notification
 * settings, counts activations, and computes when the next activation and its reminder fall.
 * activate hands the task to the matching table. The date methods anchor on the linked task
 * object's date, so setTaskObject must be called first.
 */
package psv.apps.expmanager.core.bisnessobjects;

import java.util.Calendar;
import java.util.Date;

import psv.apps.expmanager.core.classmodel.DataObject;
import psv.apps.expmanager.core.classmodel.ITaskObject;
import psv.apps.expmanager.core.utils.Utils;
import psv.apps.expmanager.database.DataBase;
import psv.apps.expmanager.database.tables.BudgetTable;
import psv.apps.expmanager.database.tables.OperationTable;

@SuppressWarnings("serial")
public class Task extends DataObject
{
	public static final int OPERATION = 0;
	public static final int BUDGET = 1;
	public static final String OBJECT_TYPE = "psv.apps.expmanager.object_type";

	private int objectType;
	private int objectId;
	/**
	 * Period 3 means months in getNextActivationDate, so a new task repeats monthly by default.
	 */
	private int period = 3;
	private int periodValue = 1;
	private int finish = 0;
	private int finishCount = -1;
	private Date finishDate;
	private int notification;
	private String notificationTime;
	private ITaskObject taskObject;
	private boolean reportFuture;
	private Date lastActivDate;
	private int activCount;

	@SuppressWarnings("unchecked")
	public OperationTable getDataTable()
	{
		// Returns the operation table whatever objectType holds.
		return OperationTable.getInstance();
	}

	public Task()
	{
		// A new task's finish date defaults to three days after the current calendar time, with
		// notification level 0 and the time 11:00.
		Calendar cal = Utils.getCurrCalendar();
		cal.add(Calendar.DAY_OF_MONTH, 3);
		finishDate = cal.getTime();
		notification = 0;
		notificationTime = "11:00";
		reportFuture = true;
	}

	public void setObjectType(int objectType)
	{
		this.objectType = objectType;
	}

	public int getObjectType()
	{
		return objectType;
	}

	public void setObjectId(int objectId)
	{
		this.objectId = objectId;
	}

	public int getObjectId()
	{
		return objectId;
	}

	public void setPeriod(int period)
	{
		this.period = period;
	}

	public int getPeriod()
	{
		return period;
	}

	public void setPeriodValue(int periodValue)
	{
		this.periodValue = periodValue;
	}

	public int getPeriodValue()
	{
		return periodValue;
	}

	public void setFinish(int finish)
	{
		this.finish = finish;
	}

	public int getFinish()
	{
		return finish;
	}

	public void setFinishCount(int finishCount)
	{
		this.finishCount = finishCount;
	}

	public int getFinishCount()
	{
		return finishCount;
	}

	public void setFinishDate(Date finishDate)
	{
		this.finishDate = finishDate;
	}

	public Date getFinishDate()
	{
		return finishDate;
	}

	public void setNotification(int notification)
	{
		this.notification = notification;
	}

	public int getNotification()
	{
		return notification;
	}

	public void setNotificationTime(String notificationTime)
	{
		this.notificationTime = notificationTime;
	}

	public String getNotificationTime()
	{
		return notificationTime;
	}

	public void setReportFuture(boolean reportFuture)
	{
		this.reportFuture = reportFuture;
	}

	public boolean isReportFuture()
	{
		return reportFuture;
	}

	public void setTaskObject(ITaskObject taskObject)
	{
		this.taskObject = taskObject;
	}

	public ITaskObject getTaskObject()
	{
		return taskObject;
	}

	public void setLastActivDate(Date lastActivDate)
	{
		this.lastActivDate = lastActivDate;
	}

	public Date getLastActivDate()
	{
		return lastActivDate;
	}

	public void setActivCount(int activCount)
	{
		this.activCount = activCount;
	}

	public int getActivCount()
	{
		return activCount;
	}

	@Override
	public int compareTo(DataObject arg0)
	{
		// Every pair compares equal, so a stable sort leaves tasks in their existing order.
		return 0;
	}

	public boolean activate(DataBase db)
	{
		boolean result = false;
		// The count and last activation date change before delegating, so the table sees the new
		// values. An unknown objectType still bumps them and returns false.
		activCount++;
		lastActivDate = Utils.getCurrCalendar().getTime();
		switch(objectType){
		case OPERATION:
			result = db.getDataTable(OperationTable.class).activateScheduledOperation(this);
			break;
		case BUDGET:
			result = db.getDataTable(BudgetTable.class).activateScheduledBudget(this);
			break;
		}
		return result;
	}

	public Calendar getNextActivationDate()
	{
		Calendar result = Utils.getCurrCalendar();
		result.setTime(taskObject.getDate());
		// Counts from the task object's own date, not from the last activation: with activCount 2,
		// periodValue 3 and period 2, the result is six weeks after that date. An unrecognised
		// period leaves the base date unchanged.
		int upd = activCount * periodValue;
		// period: 1 - days, 2 - weeks, 3 - months
		switch(period){
		case 1:
			result.add(Calendar.DAY_OF_MONTH, upd);
			break;
		case 2:
			result.add(Calendar.WEEK_OF_YEAR, upd);
			break;
		case 3:
			result.add(Calendar.MONTH, upd);
			break;
		}
		return result;
	}

	public Calendar getNextNotificationDateTime()
	{
		Calendar date = getNextNotificationDate();
		// notificationTime must have hours and minutes around a colon. Both are added to whatever
		// time of day the date already holds, so "11:00" adds 11 hours and 0 minutes.
		String[] timeArr = notificationTime.split(":");
		date.add(Calendar.HOUR_OF_DAY, Integer.valueOf(timeArr[0]));
		date.add(Calendar.MINUTE, Integer.valueOf(timeArr[1]));
		return date;
	}

	public Calendar getNextNotificationDate()
	{
		Calendar date = null;
		// Takes the current calendar only when lastActivDate equals the current time exactly and
		// notification is 1.
		if(Utils.getCurrCalendar().getTime().equals(lastActivDate) && notification == 1){
			date = Utils.getCurrCalendar();
		}else{
			date = getNextActivationDate();
		}
		// Shifts the date by 1 - notification days: notification 1 keeps it, 3 moves it two days
		// earlier, and 0 moves it one day later.
		int beforeDays = (notification - 1) * -1;
		date.add(Calendar.DAY_OF_MONTH, beforeDays);
		return date;
	}

	/**
	 * Unlike Operation.copy, this keeps the id. The finish date is cloned and must be non-null; a
	 * last activation date that was never set stays unset.
	 */
	public Task copy(Operation operation)
	{
		Task copyTask = new Task();
		copyTask.setId(id);
		copyTask.setActivCount(activCount);
		copyTask.setFinish(finish);
		copyTask.setFinishCount(finishCount);
		copyTask.setFinishDate((Date) finishDate.clone());
		copyTask.setLastActivDate(lastActivDate == null ? null : (Date) lastActivDate.clone());
		copyTask.setName(name);
		copyTask.setNotification(notification);
		copyTask.setNotificationTime(notificationTime);
		copyTask.setObjectId(objectId);
		copyTask.setObjectType(objectType);
		copyTask.setPeriod(period);
		copyTask.setPeriodValue(periodValue);
		copyTask.setReportFuture(reportFuture);
		copyTask.setTaskObject(operation);
		return copyTask;
	}
}
