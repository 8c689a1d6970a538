/*
 * Click listener base that holds one data object, fixed at construction, so that a subclass's
 * onClick can act on the object bound to its view.
 */
package psv.apps.expmanager.core.classmodel;

import android.view.View;

public abstract class CustomClickListener<T extends DataObject> implements View.OnClickListener
{
	private T dataObject;
	
	public T getDataObject()
	{
		return dataObject;
	}
	
	public CustomClickListener(T dataObject)
	{
		this.dataObject = dataObject;
	}
}
