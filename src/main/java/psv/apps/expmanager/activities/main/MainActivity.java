/*
 * Builds the main screen behind an optional password check and hosts the five app sections in one
 * of two layouts. onCreate reads the "ExpenseManagerProt" preferences and either shows a
 * non-cancelable password dialog or goes straight to runApplication. runApplication inflates the
 * main layout and picks a mode: a tabbed ViewPager with action bar tabs, or a two-pane layout
 * where onItemSelected swaps singleton section fragments into a detail container. Every receiver
 * registered through this activity is recorded, so that onDestroy can unregister any still left.
 */
package psv.apps.expmanager.activities.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.analytics.tracking.android.EasyTracker;
import com.viewpagerindicator.TitlePageIndicator;

import java.util.ArrayList;
import java.util.List;

import psv.apps.expmanager.ExpManApp;
import psv.apps.expmanager.R;
import psv.apps.expmanager.activities.accounts.AccountListTab;
import psv.apps.expmanager.activities.budgets.BudgetListTab;
import psv.apps.expmanager.activities.home.HomeTab;
import psv.apps.expmanager.activities.main.menu.MainMenuFragment;
import psv.apps.expmanager.activities.operations.OperationListTab;
import psv.apps.expmanager.activities.reports.ReportsTab;
import psv.apps.expmanager.core.classmodel.ActionBarMenuActivity;
import psv.apps.expmanager.core.classmodel.TabsAdapter;
import psv.apps.expmanager.core.utils.Utils;
import psv.apps.expmanager.core.utils.coder.AESObfuscator;
import psv.apps.expmanager.core.utils.coder.ValidationException;
import psv.apps.expmanager.service.BackupService;
import psv.apps.expmanager.service.BootReciever;

/**
 * Main Activity
 * 
 */
public class MainActivity extends ActionBarMenuActivity implements MainMenuFragment.Callbacks {

	// Read by ReportLoader: planned (scheduled) operations marked "report future" are shown.
	public static boolean showScheduled = true;

	private TabsAdapter mTabsAdapter;
	private AdView adView;
	private ViewPager mViewPager;
	private TitlePageIndicator mIndicator;
	/**
	 * True when the inflated layout has item_detail_container; then the pager, indicator and tabs
	 * adapter are never created and stay null.
	 */
	private boolean mTwoPane;
	private SharedPreferences settings;
	private boolean protEnabled;
	/**
	 * Saved under "p_passed" in onSaveInstanceState, so a recreated activity (for example after
	 * rotation) does not ask for the password again.
	 */
	private boolean protPassed;
	private Dialog passDialog;
	/**
	 * Filled by the registerReceiver override and emptied by unregisterReceiver or onDestroy.
	 */
	private List<BroadcastReceiver> recieverList = new ArrayList<BroadcastReceiver>();

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Stored before calling super so the flag is in the bundle that onCreate reads back.
		outState.putBoolean("p_passed", protPassed);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/** Obtain preferences values */
		settings = getSharedPreferences("ExpenseManagerProt",
				Context.MODE_PRIVATE);
		protEnabled = settings.getBoolean("p_enabled", false);

		if (savedInstanceState != null) {
			protPassed = savedInstanceState.getBoolean("p_passed");
		}

		// With protection on and not yet passed, runApplication is postponed until the right
		// password is entered.
		if (protEnabled && !protPassed) {
			passDialog = new Dialog(this);
			passDialog.setContentView(R.layout.password);
			passDialog.setTitle(R.string.passwordprot);
			passDialog.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			// Back cannot dismiss the dialog; the only ways out are the right password or the
			// cancel button, which finishes the activity.
			passDialog.setCancelable(false);
			final EditText enteredPassword = (EditText) passDialog
					.findViewById(R.id.PasswordEditText);
			Button enterPassButton = (Button) passDialog
					.findViewById(R.id.EnterPassButton);
			Button cancelPassButton = (Button) passDialog
					.findViewById(R.id.CancelPassButton);
			enterPassButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// An empty string is the default when no password is stored.
					String pStr = settings.getString("p_value", "");

					try {
						/** Decode value using obfuscator */
						AESObfuscator obfuscator = AESObfuscator
								.getInstance(MainActivity.this);
						pStr = obfuscator.unobfuscate(pStr);
					} catch (ValidationException e) {
					}

					if (enteredPassword.getText().toString().equals(pStr)) {
						passDialog.cancel();
						runApplication(savedInstanceState);
						// Set after runApplication returns, so from here on onSaveInstanceState
						// keeps the passed state.
						protPassed = true;
					} else {
						// if password does not equal what is stored
						Toast.makeText(MainActivity.this,
								R.string.wrongpassword, Toast.LENGTH_SHORT)
								.show();
					}
				}
			});
			cancelPassButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					passDialog.cancel();
					finish();
				}
			});

			// This is a temporary layout displayed before password dialog
			setContentView(R.layout.tab_pager);

			// Display password dialog
			passDialog.show();
		} else {
			runApplication(savedInstanceState);
		}
	}

	@Override
	protected void onResume() {
		// The same preferences file also holds the firstStart, exitconfirm and autobackup flags.
		final boolean firstStart = settings.getBoolean("firstStart", true);
		// if first start
		if (firstStart) {
			// Runs only on the first resume ever; storing false right after makes later resumes
			// skip it.
			toggle();
			final SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("firstStart", false);
			editor.commit();
		}

		super.onResume();
	}

	/**
	 * Initiate and laucnh main application UI
	 * 
	 * @param savedInstanceState
	 */
	private void runApplication(Bundle savedInstanceState) {
		setContentView(R.layout.main);

		if (findViewById(R.id.item_detail_container) != null) {
			mTwoPane = true;
		} else {
			final ActionBar actionBar = getSupportActionBar();
			Utils.enableEmbeddedTabs(actionBar, true);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

			mViewPager = (ViewPager) findViewById(R.id.pager);
			// With five tabs, a limit of 4 keeps the fragment of every other page alive, so
			// getOperationListTab can find the operations tab by tag.
			mViewPager.setOffscreenPageLimit(4);
			mTabsAdapter = new TabsAdapter(this, actionBar, mViewPager);

			mIndicator = (TitlePageIndicator) findViewById(R.id.indicator);
			mIndicator.setViewPager(mViewPager);
			// The indicator takes the pager's page change listener, so the adapter gets page
			// changes through the indicator.
			mIndicator.setOnPageChangeListener(mTabsAdapter);
			mIndicator.setOnClickListener(null);

			/** Add tabs for each section */
			mTabsAdapter.addTab(R.string.maintab, R.drawable.ic_tab_home,
					HomeTab.class, savedInstanceState);
			mTabsAdapter.addTab(R.string.operations,
					R.drawable.ic_tab_operation, OperationListTab.class,
					savedInstanceState);
			mTabsAdapter.addTab(R.string.accounts, R.drawable.ic_tab_account,
					AccountListTab.class, savedInstanceState);
			mTabsAdapter.addTab(R.string.budgets, R.drawable.ic_tab_budget,
					BudgetListTab.class, savedInstanceState);
			mTabsAdapter.addTab(R.string.reports, R.drawable.ic_tab_chart,
					ReportsTab.class, savedInstanceState);

			// The "startTab" extra picks the first tab, defaulting to 0 (home); an extra of 1
			// opens operations, the second tab added.
			getSupportActionBar().getTabAt(
					getIntent().getIntExtra("startTab", 0)).select();
		}

		// With af false, a banner is added; otherwise the task scheduler starts, but only on a
		// fresh creation, not when state is restored.
		if (!af) {
			addAds();
		} else {
			if (savedInstanceState == null) {
				/** Initiate background task processing */
				BootReciever.StartTaskScheduler(ExpManApp.self());
			}
		}
	}

	private void addAds() {
		final LinearLayout adLayout = (LinearLayout) findViewById(R.id.advertising_banner_view);
		// Create the adView.
		adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
		// Add the adView to it.
		adLayout.addView(adView);
		// Initiate a generic request to load it with an ad.
		final AdRequest adRequest = new AdRequest();
		adView.loadAd(adRequest);

		/** Disable password protection in the ad-supported version */
		if (protEnabled) {
			// The protection flag and the stored password are both cleared in the preferences; the
			// protEnabled field keeps its value for this run.
			final SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("p_enabled", false);
			editor.putString("p_value", "");
			editor.commit();
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the key-down of the menu key calls toggle(); every key event still goes on to
		// super.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
				toggle();
			}
		}

		return super.dispatchKeyEvent(event);
	}

	/**
	 * Returns null in two-pane mode.
	 */
	public TabsAdapter getTabsAdapter() {
		return mTabsAdapter;
	}

	public OperationListTab getOperationListTab() {
		// In tab mode the fragment is found by the tag "android:switcher:<pager id>:1", position 1
		// being the operations tab; in two-pane mode the singleton is returned.
		if (!mTwoPane)
			return (OperationListTab) getSupportFragmentManager()
					.findFragmentByTag(
							"android:switcher:" + mViewPager.getId() + ":"
									+ 1);
		return OperationListTab.getInstance();

	}

	@Override
	public void onBackPressed() {
		// When "exitconfirm" is unset, back finishes at once.
		if (settings.getBoolean("exitconfirm", false)) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);

			// Alert dialog buttons assignment
			builder.setTitle(R.string.warning).setMessage(R.string.sureexit)
					.setCancelable(false)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(
								@SuppressWarnings("unused") DialogInterface dialog,
								@SuppressWarnings("unused") int id) {
							finish();
						}
					})
					.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(
								DialogInterface dialog,
								@SuppressWarnings("unused") int id) {
							dialog.cancel();
						}
					});
			final AlertDialog alert = builder.create();
			alert.show();
		} else {
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onItemSelected(int id) {
		// The ids 1 to 5 match the ids of MainMenuContent items; any other id does nothing.
		switch (id) {
		case 1:
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.item_detail_container, HomeTab.getInstance())
					.commit();
			break;
		case 2:
			getSupportFragmentManager()
					.beginTransaction()
					.replace(R.id.item_detail_container,
							OperationListTab.getInstance()).commit();
			break;
		case 3:
			getSupportFragmentManager()
					.beginTransaction()
					.replace(R.id.item_detail_container,
							AccountListTab.getInstance()).commit();
			break;
		case 4:
			getSupportFragmentManager()
					.beginTransaction()
					.replace(R.id.item_detail_container,
							BudgetListTab.getInstance()).commit();
			break;
		case 5:
			getSupportFragmentManager()
					.beginTransaction()
					.replace(R.id.item_detail_container,
							ReportsTab.getInstance()).commit();
			break;
		default:
			break;
		}
	}

	@Override
	public Intent registerReceiver(final BroadcastReceiver receiver,
			final IntentFilter filter) {
		// Each registration is recorded before it is handed on to the platform.
		recieverList.add(receiver);
		return super.registerReceiver(receiver, filter);
	}

	@Override
	public void unregisterReceiver(final BroadcastReceiver receiver) {
		// Receivers not in the list are ignored, so an unregister call after onDestroy has already
		// unregistered them does not reach the platform.
		if (recieverList.contains(receiver)) {
			recieverList.remove(receiver);
			super.unregisterReceiver(receiver);
		}
	}

	@Override
	protected void onDestroy() {
		// Dismissing here keeps the dialog window from outliving the activity.
		if (passDialog != null) {
			passDialog.dismiss();
			passDialog = null;
		}

		// Singletons are destroyed only when the activity is really finishing, so a configuration
		// change keeps the same section fragments.
		if (mTwoPane && isFinishing()) {
			HomeTab.destroy();
			OperationListTab.destroy();
			AccountListTab.destroy();
			BudgetListTab.destroy();
			ReportsTab.destroy();
		}

		/** Initiate background backup */
		if (isFinishing() && settings.getBoolean("autobackup", false)) {
			// The backup runs as a service so it can go on after the activity is gone.
			startService(new Intent(this, BackupService.class));
		}

		// Calls super directly because the override would look the receiver up in the list being
		// iterated and remove it from that list.
		for (BroadcastReceiver receiver : recieverList) {
			super.unregisterReceiver(receiver);
		}
		recieverList.clear();

		super.onDestroy();
	}

	public void openOperationTab() {
		// In tab mode, tab index 1 is operations; in two-pane mode the menu fragment is asked to
		// select item 1.
		if (!mTwoPane) {
			getSupportActionBar().getTabAt(1).select();
		} else {
			final MainMenuFragment menuFragment = (MainMenuFragment) getSupportFragmentManager()
					.findFragmentById(R.id.item_list);
			menuFragment.selectItem(1);
		}
	}
}
