/*
 * AsyncTaskLoader base that loads the database table for the entity class bound to T on a
 * background thread. loadInBackground calls loadDataList and delivers a new, empty DataObjectList.
 * With reload observing on, an OperationsListChangedReceiver is created when loading starts or
 * through updateDataChangedObserver, and reset unregisters it.
 */
package psv.apps.expmanager.core.classmodel;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import psv.apps.expmanager.ExpManApp;
import psv.apps.expmanager.core.tasks.contentchangedrecievers.OperationsListChangedReceiver;
import psv.apps.expmanager.core.utils.ReflectionUtils;

public abstract class DataObjectListLoader<T extends DataObject> extends AsyncTaskLoader<DataObjectList<T>>
{
	private DataObjectList<T> objectList;
	private boolean isReloadObserverEnabled;
	private OperationsListChangedReceiver operationsListChangedReceiver;
	
	public DataObjectListLoader(Context context, boolean isReloadObserverEnabled)
	{
		super(context);
		this.isReloadObserverEnabled = isReloadObserverEnabled;
	}
	
	@Override
	public DataObjectList<T> loadInBackground()
	{
		ExpManApp.self().getDb().loadDataList(getEntityClass());
		return new DataObjectList<T>();
	}
	
	@Override
	public void deliverResult(DataObjectList<T> newObjectList)
	{
		// The result is cached even when the loader is not started, so a later onStartLoading can
		// deliver it without a new load.
		objectList = newObjectList;
		if (isStarted())
			super.deliverResult(newObjectList);
	}
	
	@Override
	protected void onStartLoading()
	{
		if (isReloadObserverEnabled && operationsListChangedReceiver == null)
		{
			operationsListChangedReceiver = new OperationsListChangedReceiver(this);
		}
		// With observing on, a pending content change forces a fresh load even when a cached list
		// exists. With it off, the cached list is reused whenever it exists.
		if (isReloadObserverEnabled)
		{
			if (objectList != null && !takeContentChanged())
				deliverResult(objectList);
			else
				forceLoad();
		}
		else
		{
			if (objectList != null)
				deliverResult(objectList);
			else
				forceLoad();
		}
	}
	
	@Override
	protected void onStopLoading()
	{
		cancelLoad();
	}
	
	@Override
	protected void onReset()
	{
		super.onReset();
		// Any running load is cancelled before the cache is dropped and the receiver unregistered,
		// so a reset loader holds neither.
		onStopLoading();
		if (objectList != null)
			objectList = null;
		if (operationsListChangedReceiver != null)
		{
			getContext().unregisterReceiver(operationsListChangedReceiver);
			operationsListChangedReceiver = null;
		}
	}
	
	public Class getEntityClass()
	{
		return ReflectionUtils.getGenericParameterClass(getClass(), DataObjectListLoader.class, 0);
	}
	
	public void updateDataChangedObserver()
	{
		if (isReloadObserverEnabled && operationsListChangedReceiver == null)
		{
			operationsListChangedReceiver = new OperationsListChangedReceiver(this);
		}
	}
}
