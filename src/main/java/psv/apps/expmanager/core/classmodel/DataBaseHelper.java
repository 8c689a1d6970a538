/*
 * SQLite helper that sends object operations to a table object for each type. Add, update and
 * delete go through the object's own getDataTable. List queries find the table by name: for an
 * object class Foo they load psv.apps.expmanager.database.tables.FooTable and call its static
 * getInstance by reflection. The list methods are synchronized on the helper.
 */
package psv.apps.expmanager.core.classmodel;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.lang.reflect.Method;

public abstract class DataBaseHelper extends SQLiteOpenHelper
{
	
	public DataBaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
	{
		super(context, name, factory, version);
	}
	
	public <T extends DataObject> int addObject(T object)
	{
		// Passing false means no transaction, and addObjectInTransaction passes true. The int
		// comes back from the table's addObject unchanged.
		return object.getDataTable().addObject(object, false);
	}
	
	public <T extends DataObject> int addObjectInTransaction(T object)
	{
		return object.getDataTable().addObject(object, true);
	}
	
	public <T extends DataObject> void updateObject(T object)
	{
		object.getDataTable().updateObject(object);
	}
	
	public <T extends DataObject> void deleteObject(T object)
	{
		object.getDataTable().deleteObject(object);
	}
	
	public synchronized <T extends DataObject> DataObjectList<T> loadDataList(Class<T> clazz)
	{
		Class tableClazz = getDataTableClass(clazz);
		DataTable<T> dataTable = getDataTable(tableClazz);
		return dataTable.loadDataList();
	}
	
	public synchronized <T extends DataObject> DataObjectList<T> getObjectList(Class<T> clazz)
	{
		return getObjectList(clazz, true);
	}
	
	public synchronized <T extends DataObject> DataObjectList<T> getObjectList(Class<T> clazz, boolean autoLoad)
	{
		Class tableClazz = getDataTableClass(clazz);
		DataTable<T> dataTable = getDataTable(tableClazz);
		return dataTable.getObjectList(autoLoad);
	}
	
	public <T extends DataTable<? extends DataObject>> T getDataTable(Class<T> tableClazz)
	{
		DataTable<?> table = null;
		try
		{
			Method method = tableClazz.getMethod("getInstance");
			method.setAccessible(true);
			// A null receiver works here only because getInstance is static. Any exception is
			// swallowed and leaves table null, so this method then returns null.
			table = (DataTable<?>) method.invoke(null);
		}
		catch (Exception e)
		{
		}
		return (T) table;
	}
	
	private <E extends DataObject, T extends DataTable<E>> Class<T> getDataTableClass(Class<E> objectClass)
	{
		// For example, an object class named Category maps to
		// psv.apps.expmanager.database.tables.CategoryTable. If that class is not found, the
		// result is null.
		String tClass = "psv.apps.expmanager.database.tables." + objectClass.getSimpleName() + "Table";
		Class clazz = null;
		try
		{
			clazz = Class.forName(tClass);
		}
		catch (ClassNotFoundException e)
		{
		}
		return clazz;
	}
}
