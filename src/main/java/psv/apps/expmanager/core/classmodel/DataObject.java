/*
 * Serializable base for stored objects with an int id and a name. Each subclass names its
 * DataTable through getDataTable and supplies compareTo for Comparable.
 */
package psv.apps.expmanager.core.classmodel;

import java.io.Serializable;

public abstract class DataObject implements Serializable, Comparable<DataObject>
{
	private static final long serialVersionUID = 1L;
	
	protected int id;
	protected String name;
	
	public int getId()
	{
		return id;
	}
	
	public void setId(int id)
	{
		this.id = id;
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public abstract DataTable getDataTable();
}
