package psv.apps.expmanager.activities.preferences.menu;

/**
 * Row with a check box; the adapter flips the state on a click.
 */
public class PreferenceCheckItem extends PreferenceItem {

	private boolean checked;

	public PreferenceCheckItem(int preferenceId, int iconResourceId, int labelResourceId, int summaryResourceId, boolean checked) {
		super(preferenceId, iconResourceId, labelResourceId, summaryResourceId);
		this.checked = checked;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
