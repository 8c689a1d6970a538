/*
 * Header row for the settings list; it passes -1 as its summary, and PreferenceAdapter draws it
 * with the separator layout and disables it.
 */
package psv.apps.expmanager.activities.preferences.menu;

public class PreferenceSeparatorItem extends PreferenceItem {

	public PreferenceSeparatorItem(int preferenceId, int iconResourceId, int labelResourceId) {
		super(preferenceId, iconResourceId, labelResourceId, -1);		
	}

}
