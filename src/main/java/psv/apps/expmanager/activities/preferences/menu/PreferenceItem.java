/*
 * Row data for the settings list: a preference id used for click dispatch, plus resource ids for
 * the icon, label and summary. A summary of -1 means the row shows no summary, unless it is the
 * info row.
 */
package psv.apps.expmanager.activities.preferences.menu;

public class PreferenceItem {
	
	private int preferenceId;
	private int iconResourceId;
	private int labelResourceId;
	private int summaryResourceId;
	
	public PreferenceItem(int preferenceId, int iconResourceId, int labelResourceId, int summaryResourceId) {
		this.preferenceId = preferenceId;
		this.iconResourceId = iconResourceId;
		this.labelResourceId = labelResourceId;
		this.summaryResourceId = summaryResourceId;
	}	
	
	public int getPreferenceId() {
		return preferenceId;
	}
	
	public int getIconResourceId() {
		return iconResourceId;
	}

	public int getLabel() {
		return labelResourceId;
	}
	
	public int getSummary() {
		return summaryResourceId;
	}
}
