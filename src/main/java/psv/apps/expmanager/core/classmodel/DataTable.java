/*
 * Base for per-type table objects. Each one keeps a single DataObjectList as its cache and leaves
 * loading, adding, updating, deleting and clearing to subclasses. getObjectList creates the list
 * on the first call and fills it then only if autoLoad is true. Later calls return the same list
 * whatever autoLoad says.
 */
package psv.apps.expmanager.core.classmodel;

import psv.apps.expmanager.ExpManApp;
import psv.apps.expmanager.database.DataBase;

public abstract class DataTable<T extends DataObject>
{
	protected DataObjectList<T> list;
	protected final DataBase db = ExpManApp.self().getDb();
	
	public final synchronized DataObjectList<T> getObjectList(boolean autoLoad)
	{
		if (list == null)
		{
			list = new DataObjectList<T>();
			if (autoLoad)
				loadDataList();
		}
		return list;
	}
	
	public boolean isListInitialized()
	{
		return list != null;
	}
	
	public abstract DataObjectList<T> loadDataList();
	
	public abstract void updateObject(T object);
	
	public abstract int addObject(T object, boolean useTransaction);
	
	public abstract void deleteObject(T object);
	
	public abstract void clear();
}
