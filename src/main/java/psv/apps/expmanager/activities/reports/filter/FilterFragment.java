/*
 * Edits a Filter object through a form of buttons, date fields and pick-lists, for budget, report
 * or operation filters. onCreate reads the filter type and any existing Filter from the fragment
 * arguments. onCreateView wires each button to a dialog that writes picks straight into the
 * filter's named string lists; each dialog's Close button then rewrites that button's summary
 * label. ResetControls pushes the whole filter back into the views, both after onCreateView binds
 * them and after the Clean menu item reloads the filter. buildFilter copies the sum and comment
 * text in and returns the same Filter instance to the caller.
 */
package psv.apps.expmanager.activities.reports.filter;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import psv.apps.expmanager.ExpManApp;
import psv.apps.expmanager.R;
import psv.apps.expmanager.core.bisnessobjects.Account;
import psv.apps.expmanager.core.bisnessobjects.Category;
import psv.apps.expmanager.core.bisnessobjects.CategoryGroup;
import psv.apps.expmanager.core.classmodel.DataObjectList;
import psv.apps.expmanager.core.utils.Utils;
import psv.apps.expmanager.database.DataBase;

public class FilterFragment extends SherlockFragment
{
	/**
	 * Working filter. Every dialog changes its named lists directly, keyed by strings such as
	 * "Periods", "Account", "Currensies" and "Dates".
	 */
	private Filter filter; 
    /**
     * Compared below with Filter.BUDGET_FILTER, REPORT_FILTER and OPERATION_FILTER. It decides
     * which controls show and which accounts and operation types are listed.
     */
    private int filterDialogType;
    private DataBase db;
    
    /**
     * Period names, read when the fragment is constructed. SetPeriodFilterText treats entry 0 as
     * the no-restriction choice, and the period dialog stores the chosen entry's text.
     */
    private CharSequence[] periodsArr = ExpManApp.self().getResources().getStringArray(R.array.piriodlist); 
    
    private CheckBox selDates;
    private EditText startDate; 
    private EditText finishDate;
    
    private EditText sumEditText;
    private EditText commentEditText;
    
    /**
     * Single-choice currency picker, shown only in budget mode in place of the multi-choice
     * currency button.
     */
    private Spinner currensySpinner;
    
    private Button periodFilter;
    private Button accountFilter;
    private Button currensyFilter;
    private Button optypeFilter;
    private Button cgroupFilter;
    private Button categoryFilter;

    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	// Retained across configuration changes, so filter and filterDialogType survive while the
    	// views are rebuilt in onCreateView.
    	setRetainInstance(true);
    	setHasOptionsMenu(true);
    	
    	db = ExpManApp.self().getDb();
    	
    	// getArguments must be non-null here, since the filter type is always read from it. A
    	// serialized Filter under "filter" is optional.
    	filterDialogType = getArguments().getInt("psv.apps.expmanager.FILTER_TYPE");
    	filter = (Filter)getArguments().getSerializable("filter");
    	// A fresh filter gets currency "0", so Currensies has an element 0. Budget mode reads that
    	// element for the spinner position and the account list.
    	if(filter==null)
    	{
    		filter = new Filter();
    		filter.get("Currensies").add("0");
    	}
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
 
    	View mainLayout = null;
   	
    	// Without a container no views are built, and the view fields stay null, so ResetControls
    	// and buildFilter must not run.
    	if (container == null) 
    		return null;
    		
    	mainLayout = inflater.inflate(R.layout.filtersdialog, container, false);
    	
    	selDates = (CheckBox)mainLayout.findViewById(R.id.SelDateCheckBox);
    	startDate = (EditText)mainLayout.findViewById(R.id.StartDateTextBox);
    	finishDate = (EditText)mainLayout.findViewById(R.id.FinishDateTextBox);
    	sumEditText = (EditText)mainLayout.findViewById(R.id.filterSumEditText);
    	commentEditText = (EditText)mainLayout.findViewById(R.id.filterCommentEditText);
    	
    	currensySpinner = (Spinner)mainLayout.findViewById(R.id.FilterCurrencySpinner);
    	
    	periodFilter = (Button)mainLayout.findViewById(R.id.SelPeriodBut);
    	accountFilter = (Button)mainLayout.findViewById(R.id.SelAccountBut);
    	currensyFilter = (Button)mainLayout.findViewById(R.id.SelCurrensyBut);
    	optypeFilter = (Button)mainLayout.findViewById(R.id.SelOptypeBut);
    	cgroupFilter = (Button)mainLayout.findViewById(R.id.SelCgroupBut);
    	categoryFilter = (Button)mainLayout.findViewById(R.id.SelCategoryBut);    	
    	
    	View sumAndCommentContainer = mainLayout.findViewById(R.id.sumAndCommentContainer);
    	// Budget mode hides sum and comment and uses one currency chosen by spinner position. The
    	// position is stored as text at index 0 of Currensies.
    	if(filterDialogType==Filter.BUDGET_FILTER)
    	{
    		sumAndCommentContainer.setVisibility(View.GONE);    		
    		
    		currensyFilter.setVisibility(View.GONE);
    		currensySpinner.setVisibility(View.VISIBLE);
    		CurrencyAdapter adapter = new CurrencyAdapter(getActivity());
    		currensySpinner.setAdapter(adapter);
    		// Restores the saved currency without animation. Currensies[0] must parse as an int
    		// that is a valid adapter position.
    		currensySpinner.setSelection(Integer.valueOf(filter.get("Currensies").get(0)), false);
    		currensySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
    			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
    				// Changing currency clears the chosen accounts. In budget mode the account
    				// dialog lists only accounts whose currency id matches Currensies[0], so
    				// earlier picks may no longer be listed.
    				filter.get("Currensies").set(0, String.valueOf(position));
    				filter.get("Account").clear();
    				SetAccountFilterText();	
    			}

    			public void onNothingSelected(AdapterView<?> parent) {}
            });
   		}
    	else
    	{
    		currensyFilter.setVisibility(View.VISIBLE);
    		currensySpinner.setVisibility(View.GONE);
    	}
    	
    	// Report mode also hides sum and comment; only the remaining type keeps them visible.
    	if(filterDialogType==Filter.REPORT_FILTER)    		
    		sumAndCommentContainer.setVisibility(View.GONE);    		
    		
    	// Runs before the check box listener is attached, so setChecked inside ResetControls does
    	// not fire that listener during setup.
    	ResetControls();    	
    	
    	selDates.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				filter.setIsSelectByDates(isChecked);
				if(isChecked)
				{
					// The result is unused; the call comes before the two Dates entries are read
					// into the date fields.
					filter.getDatesFilterString();
					startDate.setText(Utils.toViewDateString(Utils.sqlStringToDate(filter.get("Dates").get(0))));
					finishDate.setText(Utils.toViewDateString(Utils.sqlStringToDate(filter.get("Dates").get(1))));
				}
				SetEnableControls(isChecked);				
			}
		});
    	
    	periodFilter.setOnClickListener(new View.OnClickListener() {
     	
     	public void onClick(View v) {
     		// Preselects the period already in the filter. If none matches, item 0 is highlighted;
     		// with several matches the last one wins.
     		int selection = 0;    			
     		int i=0;
     		for(CharSequence c : periodsArr)
			{
				if (filter.get("Periods").contains(c))
	    		{	    			
					selection = i;
	    		}
				
				i++;
			}
     		
     		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.periods);
            
            builder.setSingleChoiceItems(periodsArr, selection, 
             new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	// A pick replaces the whole list, so Periods holds exactly one entry after any
                	// choice.
                	filter.get("Periods").clear();
            		filter.get("Periods").add(periodsArr[which].toString());
                }
            });
            
            builder.setPositiveButton(FilterFragment.this.getResources().getString(R.string.close),
		        	 new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int which) {
		                	// Only the label is refreshed here, because the item listener has
		                	// already changed the filter.
		                	SetPeriodFilterText();
		                }
		            });
			
			builder.create().show();
     }});
    	
    	accountFilter.setOnClickListener(new View.OnClickListener() {
              	
    	public void onClick(View v) {
    		
    		DataObjectList<Account> accounList = null;
    		
    		// Budget mode offers only accounts whose currency id equals the stored spinner
    		// position. For example, Currensies[0] of "2" lists only accounts with
    		// getCurrensy_Id() equal to 2.
    		if(filterDialogType==Filter.BUDGET_FILTER)
    		{
    			accounList = new DataObjectList<Account>();
    			int filterCurrency = Integer.valueOf(filter.get("Currensies").get(0));
    			for(Account a : db.getObjectList(Account.class, false))
    			{
    				if(a.getCurrensy_Id()==filterCurrency)
    					accounList.add(a);	
				}
    		}
    		else
    			accounList = db.getObjectList(Account.class, false);
    		
    		// Builds parallel name and checked arrays. Accounts are matched to the filter by name,
    		// so the selection is kept as names, not ids.
    		final CharSequence [] accountArr = new CharSequence [accounList.size()];
    		final boolean [] selections = new boolean [accountArr.length];
			int i=0;
			
			for(Account a : accounList)
			{
				accountArr[i] = a.getName();
				if (filter.get("Account").contains(accountArr[i]))
	    		{
					selections[i] = true;
	    		}
				else
				{
					selections[i] = false;
				}
				
				i++;
			}
    		
    		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.accounts);
            
            builder.setMultiChoiceItems(accountArr, selections,
            		new DialogInterface.OnMultiChoiceClickListener() {
                		public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                			// Each tick or untick is applied to the filter at once; remove drops
                			// the first equal name.
                			if(isChecked)
                				filter.get("Account").add(accountArr[which].toString());
                			else
                				filter.get("Account").remove(accountArr[which].toString());
                		}
            });
            
            builder.setPositiveButton(FilterFragment.this.getResources().getString(R.string.close),
	        	 new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                	SetAccountFilterText();
	                }
	            });
            
            builder.create().show();
    }});
    	
    	currensyFilter.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    		
    			// Currencies are stored as their index in currensyunitlist, written as text. For
    			// example, ticking the third entry adds "2".
    			final CharSequence [] currensyArr = getResources().getStringArray(R.array.currensyunitlist); 
    			final boolean [] selections = new boolean [currensyArr.length];
    			for(int i=0;i<selections.length;i++)
    	    	{
    				if(filter.get("Currensies").contains(i + ""))
    	    		{    					
    	    			selections[i] = true;
    	    		}
    	    		else
    	    		{
    	    			selections[i] = false;
    	    		}    	    		
    	    	}
    		
    			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    			builder.setTitle(R.string.currensy);
    		
    			builder.setMultiChoiceItems(currensyArr, selections,
    				new DialogInterface.OnMultiChoiceClickListener() 
    				{
    					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
	    					if(isChecked)
	    						filter.get("Currensies").add(String.valueOf(which));
	    					else
	    						filter.get("Currensies").remove(String.valueOf(which));
    					}
    				});
    		
    			builder.setPositiveButton(FilterFragment.this.getResources().getString(R.string.close),
	        	 new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                	SetCurrensyFilterText();
	                }
	            });
    		
    			builder.create().show();
    	}});
    	
    	optypeFilter.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		
        		CharSequence [] typeArr = null;
        		
        		// Operation filters list typelist_op and other types list typelist. Either way the
        		// stored value is the item index as text.
        		if(filterDialogType==Filter.OPERATION_FILTER)
        			typeArr = getResources().getStringArray(R.array.typelist_op);
        		else
        			typeArr = getResources().getStringArray(R.array.typelist);
        			        
        		final boolean [] selections = new boolean [typeArr.length];
        		for(int i=0;i<selections.length;i++)
    	    	{
    				if(filter.get("OpType").contains(i + ""))
    	    		{    					
    	    			selections[i] = true;
    	    		}
    	    		else
    	    		{
    	    			selections[i] = false;
    	    		}    	    		
    	    	}
        		
        		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        		builder.setTitle(R.string.operationtype);
        		
        		builder.setMultiChoiceItems(typeArr, selections,
        				new DialogInterface.OnMultiChoiceClickListener() {
        					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        						if(isChecked)
        							filter.get("OpType").add(String.valueOf(which));
        						else
        							filter.get("OpType").remove(String.valueOf(which));
        					}
        				});
        		
        		builder.setPositiveButton(FilterFragment.this.getResources().getString(R.string.close),
		        	 new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int which) {
		                	SetOpTypeFilterText();
		                }
		            });
        		
        		builder.create().show();
        	}});   	
    	
    	cgroupFilter.setOnClickListener(new View.OnClickListener() {
          	
        	public void onClick(View v) {
        		
        		// Category groups, like accounts and categories, are stored and matched by display
        		// name.
        		DataObjectList<CategoryGroup> cGroupList = db.getObjectList(CategoryGroup.class);        		
        		
				final CharSequence [] cgroupArr = new CharSequence [cGroupList.size()];
				final boolean [] selections = new boolean [cgroupArr.length];
    			int i=0;
    			for(CategoryGroup g : cGroupList)
    			{
    				cgroupArr[i] = g.getName();
    				if (filter.get("CGroups").contains(cgroupArr[i]))
    	    		{
    					selections[i] = true;
    	    		}
    				else
    				{
    					selections[i] = false;
    				}
    				i++;
    			}
        		
        		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.categorygroups);
                
                builder.setMultiChoiceItems(cgroupArr, selections,
                		new DialogInterface.OnMultiChoiceClickListener() {
                    		public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    			if(isChecked)
                    				filter.get("CGroups").add(cgroupArr[which].toString());
                    			else
                    				filter.get("CGroups").remove(cgroupArr[which].toString());
                    		}
                });
                
                builder.setPositiveButton(FilterFragment.this.getResources().getString(R.string.close),
       	        	 new DialogInterface.OnClickListener() {
       	                public void onClick(DialogInterface dialog, int which) {
       	                	SetCGroupFilterText();
       	                }
       	            });
                
                builder.create().show();
        }});
    	
    	categoryFilter.setOnClickListener(new View.OnClickListener() {
        	
        	public void onClick(View v) {
        		
        		DataObjectList<Category> categoryList =  db.getObjectList(Category.class);
        		
        		final CharSequence [] categoryArr = new CharSequence [categoryList.size()];
        		final boolean [] selections = new boolean [categoryArr.length];
    			int i=0;
    			for(Category c : categoryList)
    			{
    				categoryArr[i] = c.getName();
    				if (filter.get("Categories").contains(categoryArr[i]))
    	    		{
    					selections[i] = true;
    	    		}
    				else
    				{
    					selections[i] = false;
    				}
    				i++;
    			}
        		
        		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.categories);
                
                builder.setMultiChoiceItems(categoryArr, selections,
                		new DialogInterface.OnMultiChoiceClickListener() {
                    		public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    			if(isChecked)
                    				filter.get("Categories").add(categoryArr[which].toString());
                    			else
                    				filter.get("Categories").remove(categoryArr[which].toString());
                    		}
                });
                
                builder.setPositiveButton(FilterFragment.this.getResources().getString(R.string.close),
   	        	 new DialogInterface.OnClickListener() {
   	                public void onClick(DialogInterface dialog, int which) {
   	                	SetCategoryFilterText();
   	                }
   	            });
            
                builder.create().show();
        }});
    	
    	startDate.setOnClickListener(dateOnClickListener);
        finishDate.setOnClickListener(dateOnClickListener);
        
        return mainLayout;
    }
    
    /**
     * The period button and the date fields are exclusive. Selecting by dates disables the period
     * picker and enables direct date entry, and clearing it does the reverse.
     */
    private void SetEnableControls(boolean selectByDates)
    {
    	periodFilter.setEnabled(!selectByDates);
    	startDate.setEnabled(selectByDates);
        finishDate.setEnabled(selectByDates);
    }
    
    /**
     * Entry 0 of the period list stands for all periods and is labelled with the all string. Any
     * other state recomputes Dates via getDatesFilterString and copies both dates into the fields;
     * an empty Periods list also takes that branch.
     */
    private void SetPeriodFilterText()
    {
    	if (!filter.get("Periods").contains(periodsArr[0].toString()))
 		{
    		filter.getDatesFilterString();
 			periodFilter.setText(Html.fromHtml("<font color=#33b5e5>" + getString(R.string.periods) + ":</font> " + filter.get("Periods").toString()));
 			startDate.setText(Utils.toViewDateString(Utils.sqlStringToDate(filter.get("Dates").get(0))));
    		finishDate.setText(Utils.toViewDateString(Utils.sqlStringToDate(filter.get("Dates").get(1))));
 		}
 		else
 		{
 			periodFilter.setText(Html.fromHtml("<font color=#33b5e5>" + getString(R.string.periods) + ":</font> " + getString(R.string.all)));
 		}
    }
    
    /**
     * An empty list means no restriction and gets the all string. Otherwise the list's toString,
     * such as [Food, Rent], follows the coloured caption; the same pattern holds for the groups,
     * accounts, currencies and types labels below.
     */
    private void SetCategoryFilterText()
    {
    	if(!filter.get("Categories").isEmpty())
		{
			categoryFilter.setText(Html.fromHtml("<font color=#33b5e5>" + getString(R.string.categories) + ":</font> " + filter.get("Categories").toString()));
		}
		else
		{
			categoryFilter.setText(Html.fromHtml("<font color=#33b5e5>" + getString(R.string.categories) + ":</font> " + getString(R.string.all)));
		}
    }
    
    private void SetCGroupFilterText()
    {
    	if(!filter.get("CGroups").isEmpty())
		{
			cgroupFilter.setText(Html.fromHtml("<font color=#33b5e5>" + getString(R.string.categorygroups) + ":</font> " + filter.get("CGroups").toString()));
		}
		else
		{
			cgroupFilter.setText(Html.fromHtml("<font color=#33b5e5>" + getString(R.string.categorygroups) + ":</font> " + getString(R.string.all)));
		}
    }
    
    private void SetAccountFilterText()
    {
    	if(!filter.get("Account").isEmpty())
		{
			accountFilter.setText(Html.fromHtml("<font color=#33b5e5>" + getString(R.string.accounts) + ":</font> " + filter.get("Account").toString()));
		}
		else
		{
			accountFilter.setText(Html.fromHtml("<font color=#33b5e5>" + getString(R.string.accounts) + ":</font> " + getString(R.string.all)));
		}
    }
    
    private void SetCurrensyFilterText()
    {
    	if(!filter.get("Currensies").isEmpty())
		{
    		// Works on a copy, so the stored indices stay untouched while each is swapped for its
    		// label. For example, ["0","2"] is shown as entries 0 and 2 of currensyunitlistview.
    		// Each value must parse as an int within that array.
    		List<String> currViewFilter = new ArrayList<String>(filter.get("Currensies"));
    		for(int i=0;i<currViewFilter.size();i++)
    		{
    			currViewFilter.set(i, getResources().getStringArray(R.array.currensyunitlistview)[Integer.valueOf(currViewFilter.get(i).trim())].toString());
			}
    		
			currensyFilter.setText(Html.fromHtml("<font color=#33b5e5>" + getString(R.string.currensy) + ":</font> " + currViewFilter.toString()));
		}
		else
		{
			currensyFilter.setText(Html.fromHtml("<font color=#33b5e5>" + getString(R.string.currensy) + ":</font> " + getString(R.string.all)));
		}
    }
    
    private void SetOpTypeFilterText()
    {
    	if(!filter.get("OpType").isEmpty())
		{
    		// Labels always come from typelist_op, whichever array the dialog listed. Each stored
    		// index is trimmed and parsed as in the currency label.
    		List<String> optypeViewFilter = new ArrayList<String>(filter.get("OpType"));
    		for(int i=0;i<optypeViewFilter.size();i++)
    		{
    			optypeViewFilter.set(i, getResources().getStringArray(R.array.typelist_op)[Integer.valueOf(optypeViewFilter.get(i).trim())].toString());
			}    		
    			
			optypeFilter.setText(Html.fromHtml("<font color=#33b5e5>" + getString(R.string.operationtype) + ":</font> " + optypeViewFilter.toString()));
		}
		else
		{
			optypeFilter.setText(Html.fromHtml("<font color=#33b5e5>" + getString(R.string.operationtype) + ":</font> " + getString(R.string.all)));
		}
    }
    
    /**
     * Pushes every part of the filter into the views. It needs the views bound by onCreateView and
     * both Dates entries present.
     */
    private void ResetControls()
    {
    	sumEditText.setText(filter.getSum());
		commentEditText.setText(filter.getComment());
		
		SetPeriodFilterText();
		SetAccountFilterText();
		SetCurrensyFilterText();
		SetOpTypeFilterText();
		SetCGroupFilterText();
		SetCategoryFilterText();     	

		// Runs after SetPeriodFilterText, so the fields end up showing Dates whichever branch that
		// method took.
		startDate.setText(Utils.toViewDateString(Utils.sqlStringToDate(filter.get("Dates").get(0))));
    	finishDate.setText(Utils.toViewDateString(Utils.sqlStringToDate(filter.get("Dates").get(1))));
    	selDates.setChecked(filter.isIsSelectByDates());
    	
    	SetEnableControls(filter.isIsSelectByDates());
    }
   
    
    /**
     * Shared by both date fields. The clicked view's id decides whether index 0 (start) or index 1
     * (finish) of Dates is read and written.
     */
    View.OnClickListener dateOnClickListener = new View.OnClickListener() {
    	
		public void onClick(final View v) { 			
			
			DatePickerDialog.OnDateSetListener callBack = new DatePickerDialog.OnDateSetListener() {
				
				// The field gets the view date format while Dates gets the SQL format. Year, month
				// and day pass through exactly as the picker reports them.
				public void onDateSet(DatePicker datepicker, int year, int month, int day) {
					if(v.getId()==startDate.getId())
					{
						startDate.setText(Utils.toViewDateString(year, month, day));
						filter.get("Dates").set(0, Utils.toSQLDateString(year, month, day));
					}
					else
					{
						finishDate.setText(Utils.toViewDateString(year, month, day));
						filter.get("Dates").set(1, Utils.toSQLDateString(year, month, day));
					}
				}
			};
			
			String selDate;
			
			// The picker opens on the date currently shown in the clicked field, parsed from the
			// view format.
			Calendar cal = Utils.getCurrCalendar();
			
			if(v.getId()==startDate.getId())
				selDate = startDate.getText().toString();
			else
				selDate = finishDate.getText().toString();
			
				cal.setTime(Utils.viewStringToDate(selDate));
				
			DatePickerDialog dpd = new DatePickerDialog(v.getContext(), callBack, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)); 
			
        	dpd.show(); 
		}
    };
    
    
    /**
     * Call only after onCreateView has bound the fields. It reads the sum and comment text into
     * the filter and returns the retained instance itself, not a copy.
     */
    public Filter buildFilter()
    {
    	try
		{
    		// Any text that fails to parse, including an empty field, leaves the sum as an empty
    		// string. A valid number is stored in the form Utils.formatDoubleEdit gives it.
    		double sum = Double.parseDouble(sumEditText.getText().toString());
			filter.setSum(Utils.formatDoubleEdit(sum));
		}
		catch (Exception e) 
		{
			filter.setSum("");
		}
		
		filter.setComment(commentEditText.getText().toString());
    	
    	return filter;
    }
    
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
	{
		// The string resource id doubles as the menu item id, which onOptionsItemSelected switches
		// on.
		menu.add(0, R.string.clean, 1, R.string.clean).setIcon(R.drawable.ic_action_refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		super.onCreateOptionsMenu(menu, inflater);
    }
	
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) 
	{
		
		switch (item.getItemId()) 
	   	{
		case R.string.clean:
		
				// Clean resets the filter. Budget mode saves the current currency and adds it back
				// after reload, so the spinner and the account list can still read Currensies[0].
				if(filterDialogType == Filter.BUDGET_FILTER)
				{
					String currFilt = filter.get("Currensies").get(0);
					filter.reload();
					filter.get("Currensies").add(currFilt);
				}
				else
				{
					filter.reload();
				}
					        			        
			    // Redraws every control from the reset filter, including the check box and the
			    // enabled state of the date fields.
			    ResetControls();
			    	
			    break;
			
		}
		// Every item, Clean included, is also passed on to the superclass, and its result is
		// returned.
		return super.onOptionsItemSelected(item);
	}
}
