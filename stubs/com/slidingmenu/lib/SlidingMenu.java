// Stand-in for the SlidingMenu library: a FrameLayout holding the menu behind the content; toggle() shows the menu
// by sliding the content right, leaving the behind offset of it in view, and hides it by sliding the content back.
package com.slidingmenu.lib;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Only toggle() moves the content, without animation or drag, unlike SlidingMenu, which also
 * slides on touch.
 */
public class SlidingMenu extends FrameLayout {

	private final FrameLayout mAbove;
	private final FrameLayout mBehind;
	private int mShadowWidth;
	private int mShadowDrawableRes;
	private int mBehindOffset;
	private float mBehindScrollScale;
	private boolean mMenuShowing;

	public SlidingMenu(Context context) {
		super(context);
		mAbove = new FrameLayout(context);
		mBehind = new FrameLayout(context);
		mBehind.setVisibility(View.GONE);
		TypedArray background = context.obtainStyledAttributes(new int[] { android.R.attr.windowBackground });
		mAbove.setBackground(background.getDrawable(0));
		background.recycle();
		addView(mBehind);
		addView(mAbove);
	}

	public void setContent(int layoutResId) {
		setContent(LayoutInflater.from(getContext()).inflate(layoutResId, mAbove, false), null);
	}

	public void setContent(View view, ViewGroup.LayoutParams params) {
		mAbove.removeAllViews();
		if (params == null)
			mAbove.addView(view);
		else
			mAbove.addView(view, params);
	}

	public void setMenu(int layoutResId) {
		mBehind.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutResId, mBehind, true);
	}

	public void toggle() {
		mMenuShowing = !mMenuShowing;
		mBehind.setVisibility(mMenuShowing ? View.VISIBLE : View.GONE);
		requestLayout();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		mAbove.setTranslationX(mMenuShowing ? right - left - mBehindOffset : 0);
	}

	/**
	 * Shadow width and drawable are stored but never drawn, unlike the library.
	 */
	public void setShadowWidthRes(int resId) {
		mShadowWidth = getResources().getDimensionPixelSize(resId);
	}

	public void setShadowDrawable(int resId) {
		mShadowDrawableRes = resId;
	}

	public void setBehindOffsetRes(int resId) {
		mBehindOffset = getResources().getDimensionPixelSize(resId);
	}

	/**
	 * Stored but unused; the library moves the menu by this factor.
	 */
	public void setBehindScrollScale(float scale) {
		mBehindScrollScale = scale;
	}
}
