/*
 * Builds a grouped expense report from data loaded in the background by a ReportLoader and shows
 * it either as a list or as a pie chart that can be drilled into level by level. The grouping
 * dimensions (grList), visible columns (fieldList) and filter are shared, mutable objects: they
 * are handed to the loader when it is created, edited through dialog activities, and each edit
 * forces a reload. When a load finishes, buildReportView flattens the reports into one depth-first
 * row list, trims the drill-down stack parentIdStack, and redraws the chart. Report settings are
 * written to strings by saveReport and read back by setupReportSave. getInstance keeps one static
 * instance until destroy clears it.
 */
package psv.apps.expmanager.activities.reports;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import psv.apps.expmanager.ExpManApp;
import psv.apps.expmanager.R;
import psv.apps.expmanager.activities.main.MainActivity;
import psv.apps.expmanager.activities.reports.dimentions.EditDimentionsDialogActivity;
import psv.apps.expmanager.activities.reports.fields.EditFieldsDialogActivity;
import psv.apps.expmanager.activities.reports.filter.Filter;
import psv.apps.expmanager.activities.reports.filter.FilterDialogActivity;
import psv.apps.expmanager.activities.reports.saves.ReportSaveComboAdapter;
import psv.apps.expmanager.activities.reports.saves.ReportSaveList;
import psv.apps.expmanager.core.bisnessobjects.Currensy;
import psv.apps.expmanager.core.bisnessobjects.Report;
import psv.apps.expmanager.core.bisnessobjects.ReportGroup;
import psv.apps.expmanager.core.bisnessobjects.ReportRow;
import psv.apps.expmanager.core.bisnessobjects.ReportSave;
import psv.apps.expmanager.core.tasks.loaders.ReportLoader;
import psv.apps.expmanager.core.utils.Utils;
import psv.apps.expmanager.core.utils.Utils.Dimention;
import psv.apps.expmanager.database.DataBase;
import psv.apps.expmanager.database.tables.ReportSaveTable;
import psv.lib.piechart.PieCharLayout;
import psv.lib.piechart.PieData;
import psv.lib.piechart.PieSector;

public class ReportsTab extends SherlockFragment implements LoaderManager.LoaderCallbacks<List<Report>>

{

	/**
	 * Returned by getInstance on every call; set back to null only by destroy.
	 */
	private static ReportsTab instance;
	private ReportAdapter adapter;
	/**
	 * setReportShown acts only when the requested state differs from this flag. Starting as true
	 * lets the first setReportShown(false, ...) in onActivityCreated hide the views.
	 */
	private boolean mainViewShown = true;
	private View mProgressContainer;
	private ListView reportListView;

	/**
	 * The same map object is passed to the adapter and the loader, so it is changed in place (put,
	 * putAll) and never reassigned. Both "sum" and "quantity" keys must stay present, because
	 * their values are unboxed directly.
	 */
	private HashMap<String, Boolean> fieldList;
	/**
	 * The checked groups, in list order, become the nesting levels of the report rows. The list is
	 * sorted and refilled in place so that the loader keeps seeing it.
	 */
	private ArrayList<ReportGroup> grList;
	private Filter filter;
	private ReportLoader loader;
	private DataBase db;
	private View sumHeader, quantityHeader;
	private Spinner reportSaveSpinner;
	private ReportSaveComboAdapter repSaveAdapter;
	/**
	 * Set only on a touch-down on the spinner and cleared once a selection is handled. Selections
	 * made from code, such as setSelection, therefore do not apply a saved report.
	 */
	private boolean spinnerOpened;
	private int report_type;
	private View pieChartContainer;
	private RadioGroup chartTypeRadioGroup;
	private ReportSave currentReportSave;
	/**
	 * Drill-down path of the pie chart. Entry 0 holds a currency id; each further entry holds the
	 * id and label of the row chosen at the next level. Trimming and the touch check keep its size
	 * below the number of selected groups.
	 */
	private Stack<Dimention> parentIdStack = new Stack<Dimention>();
	private List<ReportGroup> selGroups = new ArrayList<ReportGroup>();
	private PieCharLayout pieCharLayout;
	private TextView pathTextView;
	/**
	 * Rows for all levels in depth-first order. The list is shared with ReportAdapter, so it is
	 * cleared and refilled rather than replaced.
	 */
	private List<ReportRow> reportRowList = new LinkedList<ReportRow>();
	private TextView totalTextView;
	private NumberFormat nf;

	public static ReportsTab getInstance()
	{
		// Creates the fragment on the first call and returns that same object until destroy resets
		// the field.
		if (instance == null)
			instance = new ReportsTab();
		return instance;
	}

	public static void destroy()
	{
		instance = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);

		setRetainInstance(true);
		setHasOptionsMenu(true);

		db = ExpManApp.self().getDb();
		nf = DecimalFormat.getInstance();
		// Each default is built only while its field is still null, so state already held by this
		// object is not reset.
		if (grList == null)
		{
			grList = new ArrayList<ReportGroup>();
			grList.add(new ReportGroup(true, getString(R.string.currensy), "Currensy", 1));
			grList.add(new ReportGroup(true, getString(R.string.operationtype), "Optype", 2));
			grList.add(new ReportGroup(false, getString(R.string.categorygroups), "Cgroup", 3));
			grList.add(new ReportGroup(true, getString(R.string.categories), "Category", 4));
			grList.add(new ReportGroup(false, getString(R.string.monthes), "Month", 5));
			grList.add(new ReportGroup(false, getString(R.string.accounts), "Account", 6));
		}

		if (fieldList == null)
		{
			fieldList = new HashMap<String, Boolean>();
			fieldList.put("sum", true);
			fieldList.put("quantity", false); // Добавить в интерфейс выбора
		}
		if (filter == null)
		{
			filter = new Filter();
		}
		if (currentReportSave == null)
		{
			// Applies the default saved report, if there is one, before the loader is created, so
			// that the first load already uses its groups, fields, filter, drill path and type.
			currentReportSave = db.getDataTable(ReportSaveTable.class).getDafaultReportSave();
			if (currentReportSave != null)
				setupReportSave(currentReportSave);

		}

	}

	@Override
	public void onDestroyView()
	{
		// A new ReportSaveComboAdapter is made each time onCreateView runs, so the observer of the
		// current one is released with its view.
		repSaveAdapter.unregisterAdapterObserver();
		super.onDestroyView();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{

		super.onActivityCreated(savedInstanceState);
		// Shows the progress indicator until onLoadFinished shows the report again.
		setReportShown(false, true);
		adapter = new ReportAdapter(getActivity(), fieldList, reportRowList);
		reportListView.setAdapter(adapter);
		// Not null only when a loader from an earlier view survived in this retained fragment.
		if (loader != null)
			loader.updateDataChangedObserver(); // Чтобы лоадер переналил обсервера
		// initLoader returns the existing loader with id 4 if there is one and otherwise calls
		// onCreateLoader. In both cases the reference is kept for the later forceLoad calls.
		loader = (ReportLoader) getActivity().getSupportLoaderManager().initLoader(4, null, this);

	}

	@Override
	public Loader<List<Report>> onCreateLoader(int id, Bundle bundle)
	{
		// The loader gets the live grList, fieldList and filter objects, so in-place edits to them
		// take effect on the next forceLoad.
		loader = new ReportLoader(getActivity(), grList, fieldList, filter);
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<List<Report>> arg0, List<Report> repList)
	{
		// Rows are built only while attached, because that step reads resources. The progress
		// indicator is hidden in any case, with animation only if the fragment is resumed.
		if (getActivity() != null)
			buildReportView(repList);
		setReportShown(true, isResumed());

	}

	private void buildReportView(List<Report> repList)
	{

		sumHeader.setVisibility(fieldList.get("sum") ? View.VISIBLE : View.GONE);
		quantityHeader.setVisibility(fieldList.get("quantity") ? View.VISIBLE : View.GONE);
		selGroups.clear();
		for (ReportGroup gr : grList)
			if (gr.isChecked())
				selGroups.add(gr);

		// ----- prepare
		reportRowList.clear();
		// Fills reportRowList starting at level 0 from the full report list.
		prepareReportRowList(0, selGroups, repList, reportRowList);

		// With no rows, the drill path is dropped. Otherwise the stack is popped until it holds at
		// most selGroups.size() - 1 entries, so the chart level (the stack size) stays a valid
		// level. Example: 2 selected groups and a stack of 3 gives 2 pops, leaving 1.
		if (reportRowList.isEmpty())
			parentIdStack.clear();
		else
			while (parentIdStack.size() + 1 > selGroups.size())
				parentIdStack.pop();

		// With an empty path, the currency of the first level-0 row becomes the root, so the chart
		// starts at the first currency in row order.
		if (parentIdStack.size() == 0)
			for (ReportRow row : reportRowList)
				if (row.level == 0)
				{
					parentIdStack.push(new Dimention(row.currensy, Currensy.getLongView(row.currensy)));
					break;
				}

		fillPieChart();
		adapter.notifyDataSetChanged();
	}

	/**
	 * Walks the depth-first row list in two phases. First it matches, level by level, the row
	 * whose id equals the stack entry for that level. Then it adds each following row at level ==
	 * stack size as a sector, and it stops at the first row of a shallower level, where that
	 * subtree ends. Example: stack ids [5, 2] matches a level-0 row with id 5, then a level-1 row
	 * with id 2, then adds the level-2 rows that follow.
	 */
	private void fillPieChart()
	{
		pieCharLayout.getPieData().clear();
		// Заполняет диаграмму данными, основываясь на parentIdStack
		double allSum = 0;
		if (MainActivity.af) // обычная версия
		{
			if (!parentIdStack.isEmpty())
			{
				int parentTOFind = 0;
				for (ReportRow row : reportRowList)
				{
					if (parentTOFind != parentIdStack.size())
					{
						if (row.level != parentTOFind || row.id != parentIdStack.get(row.level).first)
						{
							continue;
						}
						parentTOFind++;
					}
					else
					{

						if (row.level >= parentIdStack.size())
						{
							// Only rows in the root currency are added, so the total never mixes
							// currencies.
							if (parentIdStack.size() == row.level && row.currensy == parentIdStack.get(0).first)
							{
								// "sum" is absent when the sum column is off, and then the sector
								// gets 0.
								double sum = row.fields.get("sum") != null ? row.fields.get("sum") : 0;
								allSum += sum;
								// The sector size comes from Utils.toSign(sum), while its label
								// keeps the formatted sum.
								pieCharLayout.addDataValue(new PieData(row.id, row.dimention, Utils
										.toSign(sum), nf.format(sum)));
							}
						}
						else
							break;
					}

				}
			}
			pathTextView.setText(getPath());
		}
		else
		// бесплатная версия
		{
			// When MainActivity.af is false, five fixed sectors are shown whose values add up to
			// the 43000 set as the total.
			pieCharLayout.addDataValue(new PieData(0, "Preview 1", 7000, nf.format(7000.0)));
			pieCharLayout.addDataValue(new PieData(1, "Preview 2", 9000, nf.format(9000.0)));
			pieCharLayout.addDataValue(new PieData(2, "Preview 3", 6000, nf.format(6000.0)));
			pieCharLayout.addDataValue(new PieData(3, "Preview 4", 10000, nf.format(10000.0)));
			pieCharLayout.addDataValue(new PieData(3, "Preview 5", 11000, nf.format(11000.0)));
			allSum = 43000;
			pathTextView.setText(Html.fromHtml("<b><font color=#FF0000>" + getString(R.string.reqadsfree)
					+ "</font></b>"));

		}
		totalTextView.setText(getString(R.string.total) + ": " + nf.format(allSum));
		// The draw is queued on the main looper instead of being run inline, so it runs after the
		// current call returns.
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				pieCharLayout.drawChart(isResumed());
			}
		});

	}

	/**
	 * Joins the labels of the stack from the bottom up. Example: labels "A" and "B" give the
	 * R.string.path text, a space, then "A / B".
	 */
	private String getPath()
	{
		StringBuilder strBuild = new StringBuilder();
		for (int i = 0; i < parentIdStack.size(); i++)
		{
			if (strBuild.length() > 0)
				strBuild.append(" / ");
			strBuild.append(parentIdStack.get(i).second);
		}
		strBuild.insert(0, getString(R.string.path) + " ");

		return strBuild.toString();
	}

	@Override
	public void onLoaderReset(Loader<List<Report>> arg0)
	{
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
	{
		if (parent == null)
			return null; // чтобы не повторял различные элементы

		spinnerOpened = false; // всегда делаем false, чтобы закрыть спиннер
		View view = inflater.inflate(R.layout.reportlist, parent, false);
		mProgressContainer = view.findViewById(R.id.progress);
		reportListView = (ListView) view.findViewById(R.id.reportlistView);
		pieChartContainer = view.findViewById(R.id.pieChartContainer);
		chartTypeRadioGroup = (RadioGroup) view.findViewById(R.id.chartTypeRadioGroup);

		// The list or chart view is chosen by report_type. The radio button is checked before the
		// listener is attached, so this check from code does not run typeChangedListener.
		setReportShownByType(false);
		if (report_type == ReportSave.PIE_CHART) // чтобы не дергалось
			chartTypeRadioGroup.check(R.id.pieChartRadio);
		chartTypeRadioGroup.setOnCheckedChangeListener(typeChangedListener);

		pieCharLayout = (PieCharLayout) view.findViewById(R.id.pieChartLayout);
		pieCharLayout.setOnTouchSectorListener(onTouchSectorListener);
		pathTextView = (TextView) view.findViewById(R.id.pathTextView);
		totalTextView = (TextView) view.findViewById(R.id.totalTextView);

		Button backButton = (Button) view.findViewById(R.id.backButton);
		backButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				// With more than one stack entry, one level is popped. With exactly one entry (the
				// root), a dialog lists the currency of each level-0 row with the current root
				// preselected, and the chosen currency replaces the root.
				if (MainActivity.af)
					if (parentIdStack.size() > 1)
					{
						parentIdStack.pop();
						fillPieChart();
					}
					else if (parentIdStack.size() == 1)
					{
						int selectedId = 0, selItemIndex = 0;
						final List<Currensy> currencies = new ArrayList<Currensy>();

						for (ReportRow row : reportRowList)
							if (row.level == 0)
							{
								currencies.add(new Currensy(row.currensy));
								if (row.currensy == parentIdStack.peek().first)
									selectedId = selItemIndex;
								selItemIndex++;
							}
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						final String[] curArr = new String[currencies.size()];
						for (int i = 0; i < currencies.size(); i++)
							curArr[i] = currencies.get(i).getLongName();
						builder.setTitle(R.string.currensy);
						builder.setSingleChoiceItems(curArr, selectedId, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int witch)
							{
								Currensy c = currencies.get(witch);
								// The stack holds only this one entry here, so replacing entry 0
								// changes the whole path.
								parentIdStack.set(0, new Dimention(c.getId(), c.getLongName()));
								fillPieChart();
								dialog.cancel();
							}

						});
						AlertDialog alertDialog = builder.create();
						alertDialog.show();
					}

			}
		});

		// The header and footer are added here, before onActivityCreated calls setAdapter, which
		// older ListView versions require.
		View headerRow = getActivity().getLayoutInflater().inflate(R.layout.report_header_row, null);
		sumHeader = headerRow.findViewById(R.id.repSumHeader);
		quantityHeader = headerRow.findViewById(R.id.repQuantityHeader);
		reportListView.addHeaderView(headerRow);
		reportListView.addFooterView(new View(getActivity()));
		reportSaveSpinner = (Spinner) view.findViewById(R.id.ReportSaveSpinner);
		repSaveAdapter = new ReportSaveComboAdapter(getActivity());
		reportSaveSpinner.setAdapter(repSaveAdapter);
		// spinnerOpened is false at this point, so this selection does not trigger a reload.
		reportSaveSpinner.setSelection(repSaveAdapter.getIsDefaultPosition(), false);
		reportSaveSpinner.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// A touch-down on an empty spinner is consumed and shows a toast, so the spinner
				// does not open. Otherwise the touch marks that the next selection comes from the
				// user.
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					if (((Spinner) v).getCount() != 0)
						spinnerOpened = true;
					else
					{
						Toast.makeText(v.getContext(), R.string.emptylist, Toast.LENGTH_SHORT).show();
						return true;
					}

				}
				return false;
			}
		});

		reportSaveSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long arg3)
			{
				if (spinnerOpened)
				{
					// Applies the chosen save to grList, fieldList, filter, the drill path and
					// report_type.
					ReportSave reportSave = (ReportSave) parent.getItemAtPosition(position);
					setupReportSave(reportSave);
					if (reportSave.getReportType() == report_type)
					{
						// The listener is detached while the radio button is set from code, so
						// typeChangedListener does not run, and it is attached again afterwards.
						chartTypeRadioGroup.setOnCheckedChangeListener(null);
						switch (reportSave.getReportType())
						{
						case ReportSave.PLANE_CHART:
							chartTypeRadioGroup.check(R.id.plainChartRadio);
							break;
						case ReportSave.PIE_CHART:
							chartTypeRadioGroup.check(R.id.pieChartRadio);
							break;
						default:
							break;
						}
						chartTypeRadioGroup.setOnCheckedChangeListener(typeChangedListener);

					}

					// Shows progress and reloads using the settings just applied.
					setReportShown(false, true);
					loader.forceLoad();
					spinnerOpened = false;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0)
			{

			}
		});

		Button rsListBut = (Button) view.findViewById(R.id.ReportSaveListButton);
		rsListBut.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				ReportsTab.this.startActivity(new Intent(getActivity(), ReportSaveList.class));
			}
		});

		return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// Each item id is the same string resource id as its title, and onOptionsItemSelected
		// switches on these ids.
		menu.add(0, R.string.dimentions, 0, R.string.dimentions)
				.setIcon(R.drawable.ic_action_dimentions)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

		menu.add(0, R.string.columns, 1, R.string.columns).setIcon(R.drawable.ic_action_fields)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		menu.add(0, R.string.filters, 2, R.string.filters).setIcon(R.drawable.ic_action_filter)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(0, R.string.save, 3, R.string.save).setIcon(R.drawable.ic_action_save)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.string.dimentions:
		{
			Intent dimentIntent = new Intent(getActivity(), EditDimentionsDialogActivity.class);
			// The request codes 3767 and 3769 are the ones onActivityResult matches to read the
			// edited groups and fields.
			dimentIntent.putExtra("grList", grList);
			startActivityForResult(dimentIntent, 3767);
			break;
		}
		case R.string.columns:
		{
			Intent fieldsIntent = new Intent(getActivity(), EditFieldsDialogActivity.class);
			fieldsIntent.putExtra("fields", fieldList);
			startActivityForResult(fieldsIntent, 3769);
			break;
		}
		case R.string.filters:
		{

			Intent filterIntent = new Intent(getActivity(), FilterDialogActivity.class);
			filterIntent.putExtra("filter", filter);
			filterIntent.putExtra("psv.apps.expmanager.FILTER_TYPE", Filter.REPORT_FILTER);
			startActivityForResult(filterIntent, FilterDialogActivity.FILTER);
			break;
		}
		case R.string.save:
		{
			// With no saves at all, the name dialog opens directly. Otherwise the user chooses
			// between overwriting the save selected in the spinner and creating a new one.
			if (repSaveAdapter.isEmpty())
				showSaveReportDialog();
			else
			{

				final String currRepSaveName = ((ReportSave) reportSaveSpinner.getSelectedItem()).getName();
				CharSequence[] menu = new CharSequence[]

				{ getString(R.string.rewrite) + " \"" + currRepSaveName + "\"", getString(R.string.createnew) };
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(R.string.chooseaction);
				builder.setSingleChoiceItems(menu, -1, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int witch)
					{
						switch (witch)
						{
						case 0:
						{
							saveReport(currRepSaveName, true);
							break;
						}
						case 1:
						{
							showSaveReportDialog();
							break;
						}
						}
						dialog.cancel();
					}

				});
				AlertDialog alertDialog = builder.create();
				alertDialog.show();

			}
			break;
		}
		}

		// Runs after the item has been handled and returns the superclass result.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Hiding hides both the list and the chart container without animation. Showing reveals only
	 * one of them: the list for PLANE_CHART, the chart for any other type.
	 */
	private void setReportShown(boolean shown, boolean animate)
	{
		if (mainViewShown != shown)
		{
			mainViewShown = shown;
			if (!shown)
			{
				Utils.setListShown(shown, false, mProgressContainer, reportListView, getActivity());
				Utils.setListShown(shown, false, mProgressContainer, pieChartContainer, getActivity()); // Отключаем
																										// обе
																										// вьюхи
			}
			else
			// Если включаем main view
			{
				Utils.setListShown(shown, animate, mProgressContainer, report_type == ReportSave.PLANE_CHART ? reportListView
						: pieChartContainer, getActivity());
			}

		}

	}

	private void setReportShownByType(boolean animate)
	{
		// Passes true when the type is not PLANE_CHART, switching between the list and the chart
		// container.
		Utils.setListShown(report_type != ReportSave.PLANE_CHART, animate, reportListView, pieChartContainer, getActivity()); // Помечаем
																											// 2 вьюхи
	}

	/**
	 * Reads the formats written by saveReport. Groups are "name:position:checked" items joined by
	 * ",". Fields are names joined by ",". Filters are "key:[v1, v2]" items joined by ";", plus an
	 * "IsSelectByDates:bool" item. Example: "Category:4:true" gives the group named Category
	 * position 4 and checks it.
	 */
	private void setupReportSave(ReportSave reportSave)
	{
		String rsGroups = reportSave.getGroups();
		String[] rsGrArr = rsGroups.split(",");
		for (String s : rsGrArr)
		{
			String[] GrArr = s.split(":");
			for (ReportGroup gr : grList)
				if (GrArr[0].equals(gr.getReportFieldName()))
				{
					gr.setPosition(Integer.valueOf(GrArr[1]));
					gr.setChecked(Boolean.valueOf(GrArr[2]));
				}
		}
		// The groups are put back in order after their positions change, using ReportGroup's
		// compareTo.
		Collections.sort(grList);

		String rsFields = reportSave.getFields();
		String[] rsFieldsArr = rsFields.split(",");
		// Every field is turned off first, so fields missing from the save stay off. The empty
		// piece that split gives for an empty string is skipped.
		for (String f : fieldList.keySet())
			fieldList.put(f, false);
		for (String f : rsFieldsArr)
			if (f.length() > 0)
				fieldList.put(f, true);

		String rsFilters = reportSave.getFilters();
		String[] rsFiltersArr = rsFilters.split(";");
		for (String filterEntry : rsFiltersArr)
		{
			String[] filtersArr = filterEntry.split(":");
			if (!filtersArr[0].equals("IsSelectByDates"))
			{
				// filter.get must already return a list for every key found in the saved string.
				filter.get(filtersArr[0]).clear();
				// Removes the brackets that List.toString added and splits on commas.
				String[] f = filtersArr[1].replace("[", "").replace("]", "").split(",");
				if (filtersArr[0].equals("Dates"))
				{
					// Exactly four pieces means each of the two dates contained a comma, so the
					// pieces are joined again in pairs. Example: "[x, y, z, w]" gives "x, y" and
					// "z, w".
					if (f.length == 4)
					{
						f = new String[]
						{ (f[0] + "," + f[1]).trim(), (f[2] + "," + f[3]).trim() };
					}
					for (String dateString : f)
					{
						if (dateString.length() > 0)
						{
							Date date;
							if (dateString.length() > 0)
							{
								// Three parsers are tried in turn, and the current date is used if
								// all of them fail. Every date is then stored in SQL string form.
								try
								{
									date = Utils.sqlStringToDate(dateString);
								}
								catch (Exception e)
								{
									try
									{
										date = Utils.viewStringToDate(dateString);
									}
									catch (Exception e0)
									{
										try
										{
											date = new Date(Date.parse(dateString));
										}
										catch (Exception e2)
										{
											date = Utils.getCurrCalendar().getTime();
										}
									}
								}
								filter.get(filtersArr[0]).add(Utils.toSQLDateString(date));
							}

						}
					}

				}
				else
				{
					for (String value : f)
					{
						if (value.length() > 0)
						{
							// Values are trimmed because List.toString puts ", " between items.
							filter.get(filtersArr[0]).add(value.trim());
						}
					}
				}
			}
			else
			{
				filter.setIsSelectByDates(Boolean.valueOf(filtersArr[1]));
			}
		}

		// The saved stack is copied, so later pushes and pops do not change the ReportSave object.
		parentIdStack = cloneStack(reportSave.getReportStack());
		report_type = reportSave.getReportType();
		currentReportSave = reportSave;
	}

	/**
	 * Stack iterates from bottom to top, so pushing in that order keeps the order. Each Dimention
	 * is a new object.
	 */
	private Stack<Dimention> cloneStack(Stack<Dimention> stack)
	{
		Stack<Dimention> newStack = new Stack<Dimention>();
		for (Dimention pair : stack)
			newStack.push(new Dimention(pair.first, pair.second));
		return newStack;
	}

	/**
	 * Recursively builds report rows, grouping the reports by the selected groups
	 */
	private void prepareReportRowList(int i, List<ReportGroup> selGroups, List<Report> repList,
			List<ReportRow> reportRowList)
	{
		// Stops past the last selected group, or when a group has no reports.
		if (!(i < selGroups.size() && !repList.isEmpty()))
			return;
		boolean IsGetSum = fieldList.get("sum");
		boolean IsGetQuantity = fieldList.get("quantity");
		HashMap<String, Double> fields;
		String groupField = selGroups.get(i).getReportFieldName();
		// Each key of the grouping becomes one row at level i, followed at once by its sub-rows
		// from the recursive call. This gives the depth-first order that fillPieChart relies on.
		// Example: with the groups Currensy and Optype and reports (USD, type 0, 10), (USD, type
		// 0, 5), (USD, type 1, 3), the rows are USD 18, type 0 15, type 1 3.
		Map<Dimention, List<Report>> gr = Utils.group(repList, groupField);

		for (Dimention dimentionPair : gr.keySet())
		{
			List<Report> groupRepList = gr.get(dimentionPair);
			double AllSum = IsGetSum ? 0 : -1, AllPlanSum = AllSum, AllQuantity = IsGetQuantity ? 0 : -1, AllPlanQuantity = AllQuantity;
			// The row takes the currency of the last report in its group.
			int currency = 0;
			for (Report rep : groupRepList)
			{
				currency = rep.getCurrensy();
				if (IsGetSum)
				{
					AllSum += rep.getSum();
					AllPlanSum += rep.getPlanSum();
				}
				if (IsGetQuantity)
				{
					AllQuantity += rep.getQuantity();
					AllPlanQuantity += rep.getPlanQuantity();
				}
			}
			fields = new HashMap<String, Double>();
			if (IsGetSum)
			{
				fields.put("sum", AllSum);
				fields.put("plansum", AllPlanSum);
			}
			if (IsGetQuantity)
			{
				fields.put("quantity", AllQuantity);
				fields.put("planquantity", AllPlanQuantity);
			}
			String dimention = dimentionPair.second;
			// Raw key values become display text: Month through the month names, Optype as an
			// index into typelist, and Currensy as its long view.
			if (groupField.equals("Month"))
				dimention = Utils.formatMonth(dimention, getResources().getStringArray(R.array.monthnames));
			else if (groupField.equals("Optype"))
				dimention = getResources().getStringArray(R.array.typelist)[Integer.valueOf(dimention)];
			else if (groupField.equals("Currensy"))
				dimention = Currensy.getLongView(Integer.valueOf(dimention));
			reportRowList.add(new ReportRow(dimentionPair.first, currency, dimention, i, fields));
			prepareReportRowList(i + 1, selGroups, groupRepList, reportRowList);
		}

	}

	private void showSaveReportDialog()
	{
		final EditText saveReportName = new EditText(getActivity());
		AlertDialog.Builder builder = ReportSaveList.ReportSaveEditDialog(getActivity(), saveReportName);
		builder.setPositiveButton(getResources().getString(R.string.save), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int witch)
			{
				// An empty name shows validDialog. A name that checkName rejects shows nameexist.
				// Only a new name is saved.
				String name = saveReportName.getText().toString().trim();
				if (name.length() > 0)
				{
					boolean isSaveNameNew = db.getDataTable(ReportSaveTable.class).checkName(name);
					if (isSaveNameNew)
					{
						saveReport(name, false);
					}
					else
					{
						Toast.makeText(getActivity(), R.string.nameexist, Toast.LENGTH_LONG).show();
					}

				}
				else
				{
					Toast.makeText(getActivity(), R.string.validDialog, Toast.LENGTH_LONG).show();

				}

			}

		});
		builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int arg1)
			{
				dialog.cancel();
			}
		});
		AlertDialog dialog = builder.create();
		// Shows the soft keyboard with the dialog, for typing the name.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialog.show();
	}

	/**
	 * Writes the strings that setupReportSave parses. Example for groups:
	 * "Currensy:1:true,Optype:2:true". Filter values use List.toString, and IsSelectByDates is
	 * always added last.
	 */
	public void saveReport(String Name, boolean isUpdate)
	{
		ReportSave rSave;
		if (!isUpdate)
		{
			rSave = new ReportSave();
			rSave.setName(Name.trim());
		}
		else
		{
			rSave = (ReportSave) reportSaveSpinner.getSelectedItem();
		}

		String groups = "";
		for (ReportGroup gr : grList)
		{
			if (groups.length() > 0)
				groups += ",";
			groups += gr.getReportFieldName() + ":" + gr.getPosition() + ":" + gr.isChecked();
		}
		rSave.setGroups(groups);

		String fields = "";
		for (String field : fieldList.keySet())
			if (fieldList.get(field))
			{
				if (fields.length() > 0)
					fields += ",";
				fields += field;
			}

		rSave.setFields(fields);

		String filterStr = "";
		for (String filt : filter.keySet())
		{
			if (filterStr.length() > 0)
				filterStr += ";";
			filterStr += filt + ":" + filter.get(filt).toString();
		}
		filterStr += ";IsSelectByDates:" + filter.isIsSelectByDates();
		rSave.setFilters(filterStr);

		// The first save made becomes the default. Other new saves are not the default, and an
		// update keeps its existing flag.
		if (repSaveAdapter.isEmpty())
			rSave.setIsDefault(1);
		else if (!isUpdate)
			rSave.setIsDefault(0);
		rSave.setReportType(report_type);
		rSave.setReportStack(cloneStack(parentIdStack));
		try
		{
			if (!isUpdate)
			{
				int newId = db.addObject(rSave);
				// Selects the new save in the spinner. spinnerOpened is false here, so no reload
				// follows.
				reportSaveSpinner.setSelection(repSaveAdapter.getPositionById(newId));
			}
			else
				db.updateObject(rSave);
			Toast.makeText(getActivity(), R.string.success, Toast.LENGTH_LONG).show();
		}
		catch (Exception e)
		{
			Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Each result updates the shared objects in place (copyTo, clear plus addAll, putAll),
		// because the loader and the adapter hold those same objects. Then progress is shown and
		// the loader reloads.
		if (resultCode == Activity.RESULT_OK)
		{
			switch (requestCode)
			{
			case FilterDialogActivity.FILTER:
			{
				Filter newFilter = (Filter) data.getSerializableExtra("filter");
				newFilter.copyTo(filter);
				setReportShown(false, false);
				if (loader != null)
					loader.forceLoad();

				break;
			}
			case 3767:
			{
				grList.clear();
				grList.addAll((List<ReportGroup>) data.getSerializableExtra("grList"));
				setReportShown(false, false);
				// The group levels may have changed, so the old drill path is dropped.
				parentIdStack.clear();
				if (loader != null)
					loader.forceLoad();
				break;
			}
			case 3769:
			{
				fieldList.putAll((HashMap<String, Boolean>) data.getSerializableExtra("fields"));
				setReportShown(false, false);
				if (loader != null)
					loader.forceLoad();
				break;
			}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// / Слушатель событий
	PieCharLayout.OnTouchSectorListener onTouchSectorListener = new PieCharLayout.OnTouchSectorListener()
	{

		@Override
		public void onTouch(PieSector sector)
		{
			// Drills down only while the new stack size stays below the number of selected groups.
			// Example: with 3 groups, a stack of 1 grows to 2, but a stack of 2 does not grow.
			if (MainActivity.af && selGroups.size() > parentIdStack.size() + 1)
			{
				parentIdStack.push(new Dimention(sector.getPieData().id, sector.getPieData().title));
				fillPieChart();
			}
		}
	};
	/**
	 * Switches the shown report view when a new report type is selected
	 */
	private RadioGroup.OnCheckedChangeListener typeChangedListener = new RadioGroup.OnCheckedChangeListener()
	{

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId)
		{
			switch (checkedId)
			{
			case R.id.plainChartRadio:
				report_type = ReportSave.PLANE_CHART;
				break;
			case R.id.pieChartRadio:
				report_type = ReportSave.PIE_CHART;
				break;
			}
			// Queues a redraw only when the chart has not finished drawing. setReportShownByType
			// then switches the shown view with animation.
			if (!pieCharLayout.isDrawCompleted())
				new Handler(Looper.getMainLooper()).post(new Runnable()
				{
					@Override
					public void run()
					{
						pieCharLayout.drawChart(isResumed());
					}
				});
			setReportShownByType(true);
		}

	};

}
