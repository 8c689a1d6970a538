/*
 * Contract for objects tied to a Task that have a date, a quantity and a sum per unit, and that
 * can return a copy of themselves.
 */
package psv.apps.expmanager.core.classmodel;

import java.util.Date;

import psv.apps.expmanager.core.bisnessobjects.Task;

public interface ITaskObject
{
	Task getTask();

	void setTask(Task task);

	Date getDate();

	void setDate(Date date);

	double getQuantity();

	double getSumPerUnit();

	ITaskObject copy();
}
