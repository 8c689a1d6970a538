// Stand-in for the SlidingMenu library's SlidingFragmentActivity: the window holds a SlidingMenu with the content above and the behind view.
package com.slidingmenu.lib.app;

import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.slidingmenu.lib.SlidingMenu;

/**
 * The setSlidingActionBarEnabled flag is stored but never read, unlike the library, where it
 * decides whether the action bar slides.
 */
public class SlidingFragmentActivity extends SherlockFragmentActivity {

	private SlidingMenu mSlidingMenu;
	private boolean mSlidingActionBarEnabled;

	public SlidingMenu getSlidingMenu() {
		if (mSlidingMenu == null) {
			mSlidingMenu = new SlidingMenu(this);
			super.setContentView(mSlidingMenu);
		}
		return mSlidingMenu;
	}

	public void setBehindContentView(int layoutResId) {
		getSlidingMenu().setMenu(layoutResId);
	}

	@Override
	public void setContentView(int layoutResId) {
		getSlidingMenu().setContent(layoutResId);
	}

	@Override
	public void setContentView(View view) {
		getSlidingMenu().setContent(view, null);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		getSlidingMenu().setContent(view, params);
	}

	public void setSlidingActionBarEnabled(boolean enabled) {
		mSlidingActionBarEnabled = enabled;
	}

	public void toggle() {
		getSlidingMenu().toggle();
	}
}
