/*
 * Keeps ActionBarSherlock tabs and ViewPager pages paired one to one by position. addTab records
 * the fragment class, arguments and title, then adds a matching action bar tab. getItem
 * instantiates the fragment for a position when the pager needs it. Swiping a page selects the tab
 * with the same index, and selecting a tab moves the pager there.
 */
package psv.apps.expmanager.core.classmodel;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.ActionBar;

import java.util.ArrayList;

/**
 * Keeps the action bar tabs and the pager pages in step. Pages are tagged by FragmentPagerAdapter
 * as "android:switcher:<pager id>:<position>".
 */
public class TabsAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener, ActionBar.TabListener
{
	private final Context mContext;
	private final ActionBar mActionBar;
	private final ViewPager mViewPager;
	private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();
	
	private static final class TabInfo
	{
		private final Class<?> clss;
		private final Bundle args;
		private final int title;
		
		TabInfo(Class<?> clss, Bundle args, int title)
		{
			this.clss = clss;
			this.args = args;
			this.title = title;
		}
	}
	
	public TabsAdapter(FragmentActivity activity, ActionBar actionBar, ViewPager pager)
	{
		super(activity.getSupportFragmentManager());
		mContext = activity;
		mActionBar = actionBar;
		mViewPager = pager;
		// The adapter installs itself as the pager's adapter and page listener, replacing any
		// listener already on the pager.
		mViewPager.setAdapter(this);
		mViewPager.setOnPageChangeListener(this);
	}
	
	public void addTab(int titleRes, int iconRes, Class<?> clss, Bundle args)
	{
		mTabs.add(new TabInfo(clss, args, titleRes));
		// The pager learns of the new page before the first tab's selection moves it there.
		notifyDataSetChanged();
		ActionBar.Tab tab = mActionBar.newTab().setText(titleRes).setIcon(iconRes);
		tab.setTabListener(this);
		mActionBar.addTab(tab);
	}
	
	@Override
	public int getCount()
	{
		return mTabs.size();
	}
	
	@Override
	public Fragment getItem(int position)
	{
		TabInfo info = mTabs.get(position);
		// FragmentPagerAdapter calls this only when no fragment with that page's tag exists, so
		// the stored args reach each newly created fragment.
		return Fragment.instantiate(mContext, info.clss.getName(), info.args);
	}
	
	@Override
	public CharSequence getPageTitle(int position)
	{
		// title holds a string resource id, which is resolved on each call.
		return mContext.getString(mTabs.get(position).title);
	}
	
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
	}
	
	public void onPageSelected(int position)
	{
		// This in turn fires onTabSelected, which asks the pager for the page it already shows.
		mActionBar.setSelectedNavigationItem(position);
	}
	
	public void onPageScrollStateChanged(int state)
	{
	}
	
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft)
	{
		// Tab and page positions match because each addTab appends to both in the same order.
		mViewPager.setCurrentItem(tab.getPosition());
	}
	
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft)
	{
	}
	
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft)
	{
	}
}
