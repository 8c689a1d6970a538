/*
 * Base activity for screens with a sliding side menu. It applies the theme, reads the id of an
 * object to edit from the intent, builds a version label and puts a PreferenceMenu fragment behind
 * the content. The af flag and the version label are static, so all subclasses share them. They
 * are computed on a fresh start and read back from the saved state when the activity is recreated.
 * The home button toggles the menu, and the item is then still passed to the superclass.
 */
package psv.apps.expmanager.core.classmodel;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.app.SlidingFragmentActivity;

import psv.apps.expmanager.ExpManApp;
import psv.apps.expmanager.R;
import psv.apps.expmanager.activities.preferences.menu.PreferenceMenu;
import psv.apps.expmanager.core.utils.Utils;
import psv.apps.expmanager.database.DataBase;

public abstract class ActionBarMenuActivity extends SlidingFragmentActivity
{
	private int editObjectId = -1;
	public static boolean af;
	public static String version = "";
	
	protected int getEditObjectId()
	{
		return editObjectId;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle ostate)
	{
		// The shared statics are saved here so that onCreate can restore them on recreation
		// instead of computing them again.
		ostate.putBoolean("af", af);
		ostate.putString("version", version);
		super.onSaveInstanceState(ostate);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTheme(Utils.getCurrentTheme(this));
		Bundle extras = getIntent().getExtras();
		if (extras != null)
			editObjectId = extras.getInt("psv.apps.expmanager.id", -1);
		if (savedInstanceState == null)
		{
			// The value from Utils.al decides below whether the version label gets the AdsFree
			// suffix.
			af = Utils.al(this);
			PackageInfo pi = null;
			try
			{
				pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			}
			catch (PackageManager.NameNotFoundException e)
			{
			}
			// If the package lookup failed, version keeps its previous value, which is empty on
			// first use.
			if (pi != null)
			{
				version = getString(psv.apps.expmanager.R.string.version) + " " + pi.versionName;
				if (af)
					version += " AdsFree";
			}
		}
		else
		{
			af = savedInstanceState.getBoolean("af");
			version = savedInstanceState.getString("version");
		}
		setBehindContentView(R.layout.frame);
		FragmentTransaction t = this.getSupportFragmentManager().beginTransaction();
		Fragment mFrag = new PreferenceMenu();
		t.replace(R.id.frame, mFrag);
		t.commit();
		setSlidingActionBarEnabled(true);
		SlidingMenu sm = getSlidingMenu();
		sm.setShadowWidthRes(R.dimen.shadow_width);
		sm.setShadowDrawable(R.drawable.shadow);
		sm.setBehindOffsetRes(R.dimen.prefsMenuOffscroll);
		sm.setBehindScrollScale(0.25f);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setIcon(R.drawable.ic_action_settings);
	}
	
	public DataBase getDb()
	{
		return ExpManApp.self().getDb();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case android.R.id.home:
			// There is no break or return, so after the menu toggles the item also reaches the
			// superclass handler.
			toggle();
		}
		return super.onOptionsItemSelected(item);
	}
}
