/*
 * Settings row whose summary becomes the reqadsfree string while MainActivity.af is false;
 * PreferenceAdapter also greys these rows and disables them in that case.
 */
package psv.apps.expmanager.activities.preferences.menu;

import psv.apps.expmanager.R;
import psv.apps.expmanager.activities.main.MainActivity;

public class PreferenceLicItem extends PreferenceItem {

	public PreferenceLicItem(int preferenceId, int iconResourceId, int labelResourceId, int summaryResourceId) {
		super(preferenceId, iconResourceId, labelResourceId, summaryResourceId);
	}
	
	@Override
	public int getSummary() {	
		return MainActivity.af ? super.getSummary() : R.string.reqadsfree;
	}
	
	

}
