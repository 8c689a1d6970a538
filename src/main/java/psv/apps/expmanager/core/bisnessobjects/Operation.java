/*
 * Models one money movement, with type_id deciding how source_id and destination_id are read: for
 * an expense the source is an account and the destination a category, for income the source is a
 * category and the destination an account, and a transfer takes its destination as the account and
 * has no category. The derived getters switch on type_id, and the currency and category group
 * getters look the ids up through the application database. Operations order by date, then by id.
 */
package psv.apps.expmanager.core.bisnessobjects;

import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;

import psv.apps.expmanager.ExpManApp;
import psv.apps.expmanager.core.classmodel.DataObject;
import psv.apps.expmanager.core.classmodel.ITaskObject;
import psv.apps.expmanager.database.tables.OperationTable;

@SuppressWarnings("serial")
public class Operation extends DataObject implements ITaskObject
{
	/**
	 * Type codes stored in type_id; each switch below returns -1 for any other value.
	 */
	public static final int EXPENSE = 0;
	public static final int INCOME = 1;
	public static final int TRANSFER = 2;

	public static final Comparator<Operation> ASC = new Comparator<Operation>()
	{
		@Override
		public int compare(Operation op1, Operation op2)
		{
			return op1.compareTo(op2);
		}
	};

	/**
	 * Swaps the arguments of compareTo, so the newest operation comes first, where ASC puts the
	 * oldest first.
	 */
	public static final Comparator<Operation> DESC = new Comparator<Operation>()
	{
		@Override
		public int compare(Operation op1, Operation op2)
		{
			return op2.compareTo(op1);
		}
	};

	/**
	 * Scratch calendar that getYearMonth resets on each call instead of creating a new one.
	 */
	private Calendar cal = Calendar.getInstance();
	private Date date;
	private int type_id;
	private int source_id;
	private int destination_id;
	private double quantity;
	private double sumperunit;
	private double currensy_sum;
	private String comment;
	private DataObject source;
	private DataObject destination;
	private Task task;
	private boolean scheduled;
	private boolean dateChanged;
	/**
	 * Stored and returned as given; neither copy method carries it over.
	 */
	private Operation oldOperation;

	@SuppressWarnings("unchecked")
	public OperationTable getDataTable()
	{
		return OperationTable.getInstance();
	}

	public Date getDate()
	{
		return date;
	}

	public void setDate(Date date)
	{
		this.date = date;
	}

	public void setType_Id(int type_id)
	{
		this.type_id = type_id;
	}

	public int getType_Id()
	{
		return type_id;
	}

	public void setSource_Id(int source_id)
	{
		this.source_id = source_id;
	}

	public int getSource_Id()
	{
		return source_id;
	}

	public void setDestination_Id(int destination_id)
	{
		this.destination_id = destination_id;
	}

	public int getDestination_Id()
	{
		return destination_id;
	}

	public void setQuantity(double quantity)
	{
		this.quantity = quantity;
	}

	public double getQuantity()
	{
		return quantity;
	}

	public void setSumPerUnit(double sumperunit)
	{
		this.sumperunit = sumperunit;
	}

	public double getSumPerUnit()
	{
		return sumperunit;
	}

	public void setComment(String comment)
	{
		this.comment = comment;
	}

	public String getComment()
	{
		return comment;
	}

	public void setSource(DataObject source)
	{
		this.source = source;
	}

	public DataObject getSource()
	{
		return source;
	}

	public void setDestination(DataObject destination)
	{
		this.destination = destination;
	}

	public DataObject getDestination()
	{
		return destination;
	}

	public void setCurrensy_sum(double currensy_sum)
	{
		this.currensy_sum = currensy_sum;
	}

	public double getCurrensy_sum()
	{
		return currensy_sum;
	}

	@Override
	public int compareTo(DataObject another)
	{
		// Dates decide first and ids break ties only on equal instants, so two operations at the
		// same time with ids 3 and 5 compare as -1. Both dates must be set, and a non-Operation
		// argument fails the cast.
		Operation anotherOperation = (Operation) another;
		return date.after(anotherOperation.getDate()) ? 1 : date.before(anotherOperation.getDate()) ? -1 : Integer.valueOf(id).compareTo(another.getId());
	}

	public void setTask(Task task)
	{
		this.task = task;
	}

	public Task getTask()
	{
		return task;
	}

	public void setScheduled(boolean scheduled)
	{
		this.scheduled = scheduled;
	}

	public boolean isScheduled()
	{
		return scheduled;
	}

	public ITaskObject copy()
	{
		// Builds an unsaved duplicate with id -1 and a fresh Date, so changing one date leaves the
		// other alone. Scheduled is forced to false, and no task, source, destination or
		// oldOperation is carried over.
		Operation copy = new Operation();
		copy.setId(-1);
		copy.setComment(comment);
		copy.setCurrensy_sum(currensy_sum);
		copy.setDate(new Date(date.getTime()));
		copy.setDestination_Id(destination_id);
		copy.setQuantity(quantity);
		copy.setSource_Id(source_id);
		copy.setSumPerUnit(sumperunit);
		copy.setType_Id(type_id);
		copy.setScheduled(false);
		return copy;
	}
	
	/**
	 * Like copy, but keeps the scheduled flag and copies the task with the new operation as its
	 * task object. Task.copy needs a non-null finishDate.
	 */
	public Operation fullCopy(){
		Operation copy = new Operation();
		copy.setId(-1);
		copy.setComment(comment);
		copy.setCurrensy_sum(currensy_sum);
		copy.setDate(new Date(date.getTime()));
		copy.setDestination_Id(destination_id);
		copy.setQuantity(quantity);
		copy.setSource_Id(source_id);
		copy.setSumPerUnit(sumperunit);
		copy.setType_Id(type_id);
		copy.setScheduled(scheduled);
		if(task != null)
			copy.setTask(task.copy(copy));
		return copy;
	}

	public void setDateChanged(boolean dateChanged)
	{
		this.dateChanged = dateChanged;
	}

	public boolean isDateChanged()
	{
		return dateChanged;
	}

	public int getCurrensy_Id()
	{
		// EXPENSE takes the currency of the account in source_id, while INCOME and TRANSFER take
		// that of the account in destination_id.
		int currensy_Id = -1;
		switch(type_id){
			case EXPENSE:
				currensy_Id = ExpManApp.self().getDb().getObjectList(Account.class).getItemById(source_id).getCurrensy_Id();
				break;
			case INCOME:
			case TRANSFER:
				currensy_Id = ExpManApp.self().getDb().getObjectList(Account.class).getItemById(destination_id).getCurrensy_Id();
				break;
		}
		return currensy_Id;
	}

	public String getYearMonth()
	{
		// Calendar.MONTH is zero-based, so an operation in the third month gives a key that starts
		// with 2, then an underscore and the year.
		cal.setTime(date);
		return new StringBuilder(String.valueOf(cal.get(Calendar.MONTH))).append("_").append(cal.get(Calendar.YEAR)).toString();
	}

	public int getAccount_Id()
	{
		// Picks the same side as getCurrensy_Id but returns the raw id with no database lookup.
		int account_Id = -1;
		switch(type_id){
			case EXPENSE:
				account_Id = source_id;
				break;
			case INCOME:
			case TRANSFER:
				account_Id = destination_id;
				break;
		}
		return account_Id;
	}

	public int getCategoryGroup_Id()
	{
		// EXPENSE reads the category from destination_id and INCOME from source_id; TRANSFER falls
		// through to -1.
		int categoryGroup_Id = -1;
		switch(type_id){
			case EXPENSE:
				categoryGroup_Id = ExpManApp.self().getDb().getObjectList(Category.class).getItemById(destination_id).getGroup_Id();
				break;
			case INCOME:
				categoryGroup_Id = ExpManApp.self().getDb().getObjectList(Category.class).getItemById(source_id).getGroup_Id();
				break;
		}
		return categoryGroup_Id;
	}

	public int getCategory_Id()
	{
		int category_Id = -1;
		switch(type_id){
			case EXPENSE:
				category_Id = destination_id;
				break;
			case INCOME:
				category_Id = source_id;
				break;
		}
		return category_Id;
	}

	public Operation getOldOperation()
	{
		return oldOperation;
	}

	public void setOldOperation(Operation oldOperation)
	{
		this.oldOperation = oldOperation;
	}
}
