/*
 * Builds the fixed list of settings rows that PreferenceMenu shows, and draws each one as either a
 * separator row or an icon row with an optional summary and check box. Each item carries a
 * preference id, which getItemId returns so that clicks can be dispatched by id rather than by
 * position. Positions shift because the ad-free entry is added only when MainActivity.af is false.
 * The row type comes from the item's class, and PreferenceLicItem rows are greyed and disabled
 * unless MainActivity.af is true. toggleCheckBoxItem flips a check item's in-memory state and
 * redraws, leaving persistence to the caller.
 */
package psv.apps.expmanager.activities.preferences.menu;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import psv.apps.expmanager.R;
import psv.apps.expmanager.activities.main.MainActivity;
import psv.apps.expmanager.activities.preferences.SetPassword;
import psv.apps.expmanager.core.classmodel.ActionBarMenuActivity;
import psv.apps.expmanager.core.utils.Utils;

public class PreferenceAdapter extends ArrayAdapter<PreferenceItem> {
	
	private LayoutInflater mInflater;
	
	private static final int TYPE_ITEM = 0;
	private static final int TYPE_CHECK_ITEM = 1;
	private static final int TYPE_SEPARATOR = 2;
	/**
	 * getViewTypeCount returns this, so the type values 0 to 2 must stay below it for ListView
	 * recycling to work.
	 */
	private static final int TYPE_MAX_COUNT = TYPE_SEPARATOR + 1;
	
	public PreferenceAdapter(Context context) {
		// Rows are not built from this layout argument, because getView inflates its own layouts.
		super(context, R.layout.preferencerow);
		
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		// the first argument is the id PreferenceMenu dispatches clicks on
		add(new PreferenceSeparatorItem(0, 0, R.string.dictionary));		
		add(new PreferenceItem(1, R.drawable.ic_action_dictionaries, R.string.categories, -1));			
		add(new PreferenceItem(2, R.drawable.ic_action_reports, R.string.reports, -1));
		
		add(new PreferenceSeparatorItem(3, 0, R.string.preferences));
		if (!MainActivity.af)
		add(new PreferenceItem(4, R.drawable.ic_action_good, R.string.buyadfree, R.string.adsfreesummary));				
		// The summary slot here receives Utils.getThemeName for the stored currentTheme index,
		// which defaults to 0.
		add(new PreferenceItem(15, R.drawable.ic_action_theme, R.string.select_theme, Utils.getThemeName(context.getSharedPreferences("ExpenseManagerProt", Context.MODE_PRIVATE).getInt("currentTheme", 0))));
		add(new PreferenceLicItem(5, R.drawable.ic_action_protection, R.string.passwordprot, R.string.setpasssummary));
		add(new PreferenceLicItem(6, R.drawable.ic_action_widget, R.string.widgetpreferences, R.string.chooseaccounts));
		SharedPreferences settings =  context.getSharedPreferences(SetPassword.PREFS_NAME, Context.MODE_PRIVATE);
		// Check items start from the stored boolean, so the box matches the saved value when the
		// list is built.
		add(new PreferenceCheckItem(7, R.drawable.ic_action_ok, R.string.confirmbeforeexit, R.string.confirmbeforeexitsummary, settings.getBoolean("exitconfirm", false)));		
		
		add(new PreferenceSeparatorItem(8, 0, R.string.database));		
		add(new PreferenceItem(10, R.drawable.ic_action_import_export, R.string.export_import, R.string.eximsummary));		
		add(new PreferenceLicItem(14, R.drawable.ic_action_dropbox, R.string.dropbox, R.string.dropboxsummary));
		add(new PreferenceLicItem(9, R.drawable.ic_action_excel, R.string.exporttoexcel, R.string.exporttoexcelsumm));		
		add(new PreferenceCheckItem(11, R.drawable.ic_action_rotate, R.string.autobackup, R.string.autobackupsummary, settings.getBoolean("autobackup", false)));
		add(new PreferenceItem(12, R.drawable.ic_action_delete, R.string.cleandatabase, R.string.cleandbsummary));				
		add(new PreferenceItem(13, R.drawable.ic_action_about, R.string.info , -1));		
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RowViewHolder holder;
		int type = getItemViewType(position);
        // ListView only hands back a recycled view of the same type, so the holder read from its
        // tag matches the layout it was built with.
        if (convertView == null) {
            holder = new RowViewHolder();
            switch (type) {
                case TYPE_ITEM:
                case TYPE_CHECK_ITEM:
                    convertView = mInflater.inflate(R.layout.preferencerow, null);
                    holder.icon = (ImageView)convertView.findViewById(R.id.preferenceIcon);
                    holder.summary = (TextView)convertView.findViewById(R.id.summaryLabel);
                    holder.check = (CheckBox)convertView.findViewById(R.id.preferenceCheck);
                    break;
                case TYPE_SEPARATOR:
                    // Separator holders fill only the label; icon, summary and check stay null,
                    // which is why every later step that uses them is guarded by type.
                    convertView = mInflater.inflate(R.layout.preference_separator_row, null);
                    break;
            }
            holder.preference = (TextView)convertView.findViewById(R.id.preferenceLabel);
            convertView.setTag(holder);
        } else {
            holder = (RowViewHolder)convertView.getTag();
        }
                
        PreferenceItem pref = getItem(position);
        holder.preference.setText(pref.getLabel());
        
        if (type == TYPE_ITEM || type == TYPE_CHECK_ITEM) {
        	holder.icon.setImageResource(pref.getIconResourceId());
        	
        	// The text colour is set on every bind, because a recycled row may have been greyed
        	// for another item.
        	if (pref instanceof PreferenceLicItem && !MainActivity.af) {
        		holder.preference.setTextColor(getContext().getResources().getColor(R.color.lightgrey));
        		holder.summary.setTextColor(getContext().getResources().getColor(R.color.lightgrey));
        	} else {
        		holder.preference.setTextColor(Color.WHITE);
        		holder.summary.setTextColor(Color.WHITE);
        	}
        	
        	// A summary of -1 means none; the info row instead builds multi-line text from the
        	// version, developer and email strings.
        	if (pref.getSummary() != -1) {
	        	holder.summary.setVisibility(View.VISIBLE);
	        	holder.summary.setText(pref.getSummary());        	
        	} else if (pref.getLabel() == R.string.info) {
        		holder.summary.setVisibility(View.VISIBLE);
        		holder.summary.setText(new StringBuilder(String.valueOf(ActionBarMenuActivity.version))
        				.append("\n")
        				.append(getContext().getString(R.string.developer)).append(" ").append(getContext().getString(R.string.developerval)).append("\n")
        				.append(getContext().getString(R.string.email)).append(" ").append(getContext().getString(R.string.emailval)).toString());
        	} else {
        			holder.summary.setVisibility(View.GONE);
        	}        
        	
        	// Plain and check rows are separate view types, so they are recycled separately and
        	// only check rows reach this branch.
        	if (type == TYPE_CHECK_ITEM) {
        		holder.check.setVisibility(View.VISIBLE);
        		holder.check.setChecked(((PreferenceCheckItem)pref).isChecked());
        	}
        }
        
        return convertView;
    }

	@Override
    public int getItemViewType(int position) {		
		PreferenceItem item = getItem(position);		
		return item instanceof PreferenceSeparatorItem ? TYPE_SEPARATOR : item instanceof PreferenceCheckItem ? TYPE_CHECK_ITEM : TYPE_ITEM;
    }
	
    @Override
    public int getViewTypeCount() {
        return TYPE_MAX_COUNT;
    }
    
    @Override
    public boolean isEnabled(int position){
    	// Lic rows are enabled exactly when MainActivity.af is true; all other rows are enabled
    	// unless they are separators.
    	return getItem(position) instanceof PreferenceLicItem ? MainActivity.af : getItemViewType(position) != TYPE_SEPARATOR;
    }
    
    @Override
    public long getItemId(int position) {
    	PreferenceItem item = getItem(position);
    	// Returning the preference id rather than the position is what lets PreferenceMenu cast
    	// the id to int and switch on it.
    	return item.getPreferenceId();
    }
    
    /**
     * Returns the new check state, or false for a row that is not a check item;
     * notifyDataSetChanged redraws the box.
     */
    public boolean toggleCheckBoxItem(int position) {
    	PreferenceItem item = getItem(position);
    	if (item instanceof PreferenceCheckItem) {
    		PreferenceCheckItem checkedItem = (PreferenceCheckItem)item;
    		checkedItem.setChecked(!checkedItem.isChecked());
    		notifyDataSetChanged();
    		return checkedItem.isChecked();
    	}
    	
    	return false;
    }
    
    private static class RowViewHolder {
        public ImageView icon;
        public TextView preference;
        public TextView summary;
        public CheckBox check;
    }

}
