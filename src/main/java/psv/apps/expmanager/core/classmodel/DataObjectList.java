/*
 * List of data objects backed by a LinkedList, with lookups by id, by name and by id within one
 * concrete class. Each lookup copies the elements into an array while it holds the shared mutex
 * and then scans the copy outside the lock. Other threads are not blocked during the scan, and
 * changes made after the copy are not seen by it.
 */
package psv.apps.expmanager.core.classmodel;

import java.util.LinkedList;

import psv.apps.expmanager.core.classmodel.synchronizedlist.SynchronizedList;

public final class DataObjectList<T extends DataObject> extends SynchronizedList<T>
{
	private static final long serialVersionUID = -7819640365935897586L;
	
	public DataObjectList()
	{
		super(new LinkedList<T>());
	}
	
	public DataObjectList(DataObjectList<T> list)
	{
		super(new LinkedList<T>(list));
	}
	
	public T getItemById(int id)
	{
		int size;
		DataObject[] obj;
		synchronized (mutex)
		{
			size = list.size();
			obj = new DataObject[size];
			list.toArray(obj);
		}
		// The first match wins, so if ids repeat, later duplicates are never returned. No match
		// gives null.
		for (int i = 0; i < size; i++)
			if (obj[i].getId() == id)
				return (T) obj[i];
		return null;
	}
	
	public int getPositionById(int id)
	{
		int size;
		DataObject[] obj;
		synchronized (mutex)
		{
			size = list.size();
			obj = new DataObject[size];
			list.toArray(obj);
		}
		for (int i = 0; i < size; i++)
			if (obj[i].getId() == id)
				return i;
		return -1;
	}
	
	public int getPositionById(int id, String filterType)
	{
		int size;
		DataObject[] obj;
		synchronized (mutex)
		{
			size = list.size();
			obj = new DataObject[size];
			list.toArray(obj);
		}
		// filterType is compared with the simple class name. The position returned is the index in
		// the whole list, counting elements of every class.
		for (int i = 0; i < size; i++)
			if (obj[i].getClass().getSimpleName().equals(filterType))
				if (obj[i].getId() == id)
					return i;
		return -1;
	}
	
	/**
	 * Names come out in list order at the same indexes as toIdArray, so the two arrays can be
	 * paired by position.
	 */
	public CharSequence[] toNameArray()
	{
		int size;
		DataObject[] obj;
		synchronized (mutex)
		{
			size = list.size();
			obj = new DataObject[size];
			list.toArray(obj);
		}
		CharSequence[] result = new CharSequence[size];
		for (int i = 0; i < size; i++)
			result[i] = obj[i].getName();
		return result;
	}
	
	public int[] toIdArray()
	{
		int size;
		DataObject[] obj;
		synchronized (mutex)
		{
			size = list.size();
			obj = new DataObject[size];
			list.toArray(obj);
		}
		int[] result = new int[size];
		for (int i = 0; i < size; i++)
			result[i] = obj[i].getId();
		return result;
	}
	
	public T getItemByName(String name)
	{
		int size;
		DataObject[] obj;
		synchronized (mutex)
		{
			size = list.size();
			obj = new DataObject[size];
			list.toArray(obj);
		}
		for (int i = 0; i < size; i++)
			if (obj[i].getName().equals(name))
				return (T) obj[i];
		return null;
	}
}
