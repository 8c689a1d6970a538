// Stand-in for Google Analytics' EasyTracker: tracks nothing.
package com.google.analytics.tracking.android;

import android.app.Activity;

/**
 * Unlike Google Analytics, both hooks send nothing.
 */
public class EasyTracker {

	private static final EasyTracker INSTANCE = new EasyTracker();

	public static EasyTracker getInstance() {
		return INSTANCE;
	}

	public void activityStart(Activity activity) {
	}

	public void activityStop(Activity activity) {
	}
}
