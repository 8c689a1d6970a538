/*
 * List fragment with its own layout, which holds a progress view and a list container, and which
 * switches between the two through Utils.setListShown. Both public setListShown variants lead into
 * one private method. That method records the state and does nothing when the state is unchanged.
 */
package psv.apps.expmanager.core.classmodel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockListFragment;

import psv.apps.expmanager.R;
import psv.apps.expmanager.core.utils.Utils;

public class ExtendedListFragment extends SherlockListFragment
{
	protected View mProgressContainer;
	protected View listContainer;
	/**
	 * This starts as true, so the list counts as shown and a first call with true does nothing.
	 */
	private Boolean mainViewShown = true;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// With no container the fragment creates no view, and both container fields stay null.
		if (container == null)
			return null;
		View root = inflater.inflate(psv.apps.expmanager.R.layout.listform, container, false);
		mProgressContainer = root.findViewById(psv.apps.expmanager.R.id.progress);
		listContainer = root.findViewById(R.id.listContainer);
		return root;
	}
	
	@Override
	public void setListShown(boolean shown)
	{
		setListShown(shown, true);
	}
	
	@Override
	public void setListShownNoAnimation(boolean shown)
	{
		setListShown(shown, false);
	}
	
	private void setListShown(boolean shown, boolean animate)
	{
		if (mainViewShown != shown)
		{
			mainViewShown = shown;
			Utils.setListShown(shown, animate, mProgressContainer, listContainer, getActivity());
		}
	}
}
