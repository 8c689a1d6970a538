/*
 * Gathers static helpers for the app. Dates are turned into text in four styles and read back: a
 * locale medium style for display, a legacy dd.MM.yyyy style, SQL yyyy-MM-dd and a dashed
 * timestamp, each through one shared static formatter. Lists of Report are grouped by reflection
 * into sorted Dimention buckets. UI chores are covered too: dialogs, the keyboard, swapping a list
 * with its progress view, and theme lookup. Change notices go out as broadcasts through
 * ExpManApp.self(), so callers need no Context for them. Date helpers that take year, month and
 * day start from getCurrCalendar, so their results carry a midnight time.
 */
package psv.apps.expmanager.core.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.SQLException;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import psv.apps.expmanager.ExpManApp;
import psv.apps.expmanager.R;
import psv.apps.expmanager.core.bisnessobjects.Report;
import psv.apps.expmanager.core.classmodel.DataObject;

public class Utils 
{	
    /**
     * Legacy dd.MM.yyyy pattern, used only as the parse fallback in viewStringToDate.
     */
    static SafeSimpleDateFormat oldsimpledf = new SafeSimpleDateFormat("dd.MM.yyyy");
    /**
     * Locale-dependent medium date style; view text is written with this formatter and read with
     * it first.
     */
    static SafeDateFormat simpledf = new SafeDateFormat(DateFormat.MEDIUM);
    
    static SafeSimpleDateFormat sqlDf = new SafeSimpleDateFormat("yyyy-MM-dd");
    /**
     * Pattern with dashes in place of spaces and colons, as written by toDateTimeString.
     */
    static SafeSimpleDateFormat fDf = new SafeSimpleDateFormat("yyyy-MM-dd--HH-mm-ss");
	
	public static String toViewDateString(Date d)
	{
		return simpledf.format(d);
	}
	/**
	 * month is the zero-based Calendar month; the time part stays at midnight from
	 * getCurrCalendar.
	 */
	public static String toViewDateString(int year, int month, int day)
	{
		Calendar cal = getCurrCalendar();
		cal.set(Calendar.DAY_OF_MONTH, day);
		cal.set(Calendar.MONTH, month);
		cal.set(Calendar.YEAR, year);
		
		return toViewDateString(cal.getTime());
	}
	
	/**
	 * Accepts either the medium display style or the older dd.MM.yyyy text; if both fail, the
	 * IllegalArgumentException carries the message of the first ParseException, not the
	 * fallback's.
	 */
	public static Date viewStringToDate(String val)
	{
 		Date date;
 		try{
			date = simpledf.parse(val);
 		}catch(ParseException e){
 			// fall back to the legacy dd.MM.yyyy format
 			try{
					date = oldsimpledf.parse(val);
 			}catch(Exception e1){
				throw new IllegalArgumentException(e.getMessage());
 			}
 		}
 		
		return date; 		
	}
	
	public static String toSQLDateString(Date d)
	{
		return sqlDf.format(d);
	}
	public static String toSQLDateString(int year, int month, int day)
	{
		Calendar cal = getCurrCalendar();
		cal.set(Calendar.DAY_OF_MONTH, day);
		cal.set(Calendar.MONTH, month);
		cal.set(Calendar.YEAR, year);
		
		return sqlDf.format(cal.getTime());
	}
	
	public static String toDateTimeString(Date d)
	{
		return fDf.format(d);
	}
	
	/**
	 * Unparseable text becomes an IllegalArgumentException, so callers need not handle the checked
	 * ParseException.
	 */
	public static Date sqlStringToDate(String val)
	{
 		try {
			return sqlDf.parse(val);
		} catch (ParseException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
		
	}
	/**
	 * Groups thousands and keeps at most two decimals, e.g. 1234.567 gives 1,234.57 with English
	 * symbols; separators follow the default locale.
	 */
	public static String formatDoubleView(Double val){
		DecimalFormat decf = new DecimalFormat("#,##0.##");
		return decf.format(val);
	}
	/**
	 * There is no grouping, so a comma can only be the locale decimal separator; it is turned into
	 * a dot, e.g. 1234,5 becomes 1234.5, which Double parsing accepts.
	 */
	public static String formatDoubleEdit(Double val){
		DecimalFormat decf = new DecimalFormat("0.##");
		return decf.format(val).replace(',', '.');
	}
	
	
	public static boolean IntToBool(int val){
		return 0 !=val;
	}
	
	/**
	 * A null val throws NullPointerException on unboxing.
	 */
	public static int BoolToInt(Boolean val){
		return val.booleanValue() ? 1 : 0;
	}
	
	/**
	 * Uses reflection: for field Category it calls getCategoryId and getCategory on each report
	 * and buckets reports by the resulting id and text pair. The getters are looked up on the
	 * first report's class, so the list must be non-empty and every element must have those
	 * methods. A missing method or a failing call is logged and yields null instead of a partial
	 * map.
	 */
	public static Map<Dimention, List<Report>> group(List<Report> list, String field)
	{
		Map<Dimention, List<Report>> retMap = null;
        Method idMethod;
        Method valueMethod;
		HashMap<Dimention, List<Report>> groupedData = new HashMap<Dimention, List<Report>>();
		HashMap<Dimention, Dimention> index = new HashMap<Dimention, Dimention>();
		
        try {
        	Report report = list.get(0);
			idMethod = report.getClass().getMethod( "get" + field + "Id" );
			valueMethod = report.getClass().getMethod( "get" + field);
		} catch (NoSuchMethodException e) {
			Log.e("Report dimention method creator", e.getLocalizedMessage());
			return retMap;
		}
        
		for(Report object : list){
    		try {
				// The id getter's result goes through toString and Integer.valueOf, so it must
				// print as a whole number; a null result from either getter ends grouping with
				// null.
				Dimention column = new Dimention(Integer.valueOf(idMethod.invoke(object).toString()), valueMethod.invoke(object).toString());
				List<Report> group = groupedData.get(index.get(column));
				if(group == null){
					group = new ArrayList<Report>();
					groupedData.put(column, group);
					index.put(column, column);
				}
				group.add(object);
			} catch (Exception e) {
				Log.e("Report dimention invoker", e.getLocalizedMessage());
				return retMap;
			} 
    	}
		// Copying into a TreeMap orders the groups by Dimention.compareTo, that is by text and
		// then by id.
		retMap = new TreeMap<Utils.Dimention, List<Report>>();
		retMap.putAll(groupedData);
		return retMap;
	}

	/**
	 * Key of one grouping bucket: first holds the id, second the display text.
	 */
	public static class Dimention extends Pair<Integer, String> implements Comparable<Dimention>
	{
		public Dimention(Integer id, String value) {
			super(id, value);
		}
		/**
		 * Orders by value text, then by id. Equality and hashing come from Pair and cover both id
		 * and value.
		 */
		public int compareTo(Dimention another) {
			return second.equals(another.second) ? first.compareTo(another.first) : second.compareTo(another.second);
		}

		
	}

	/**
	 * Expects two space-separated tokens, the second a 1-based month number, so "X 3" returns "X "
	 * followed by Months[2]. A non-numeric second token throws NumberFormatException.
	 */
	public static String formatMonth(String dimention, String[] Months) {
		String[] mArr = dimention.split(" ");
		return new StringBuilder(mArr[0]).append(" ").append(Months[Integer.valueOf(mArr[1])-1]).toString();
	}

	/**
	 * Linear search using each element's equals; returns -1 when nothing matches, and a null
	 * element throws NullPointerException.
	 */
	public static int indexOf(CharSequence[] charSequences, Object newValue)
	{
		for(int i = 0;i<charSequences.length;i++)
		{
			if(charSequences[i].equals(newValue))
				return i;
		}
		return -1;
	}
	
	public static int indexOf(String[] charSequences, Object newValue)
	{
		for(int i = 0;i<charSequences.length;i++)
		{
			if(charSequences[i].equals(newValue))
				return i;
		}
		return -1;
	}

	/**
	 * Today in the default locale with every time field zeroed; HOUR and AM_PM are set as well as
	 * HOUR_OF_DAY, so all the fields agree on midnight.
	 */
	public static Calendar getCurrCalendar() {
		Calendar cal = Calendar.getInstance(Locale.getDefault());
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.HOUR, 0);
		cal.set(Calendar.AM_PM, Calendar.AM);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal;
	}
	
	/**
	 * The masked size bits are compared by value, so both large and extra-large screens count.
	 */
	public static boolean isTablet(Context context) {
	    return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
	
	/**
	 * Returns the first account of the com.google type, or null when the device has none.
	 */
	public static Account getAccount(AccountManager accountManager)
	{
		Account[] accounts = accountManager.getAccountsByType("com.google");
		Account account = null;

		if(accounts.length > 0)
			account = accounts[0];
		
		return account;
	}
	
	/**
	 * Scales as an sp unit with the application's display metrics, so the user's font scale
	 * applies; the result is truncated to int.
	 */
	public static int convertDipToPx(int dip)
	{
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, dip, ExpManApp.self().getResources().getDisplayMetrics());
	}
	
	public static void showKeyboard(Context act, EditText t){
		InputMethodManager mgr = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);

		mgr.showSoftInput(t, 0);

	}

	/**
	 * Removes the four characters <, >, & and the double quote outright rather than escaping them.
	 */
	public static String secureXML(String val) {
		return val.replace("<", "").replace(">", "").replace("&", "").replace("\"", "");
	}

	/**
	 * The dialog cannot be dismissed with back; only Yes deletes, through the app database, and an
	 * SQLException there shows a short toast instead of propagating.
	 */
	public static void showDeleteDialog(final Context context, final DataObject deletedObject) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(R.string.deleteSure)
			.setCancelable(false)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					try{
						ExpManApp.self().getDb().deleteObject(deletedObject);
					}catch(SQLException e){
						Toast toast = Toast.makeText(context, R.string.unabletodelete, Toast.LENGTH_SHORT);
						toast.show();
					}
				}
			})
			.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});

		builder.setTitle(R.string.warning);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		AlertDialog alert = builder.create();
		alert.show();

		
	}

	/**
	 * ActionBarSherlock 4.4.0 has no public enableEmbeddedTabs, so the private setHasEmbeddedTabs
	 * of the bar in use is called: the platform's one behind ActionBarWrapper, or ABS's own.
	 */
	public static void enableEmbeddedTabs(Object actionBar, boolean enable) {
		try {
			try {
				Field wrapped = actionBar.getClass().getDeclaredField("mActionBar");
				wrapped.setAccessible(true);
				actionBar = wrapped.get(actionBar);
			} catch (NoSuchFieldException e) {}
			Method method = actionBar.getClass().getDeclaredMethod("setHasEmbeddedTabs", boolean.class);
			method.setAccessible(true);
			method.invoke(actionBar, enable);
		} catch (Exception e) {
			// Any reflection failure is only logged, so callers see no error.
			Log.e("ActionBar", "Embedded tabs not set", e);
		}
	}

	public static void updateWidget() {
		ExpManApp.self().sendBroadcast(new Intent("psv.app.expmanager.WIDGET_PREFERENCE_CHANGED"));
	}
	
	public static <T extends DataObject> void notifyReceivers(Class<T> clazz){
		notifyReceivers(clazz, false);
	}
	
	public static <T extends DataObject> void notifyReceiversWithReload(Class<T> clazz){
		notifyReceivers(clazz, true);
	}

	/**
	 * The action is the class's full name plus .UPDATED, and the flag travels as the boolean extra
	 * withReload.
	 */
	private static <T extends DataObject> void notifyReceivers(Class<T> clazz, boolean withReload) {
		Intent intent = new Intent(clazz.getName()+".UPDATED");
		intent.putExtra("withReload", withReload);
		ExpManApp.self().sendBroadcast(intent);
	}
	
	public static void notifyOperationListChangedReceivers(){
		Intent intent = new Intent("psv.app.expmanager.OPERATIONSLIST_CHANGED");
		ExpManApp.self().sendBroadcast(intent);
	}
	/**
	 * Must be set only on Spinner views, because v is cast without a check. A touch-down on an
	 * empty spinner is consumed, so the spinner does not open and a toast says the list is empty;
	 * all other events pass through.
	 */
	public static View.OnTouchListener emptyRejectListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if(((Spinner)v).getCount() == 0){
					Toast.makeText(v.getContext(), R.string.emptylist, Toast.LENGTH_SHORT).show();
					return true;
				}
			}
			return false;
		}
	};

	/**
	 * shown makes the content visible and hides the progress view, and false does the reverse.
	 * Fades run only when animate is set and context is non-null; otherwise any running animation
	 * on both views is cleared before visibility changes.
	 */
	public static void setListShown(boolean shown, boolean animate, View mProgressContainer, View contentContainer, Context context) {
		if (shown) {
            if (animate && context != null) {
            	mProgressContainer.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_out));
            	contentContainer.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));
            }else{
            	mProgressContainer.clearAnimation();
            	contentContainer.clearAnimation();
            }
            mProgressContainer.setVisibility(View.GONE);
            contentContainer.setVisibility(View.VISIBLE);
		}else{
            if (animate && context != null){
            	mProgressContainer.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));
            	contentContainer.startAnimation(AnimationUtils.loadAnimation(context,  android.R.anim.fade_out));
            }else{
            	mProgressContainer.clearAnimation();
            	contentContainer.clearAnimation();
            }
            mProgressContainer.setVisibility(View.VISIBLE);
            contentContainer.setVisibility(View.GONE);
        }
    }	
	/**
	 * Maps the stored currentTheme preference to a style: 1 and 2 pick the alternate themes, and
	 * any other value, including an unset preference, gives the default.
	 */
	public static int getCurrentTheme(Context ctx){
		int themeResID;
		switch(ctx.getSharedPreferences("ExpenseManagerProt", Context.MODE_PRIVATE).getInt("currentTheme", 0)){
			case 1:
				themeResID = R.style.Theme_ExpManStyle_Old;
				break;
			case 2:
				themeResID = R.style.Theme_ExpManStyle_Blue;
				break;
			default: 
				themeResID = R.style.Theme_ExpManStyle;				
		}
		return themeResID;
	}
	
	/**
	 * Takes the same ids as the stored currentTheme preference and returns the matching name
	 * string.
	 */
	public static int getThemeName(int themeId){
		int themeNameResID;
		switch(themeId){
			case 1:
				themeNameResID = R.string.gradient_theme;
				break;
			case 2:
				themeNameResID = R.string.blue_theme;
				break;
			default: 
				themeNameResID = R.string.holo_theme;				
		}
		return themeNameResID;
	}

	
	/**
	 * Absolute value with null mapped to 0.0, e.g. -12.5 gives 12.5; -0.0 compares equal to 0.0
	 * and so also yields 0.0.
	 */
	public static Double toSign(Double d)
	{
		if(d == null)
			return 0.0;
		return d != 0.0 ? (d > 0 ? d : d*-1) : 0.0;
	}
	
	@SuppressLint("WorldReadableFiles")
	public static boolean al(Context context) {
		return true;
	}
	

}
