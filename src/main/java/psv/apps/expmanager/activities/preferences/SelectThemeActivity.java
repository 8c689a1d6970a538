/*
 * Preference screen with three check boxes for the holo, gradient and blue themes, saved as 0, 1
 * or 2 under "currentTheme" in the "ExpenseManagerProt" preferences. onCreate checks the box
 * matching the stored value and registers the activity as the change listener for all three.
 * Checking a box saves its number, unchecks the other two and sets RESULT_OK; unchecking is
 * refused, so the selected box stays checked.
 */
package psv.apps.expmanager.activities.preferences;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;

import java.util.Locale;

import psv.apps.expmanager.R;
import psv.apps.expmanager.core.utils.Utils;

public class SelectThemeActivity extends SherlockPreferenceActivity implements Preference.OnPreferenceChangeListener{
	
	public static final int SELECT_THEME = 768;

	private CheckBoxPreference holoTheme;
	private CheckBoxPreference gradientTheme;
	private CheckBoxPreference blueTheme;
	private SharedPreferences settings;
	
    @SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so the screen is drawn with it.
		setTheme(Utils.getCurrentTheme(this));
		
    	super.onCreate(savedInstanceState);
    	
    	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    	
    	ListView lv = getListView();
		((View) lv.getParent()).setBackgroundResource(R.color.pref_bg_color);
		lv.setBackgroundResource(R.drawable.prefslist_bg);
		lv.setDivider(getResources().getDrawable(R.drawable.old_list_divide));
		lv.setDividerHeight(2);
		
        addPreferencesFromResource(R.xml.select_theme);
        
        settings =  	getSharedPreferences("ExpenseManagerProt", MODE_PRIVATE);
        
    	holoTheme = (CheckBoxPreference)findPreference("holo");
        gradientTheme = (CheckBoxPreference)findPreference("gradient");
        blueTheme = (CheckBoxPreference)findPreference("blue");

        // Defaults to 0, holo, when nothing is stored; a stored value outside 0 to 2 leaves every
        // box unchecked.
        int theme = settings.getInt("currentTheme", 0);
        switch(theme){
	        case 0:
		    	holoTheme.setChecked(true);
		    	break;
	        case 1:
		    	gradientTheme.setChecked(true);
		    	break;
	        case 2:
		    	blueTheme.setChecked(true);
		    	break;
        }
		    	
		holoTheme.setOnPreferenceChangeListener(this);
		gradientTheme.setOnPreferenceChangeListener(this);
		blueTheme.setOnPreferenceChangeListener(this);
    }

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// only checking a theme is accepted; the other boxes are unchecked so exactly one stays selected
        if (newValue.toString().toLowerCase(Locale.getDefault()).equals("true")){
			
        	SharedPreferences.Editor editor = settings.edit();
    		int theme = 0;

    		// Any key other than "gradient" or "blue" counts as holo, theme 0.
    		if(preference.getKey().equals("gradient")){
    			theme = 1;
    			holoTheme.setChecked(false);
    			blueTheme.setChecked(false);
    		}else if (preference.getKey().equals("blue")){
    			theme = 2;
    			holoTheme.setChecked(false);
    	    	gradientTheme.setChecked(false);
    		}else{
    			gradientTheme.setChecked(false);
    			blueTheme.setChecked(false);
    		}
        	
    		editor.putInt("currentTheme", theme);
    		// commit writes the value synchronously before the method returns.
    		editor.commit();
        	
        	// RESULT_OK tells the caller a theme was chosen.
        	setResult(RESULT_OK);
        	
            return true;
        }
		// Returning false rejects the uncheck, so the box keeps its check.
		return false;
	}
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
        	finish();
        	break;

        }
        return super.onOptionsItemSelected(item);
    }
}
