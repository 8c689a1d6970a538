/*
 * Home screen fragment that loads a HomeReport in the background through a support loader. It
 * shows today's, this week's and this month's expense, income and total figures, with one pie
 * chart per currency key. getInstance keeps a single shared fragment that is retained across
 * configuration changes until destroy clears it. onActivityCreated swaps the report for the
 * progress view and starts loader 0, and onLoadFinished fills the fields and charts before
 * revealing the report again. The three period buttons reset the operation list tab's filter,
 * refresh that tab's adapter and switch to it.
 */
package psv.apps.expmanager.activities.home;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.List;

import psv.apps.expmanager.R;
import psv.apps.expmanager.activities.main.MainActivity;
import psv.apps.expmanager.activities.operations.AddEditOperationActivity;
import psv.apps.expmanager.activities.operations.OperationListAdapter;
import psv.apps.expmanager.activities.reports.filter.Filter;
import psv.apps.expmanager.core.bisnessobjects.Currensy;
import psv.apps.expmanager.core.bisnessobjects.HomeReport;
import psv.apps.expmanager.core.charts.ExpenseIncomeChart;
import psv.apps.expmanager.core.charts.PieDetailsItem;
import psv.apps.expmanager.core.charts.View_PieChart;
import psv.apps.expmanager.core.tasks.loaders.HomeReportLoader;
import psv.apps.expmanager.core.utils.Utils;

public class HomeTab extends SherlockFragment implements LoaderManager.LoaderCallbacks<HomeReport> {
  
  /**
   * Shared fragment returned by getInstance; it stays set until destroy nulls it.
   */
  private static HomeTab instance;
  
  private View mProgressContainer;
  private View fillViewContainer;
  private View homeReportContainer;
  private View todayDataContainer;
  private View weekDataContainer;
  private View monthDataContainer;
  private TextView todayExpenseField;
  private TextView todayIncomeField;
  private TextView todayTotalField;
  private TextView weekExpenseField;
  private TextView weekIncomeField;
  private TextView weekTotalField;
  private TextView monthExpenseField;
  private TextView monthIncomeField;
  private TextView monthTotalField;
  private LinearLayout todayChartContainer;
  private LinearLayout thisWeekChartContainer;
  private LinearLayout thisMonthChartContainer;
  
  private HomeReportLoader loader;
  
  /**
   * Starts true so that the first setMainViewShown(false, true) in onActivityCreated is a real
   * change and shows the progress view; setMainViewShown ignores calls that don't change the
   * state.
   */
  private boolean mainViewShown = true;
  
  public static HomeTab getInstance() {
    if (instance == null) {
      instance = new HomeTab();
    }
    return instance;
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setRetainInstance(true);
    setHasOptionsMenu(true);
  }
  
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    setMainViewShown(false, true);
    // loader is non-null only if onCreateLoader already ran, as on a retained instance. initLoader
    // with an existing id 0 reuses that loader instead of calling onCreateLoader again, so its
    // observer is refreshed here first.
    if (loader != null) {
      loader.updateDataChangedObserver();
    }
    getActivity().getSupportLoaderManager().initLoader(0, null, this);
    
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View mainLayout = null;
    
    // Without a container the fragment has no place in the layout, so no view is inflated and none
    // of the view fields are assigned.
    if (container == null) {
      return null;
    }
    
    mainLayout = inflater.inflate(R.layout.home, container, false);
    
    mProgressContainer = mainLayout.findViewById(R.id.progress);
    homeReportContainer = mainLayout.findViewById(R.id.homeReportContainer);
    
    fillViewContainer = mainLayout.findViewById(R.id.fillViewContainer);
    todayDataContainer = mainLayout.findViewById(R.id.todayDataContainer);
    weekDataContainer = mainLayout.findViewById(R.id.weekDataContainer);
    monthDataContainer = mainLayout.findViewById(R.id.monthDataContainer);
    todayExpenseField = (TextView) mainLayout.findViewById(R.id.TodayExpenseField);
    todayIncomeField = (TextView) mainLayout.findViewById(R.id.TodayIncomeField);
    todayTotalField = (TextView) mainLayout.findViewById(R.id.TodayTotalField);
    
    weekExpenseField = (TextView) mainLayout.findViewById(R.id.WeekExpenseField);
    weekIncomeField = (TextView) mainLayout.findViewById(R.id.WeekIncomeField);
    weekTotalField = (TextView) mainLayout.findViewById(R.id.WeekTotalField);
    
    monthExpenseField = (TextView) mainLayout.findViewById(R.id.MonthExpenseField);
    monthIncomeField = (TextView) mainLayout.findViewById(R.id.MonthIncomeField);
    monthTotalField = (TextView) mainLayout.findViewById(R.id.MonthTotalField);
    
    todayChartContainer = (LinearLayout) mainLayout.findViewById(R.id.today_pie_container);
    thisWeekChartContainer = (LinearLayout) mainLayout.findViewById(R.id.thisweek_pie_container);
    thisMonthChartContainer = (LinearLayout) mainLayout.findViewById(R.id.thismonth_pie_container);
    
    ImageButton todayButton = (ImageButton) mainLayout.findViewById(R.id.TodayButton);
    ImageButton weekButton = (ImageButton) mainLayout.findViewById(R.id.WeekButton);
    ImageButton monthButton = (ImageButton) mainLayout.findViewById(R.id.MonthButton);
    
    todayButton.setOnClickListener(new View.OnClickListener() {
      
      @Override
      public void onClick(View v) {
        // The cast ties this fragment to MainActivity as host; any other activity throws
        // ClassCastException on click.
        MainActivity mainActivity = (MainActivity)HomeTab.this.getActivity();
        Filter filter = mainActivity.getOperationListTab().getFilter();
        // The filter is reloaded before new values are set. Today uses date-based selection, while
        // the week and month buttons instead set the first Periods entry. All three add OpType
        // values "0" and "1".
        filter.reload();
        filter.setIsSelectByDates(true);
        filter.get("OpType").add("0");
        filter.get("OpType").add("1");
        OperationListAdapter opAdapter = mainActivity.getOperationListTab().getAdapter();
        // The operation list tab may not have built its adapter yet, so it is refreshed only when
        // present.
        if (opAdapter != null) {
          opAdapter.notifyDataSetChanged();
        }
        mainActivity.openOperationTab();
      }
    });
    
    weekButton.setOnClickListener(new View.OnClickListener() {
      
      @Override
      public void onClick(View v) {
        MainActivity mainActivity = (MainActivity)HomeTab.this.getActivity();
        Filter filter = mainActivity.getOperationListTab().getFilter();
        filter.reload();
        // Takes element 1 of the piriodlist string array as the period; the month button uses
        // element 3, so both rely on that array's order.
        filter.get("Periods").set(0, HomeTab.this.getResources().getStringArray(R.array.piriodlist)[1]);
        filter.get("OpType").add("0");
        filter.get("OpType").add("1");
        filter.getDatesFilterString();
        OperationListAdapter opAdapter = mainActivity.getOperationListTab().getAdapter();
        if (opAdapter != null) {
          opAdapter.notifyDataSetChanged();
        }
        mainActivity.openOperationTab();
      }
    });

    monthButton.setOnClickListener(new View.OnClickListener() {
      
      @Override
      public void onClick(View v) {
        MainActivity mainActivity = (MainActivity)HomeTab.this.getActivity();
        Filter filter = mainActivity.getOperationListTab().getFilter();
        
        filter.reload();
        filter.get("Periods").set(0, HomeTab.this.getResources().getStringArray(R.array.piriodlist)[3]);
        filter.get("OpType").add("0");
        filter.get("OpType").add("1");
        filter.getDatesFilterString();
        OperationListAdapter opAdapter = mainActivity.getOperationListTab().getAdapter();
        if (opAdapter != null) {
          opAdapter.notifyDataSetChanged();
        }
        mainActivity.openOperationTab();
      }
    });
    
    return mainLayout;
  }
  
  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    // The string resource id doubles as the menu item id, which onOptionsItemSelected matches
    // against.
    MenuItem addItem = menu.add(0, R.string.addoperation, 0, R.string.addoperation);
    // getResources needs an attached activity, hence the isAdded check. The icon is set only in
    // landscape; in portrait the item shows its title.
    if (isAdded()) {
      if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        addItem.setIcon(R.drawable.ic_action_add);
    }
    addItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    super.onCreateOptionsMenu(menu, inflater);
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    Intent intent;
    switch (item.getItemId()) {
      case (R.string.addoperation):
        intent = new Intent(getActivity(), AddEditOperationActivity.class);
        intent.putExtra("psv.apps.expmanager.AF", MainActivity.af);
        startActivity(intent);
        break;
    }
    // Super is called even after the add action is handled, so its result is what gets returned.
    return super.onOptionsItemSelected(item);
  }
  
  /**
   * All three chart containers are emptied first so a repeated report doesn't stack new charts on
   * old ones. Each period's SparseArray maps a currency key, rendered by Currensy.getView, to that
   * currency's pie items. An empty period hides its section, and fillViewContainer is hidden only
   * when all three periods are empty.
   */
  public void fillReport(HomeReport rep) {
    todayChartContainer.removeAllViews();
    thisWeekChartContainer.removeAllViews();
    thisMonthChartContainer.removeAllViews();
    
    todayExpenseField.setText(rep.getTodayExpenseString());
    todayIncomeField.setText(rep.getTodayIncomeString());
    todayTotalField.setText(rep.getTodayTotalString());
    
    weekExpenseField.setText(rep.getWeekExpenseString());
    weekIncomeField.setText(rep.getWeekIncomeString());
    weekTotalField.setText(rep.getWeekTotalString());
    
    monthExpenseField.setText(rep.getMonthExpenseString());
    monthIncomeField.setText(rep.getMonthIncomeString());
    monthTotalField.setText(rep.getMonthTotalString());
    
    List<PieDetailsItem> chartItems;
    int size;
    
    SparseArray<List<PieDetailsItem>> todayChartData = rep.getTodayChartData();
    size = todayChartData.size();
    if (size == 0) {
      todayDataContainer.setVisibility(View.GONE);
    } else {
      todayDataContainer.setVisibility(View.VISIBLE);
    }
    for (int i = 0; i < size; i++) {
      chartItems = todayChartData.valueAt(i);
      // The number of currencies is passed so fillChartSector can decide whether each chart needs
      // a currency label.
      fillChartSector(size, todayChartContainer, chartItems, Currensy.getView(todayChartData.keyAt(i)));
    }
    
    SparseArray<List<PieDetailsItem>> thisWeekChartData = rep.getWeekChartData();
    size = thisWeekChartData.size();
    if (size == 0) {
      weekDataContainer.setVisibility(View.GONE);
    } else {
      weekDataContainer.setVisibility(View.VISIBLE);
    }
    for (int i = 0; i<size; i++) {
      chartItems = thisWeekChartData.valueAt(i);
      fillChartSector(size, thisWeekChartContainer, chartItems, Currensy.getView(thisWeekChartData.keyAt(i)));
    }

    SparseArray<List<PieDetailsItem>> monthChartData = rep.getMonthChartData();
    size = monthChartData.size();
    if (size == 0) {
      monthDataContainer.setVisibility(View.GONE);
    } else {
      monthDataContainer.setVisibility(View.VISIBLE);
    }
    for (int i = 0; i<size; i++) {
      chartItems = monthChartData.valueAt(i);
      fillChartSector(size, thisMonthChartContainer, chartItems, Currensy.getView(monthChartData.keyAt(i)));
    }
    
    if (   todayChartData.size() == 0 
        && thisWeekChartData.size() == 0
        && monthChartData.size() == 0) {
      fillViewContainer.setVisibility(View.GONE);
    } else {
      fillViewContainer.setVisibility(View.VISIBLE);
    }
  }

  private void fillChartSector(
          int size,
          LinearLayout chartSectorContainer, 
          List<PieDetailsItem> data, 
          String currency) {
    // Labels a chart only when the period has more than one currency. Example: week data for two
    // currencies produces two charts, each with its currency text centred over the pie. With a
    // single currency the bare chart image is added.
    if(size> 1) {
      RelativeLayout chartContainer = new RelativeLayout(getActivity());
      chartContainer.addView(getChartImage(data));
      TextView currIndicator = new TextView(getActivity());
      currIndicator.setTextColor(Color.WHITE);
      currIndicator.setGravity(Gravity.CENTER_HORIZONTAL);
      currIndicator.setText(currency);
      // Both rules centre the label horizontally and vertically over the chart image inside the
      // RelativeLayout.
      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      params.addRule(RelativeLayout.CENTER_HORIZONTAL);
      params.addRule(RelativeLayout.CENTER_VERTICAL);
      chartContainer.addView(currIndicator, params);
      chartSectorContainer.addView(chartContainer);
    } else {
      chartSectorContainer.addView(getChartImage(data));
    }
  }

  private ImageView getChartImage(List<PieDetailsItem> data) {
    // Draws the pie into a bitmap and wraps that bitmap in an ImageView for the layout.
    ExpenseIncomeChart chart = new ExpenseIncomeChart(getActivity(), data);
    ImageView imageView = View_PieChart.convertBitmapToImageView( getActivity(), 
                                                                  chart.getChartBitmap());
    return imageView;
  }
  
  private void setMainViewShown(boolean shown, boolean animate) {
    if (mainViewShown != shown ) {
      mainViewShown = shown;
      Utils.setListShown( shown, animate, 
                          mProgressContainer, 
                          homeReportContainer, 
                          getActivity());
    }
  }

  @Override
  public Loader<HomeReport> onCreateLoader(int id, Bundle bundle) {
    // Kept in a field so a later onActivityCreated on the retained fragment can reach the same
    // loader.
    loader = new HomeReportLoader(getActivity());
    return loader;
  }
  
  @Override
  public void onLoadFinished(Loader<HomeReport> loader, HomeReport report) {
    // fillReport builds views with getActivity(), so the report is only filled while the fragment
    // is attached.
    if (getActivity()!= null) {
      fillReport(report);
    }
    // The switch from progress to report is animated only while the fragment is resumed; otherwise
    // it happens at once.
    if (isResumed()) {
      setMainViewShown(true, true);
    } else {
      setMainViewShown(true, false);
    }
  }

  @Override
  public void onLoaderReset(Loader<HomeReport> loader) {}

  /**
   * Drops the shared instance, so the next getInstance call creates a new fragment.
   */
  public static void destroy() {
    instance = null;
  }
}
