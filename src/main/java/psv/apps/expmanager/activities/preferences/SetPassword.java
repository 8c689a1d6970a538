package psv.apps.expmanager.activities.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import psv.apps.expmanager.R;
import psv.apps.expmanager.core.utils.Utils;
import psv.apps.expmanager.core.utils.coder.AESObfuscator;
import psv.apps.expmanager.core.utils.coder.ValidationException;

public class SetPassword extends SherlockActivity {
	
	private Context mContext;
	private CheckBox enableProtCheckBox;
	private EditText oldPassEditText;
	private EditText newPassEditText;
	private EditText retNewPassEditText;
	private CheckBox showPassCheckBox;
	private SharedPreferences settings;
	
	/**
	 * Flag and plain password as loaded in onCreate; the save check compares the old-password
	 * field against these, not against the current check box state.
	 */
	private boolean protEnabled;	
	private String passwordString;
	/**
	 * Other classes open this same file to read and write settings such as exitconfirm, autobackup
	 * and currentTheme.
	 */
	public static final String PREFS_NAME = "ExpenseManagerProt";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(Utils.getCurrentTheme(this));
		setContentView(R.layout.setpassword);	
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);		
		
		mContext = this;
		enableProtCheckBox = (CheckBox)findViewById(R.id.EnableProtCheckBox);
		oldPassEditText    = (EditText)findViewById(R.id.OldPassEditText);
		newPassEditText    = (EditText)findViewById(R.id.NewPassEditText);
		retNewPassEditText = (EditText)findViewById(R.id.RetNewPassEditText);
		showPassCheckBox   = (CheckBox)findViewById(R.id.ShowPassCheckBox);
		
		settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		protEnabled    = settings.getBoolean("p_enabled", false);		
		passwordString = settings.getString("p_value", ""); 
		try{
		passwordString = AESObfuscator.getInstance(mContext).unobfuscate(passwordString);
		} catch (ValidationException e){}
		
		
		enableProtCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
				// The old-password field is left alone here; its enabled state is set once from
				// protEnabled in onCreate.
				newPassEditText.setEnabled(isChecked);
				retNewPassEditText.setEnabled(isChecked);
				showPassCheckBox.setEnabled(isChecked);
				// Unchecking clears all three fields, so a later save with protection off sees two
				// empty new-password fields, which are equal and pass the retype check.
				if (!isChecked){
					oldPassEditText.setText("");
					newPassEditText.setText("");
					retNewPassEditText.setText("");
				}
			}
		});
		
		showPassCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked){
					// Both variations keep TYPE_CLASS_TEXT so the fields stay text fields and only
					// the masking changes.
					oldPassEditText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
					newPassEditText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
					retNewPassEditText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
				} else {
					oldPassEditText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
					newPassEditText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
					retNewPassEditText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
				}
			}
		});
		
		oldPassEditText.setEnabled(protEnabled);		
		// The check state is set after the listener is registered, so whenever it differs from the
		// layout's initial state the listener applies the matching enabled state to the
		// new-password fields.
		enableProtCheckBox.setChecked(protEnabled);						
		
	}	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.savecancelmenu, menu);		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {    
	    switch (item.getItemId()) {
	      // Home and cancel share this branch and leave the stored settings unchanged.
	      case android.R.id.home:
	      case R.id.cancelmenuitem:
	    	    finish();
	        	break;
	        
	      case R.id.okmenuitem:    	  
	    	  // Example: stored flag true with password abc; typing abd shows the toast, keeps the
	    	  // screen open, and returns true so the event is consumed.
	    	  if (protEnabled && !(oldPassEditText.getText().toString().equals(passwordString))) { 
	    		  Toast.makeText(mContext, R.string.oldpassnotvalid, Toast.LENGTH_LONG).show();
	    		  return true;
	    	  }
	    	  
	    	  // Empty new fields are rejected only when protection is being turned on.
	    	  if (enableProtCheckBox.isChecked() && (newPassEditText.getText().length() == 0 || retNewPassEditText.getText().length() == 0)) { 
	    		  Toast.makeText(mContext, R.string.validDialog, Toast.LENGTH_LONG).show();
	    		  return true;
	    	  }
	    	  
	    	  if (!newPassEditText.getText().toString().equals(retNewPassEditText.getText().toString())) { 
	    		  Toast.makeText(mContext, R.string.retypepassnotvalid, Toast.LENGTH_LONG).show();
	    		  return true;
	    	  }
	    	  
	    	  SharedPreferences.Editor editor = settings.edit();
	    	  editor.putBoolean("p_enabled", enableProtCheckBox.isChecked());
	    	  if (enableProtCheckBox.isChecked()) {
	    		  editor.putString("p_value",  AESObfuscator.getInstance(mContext).obfuscate(newPassEditText.getText().toString()));
	    	  }
	    	  // commit writes synchronously, so the values are stored before finish closes the
	    	  // screen.
	    	  editor.commit();
	    	  
	    	  if (enableProtCheckBox.isChecked()) {
	    		  Toast.makeText(mContext, R.string.setpassenabled, Toast.LENGTH_LONG).show();
	    	  } else {
	    		  Toast.makeText(mContext, R.string.setpassdisabled, Toast.LENGTH_LONG).show();
	    	  }
	    	  
	    	  finish();
	    	  break;	        
	    }
	    
	    return super.onOptionsItemSelected(item);	    
	}
	

		
}
