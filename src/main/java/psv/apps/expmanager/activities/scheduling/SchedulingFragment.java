/*
 * Edits the repeat schedule of an operation or budget as a retained fragment and hands the result
 * back as a Task. onCreate reads the object id, object type and af flag from its arguments. For an
 * object that the host activity's intent marks as scheduled, it also loads that object's Task.
 * onCreateView inflates the form and wires spinners whose listeners show, hide and reset the
 * period, finish count, finish date and notification time fields. It then fills the form from the
 * loaded Task or starts a blank one, and buidTask later copies the form back into that same Task.
 */
package psv.apps.expmanager.activities.scheduling;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;

import java.util.Calendar;

import psv.apps.expmanager.ExpManApp;
import psv.apps.expmanager.R;
import psv.apps.expmanager.core.bisnessobjects.Budget;
import psv.apps.expmanager.core.bisnessobjects.Operation;
import psv.apps.expmanager.core.bisnessobjects.Task;
import psv.apps.expmanager.core.utils.Utils;
import psv.apps.expmanager.database.DataBase;
import psv.apps.expmanager.database.tables.BudgetTable;
import psv.apps.expmanager.database.tables.OperationTable;

public class SchedulingFragment extends SherlockFragment
{
	private DataBase db;
	private EditText period;
	private EditText count;
	private EditText date;
	private EditText time;
	private Spinner periodSpinner;
	private Spinner finishSpinner;
	private Spinner notifySpinner;
	private CheckBox isReport;
	private CheckBox isSchedulingEnable;
	/**
	 * -1 means no existing object, in which case no Task is loaded.
	 */
	private int objectId;
	private boolean isScheduled;
	private int scheduling_object_type;
	/**
	 * Read from the arguments; when false, the enable box stays disabled and the reqAfMessage
	 * warning is shown, so scheduling cannot be switched on.
	 */
	private boolean af;
	/**
	 * Shared across the lifecycle: loaded in onCreate, created blank in onCreateView when still
	 * missing or not scheduled, and filled by buidTask.
	 */
	private Task task;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps objectId, task and the other fields across configuration
		// changes, so onCreate runs once while onCreateView runs again for each new view.
		this.setRetainInstance(true);
		db = ExpManApp.self().getDb();

		objectId = getArguments().getInt("psv.apps.expmanager.id", -1);
		scheduling_object_type = getArguments().getInt("psv.apps.expmanager.object_type", Task.OPERATION);
		af = getArguments().getBoolean("psv.apps.expmanager.AF", false);
		if (objectId != -1)
		{
			// The scheduled flag comes from the host activity's intent, not from the fragment
			// arguments.
			isScheduled = getActivity().getIntent().getBooleanExtra("psv.apps.expmanager.scheduled", false);
			if (isScheduled)
			{
				switch (scheduling_object_type)
				{
					case Task.OPERATION:
						// The object is looked up by id in the table's scheduled set, and its Task
						// later fills the form; any other object type leaves task null.
						Operation operation = db.getDataTable(OperationTable.class).getScheduled(false).getItemById(objectId);
						task = operation.getTask();
						break;
					case Task.BUDGET:
						Budget budget = db.getDataTable(BudgetTable.class).getScheduled(false).getItemById(objectId);
						task = budget.getTask();
						break;
				}
			}
		}
	}

	/**
	 * Toggles every input except the enable box itself, which drives this method through its
	 * listener.
	 */
	private void controlsEnabled(boolean enabled)
	{
		period.setEnabled(enabled);
		periodSpinner.setEnabled(enabled);
		count.setEnabled(enabled);
		finishSpinner.setEnabled(enabled);
		notifySpinner.setEnabled(enabled);
		date.setEnabled(enabled);
		time.setEnabled(enabled);
		isReport.setEnabled(enabled);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View mainLayout = null;
		// With no container there is nothing to attach to, so no view is built and the view fields
		// stay unset.
		if (container == null)
		{
			return mainLayout;
		}
		mainLayout = inflater.inflate(R.layout.add_edit_repeat_dialog, container, false);
		isSchedulingEnable = (CheckBox) mainLayout.findViewById(R.id.enableScedulRepCheckBox);
		TextView afWarning = (TextView) mainLayout.findViewById(R.id.reqAfMessage);
		if (af)
		{
			isSchedulingEnable.setEnabled(true);
			afWarning.setVisibility(View.GONE);
		}
		else
		{
			isSchedulingEnable.setEnabled(false);
			afWarning.setVisibility(View.VISIBLE);
		}
		// An object that is already scheduled hides the enable box; the box is still ticked later
		// when the Task is loaded, so the controls end up enabled.
		if (objectId != -1 && isScheduled)
		{
			isSchedulingEnable.setVisibility(View.GONE);
		}
		final TextView finishLabel = (TextView) mainLayout.findViewById(R.id.FinishLabel);
		final LinearLayout finishView = (LinearLayout) mainLayout.findViewById(R.id.FinishView);
		period = (EditText) mainLayout.findViewById(R.id.PeriodEditText);
		count = (EditText) mainLayout.findViewById(R.id.FinishCountEditText);
		isReport = (CheckBox) mainLayout.findViewById(R.id.ReportFutureOperationCheckBox);
		// Budgets get the form without the AdditionalLayout section.
		if (scheduling_object_type == Task.BUDGET)
		{
			LinearLayout additionalLayout = (LinearLayout) mainLayout.findViewById(R.id.AdditionalLayout);
			additionalLayout.setVisibility(View.GONE);
		}

		isSchedulingEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				controlsEnabled(isChecked);
			}
		});

		date = (EditText) mainLayout.findViewById(R.id.FinishDateEditText);
		View.OnClickListener dateOnClickListener = new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				DatePickerDialog.OnDateSetListener callBack = new DatePickerDialog.OnDateSetListener()
				{

					@Override
					public void onDateSet(DatePicker view, int year, int month, int day)
					{
						date.setText(Utils.toViewDateString(year, month, day));
					}
				};

				Calendar cal = Calendar.getInstance();
				// The picker opens on the date currently in the field, so the field must hold a
				// date in the view format; both branches of onCreateView fill it before the user
				// can tap.
				cal.setTime(Utils.viewStringToDate(date.getText().toString()));
				// Calendar.MONTH and DatePickerDialog both count months from 0, so no adjustment
				// is needed.
				DatePickerDialog dpd = new DatePickerDialog(v.getContext(), callBack, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal
						.get(Calendar.DAY_OF_MONTH));
				dpd.show();
			}
		};
		date.setOnClickListener(dateOnClickListener);
		time = (EditText) mainLayout.findViewById(R.id.NotificationTimeEditText);
		View.OnClickListener timeOnClickListener = new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				TimePickerDialog.OnTimeSetListener callBack = new TimePickerDialog.OnTimeSetListener()
				{

					@Override
					public void onTimeSet(TimePicker view, int hour, int minute)
					{
						String h = String.valueOf(hour);
						String min = String.valueOf(minute);
						// Both parts are zero-padded to two digits, for example hour 9 and minute
						// 5 become "09:05", the form the click handler splits back apart.
						if (minute < 10)
						{
							min = "0" + min;
						}
						if (hour < 10)
						{
							h = "0" + h;
						}
						time.setText(h + ":" + min);
					}
				};
				// time text is stored as "HH:mm"
				String[] timeArr = time.getText().toString().split(":");
				// The dialog opens in 24-hour mode on the hour and minute of the current text,
				// which must hold two integers separated by one colon for the parse to succeed.
				TimePickerDialog tpd = new TimePickerDialog(v.getContext(), callBack, Integer.valueOf(timeArr[0]), Integer.valueOf(timeArr[1]),
						true);
				tpd.show();
			}
		};
		time.setOnClickListener(timeOnClickListener);
		periodSpinner = (Spinner) mainLayout.findViewById(R.id.PeriodSpinner);
		ArrayAdapter<CharSequence> periodAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.schedperiods,
				R.layout.spinner_item);
		periodAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		periodSpinner.setAdapter(periodAdapter);

		finishSpinner = (Spinner) mainLayout.findViewById(R.id.FinishSpinner);
		ArrayAdapter<CharSequence> finishAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.schedfinish, R.layout.spinner_item);
		finishAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		finishSpinner.setAdapter(finishAdapter);

		notifySpinner = (Spinner) mainLayout.findViewById(R.id.NotificationSpinner);
		ArrayAdapter<CharSequence> notifyAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.schednotify, R.layout.spinner_item);
		notifyAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		notifySpinner.setAdapter(notifyAdapter);

		// periods
		periodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{

			@Override
			public void onItemSelected(AdapterView<?> spinner, View view, int position, long id)
			{
				switch (position)
				{
					// Position 0 hides the period and finish rows, sets period to -1 and forces
					// finish to position 1 with count 1, so buidTask stores those values.
					case 0:
						period.setVisibility(View.GONE);
						finishLabel.setVisibility(View.GONE);
						finishView.setVisibility(View.GONE);
						period.setText("-1");
						finishSpinner.setSelection(1, true);
						count.setText("1");
						break;
					default:
						try
						{
							// Any other position restores a usable period: the -1 left by position
							// 0, any other negative value or non-numeric text all become 1.
							if (Integer.parseInt(period.getText().toString()) < 0)
								period.setText("1");
						}
						catch (Exception e)
						{
							period.setText("1");
						}
						period.setVisibility(View.VISIBLE);
						finishLabel.setVisibility(View.VISIBLE);
						finishView.setVisibility(View.VISIBLE);
						period.requestFocus();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		// finishes
		finishSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{

			@Override
			public void onItemSelected(AdapterView<?> spinner, View view, int position, long id)
			{
				switch (position)
				{
					// Each finish position shows only the field it uses; positions 0 and 2 store
					// count -1, and position 1 needs a count.
					case 0:
						count.setVisibility(View.GONE);
						date.setVisibility(View.GONE);
						count.setText("-1");

						break;
					case 1:
						count.setVisibility(View.VISIBLE);
						date.setVisibility(View.GONE);
						try
						{
							// A negative or unparsable count, such as the -1 left by positions 0
							// or 2, becomes 1.
							if (Integer.valueOf(count.getText().toString()) < 0)
								count.setText("1");
						}
						catch (Exception e)
						{
							count.setText("1");
						}
						break;
					case 2:
						count.setVisibility(View.GONE);
						date.setVisibility(View.VISIBLE);
						count.setText("-1");
						break;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		notifySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{

			@Override
			public void onItemSelected(AdapterView<?> spinner, View view, int position, long id)
			{
				switch (position)
				{
					// Position 0 only hides the time field; buidTask still copies its text.
					case 0:
						time.setVisibility(View.GONE);
						break;
					default:
						time.setVisibility(View.VISIBLE);
						break;
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		// Spinner listeners run after this, so a loaded value can still be rewritten; e.g. an
		// unparsable or negative period under a non-zero period position becomes 1. Checking the
		// box enables the controls through its listener. Only a scheduled object's own task is
		// loaded; the blank Task of an earlier view, kept by the retained fragment, is made anew.
		if (task != null && isScheduled)
		{
			isSchedulingEnable.setChecked(true);

			period.setText(String.valueOf(task.getPeriodValue()));
			periodSpinner.setSelection(task.getPeriod());
			count.setText(String.valueOf(task.getFinishCount()));
			finishSpinner.setSelection(task.getFinish());
			isReport.setChecked(task.isReportFuture());
			date.setText(Utils.toViewDateString(task.getFinishDate()));
			time.setText(task.getNotificationTime());
			notifySpinner.setSelection(task.getNotification());
		}
		else
		{
			// A fresh Task with scheduling off; the default finish date is one month ahead, and
			// Calendar.add clamps the day, so day 31 rolls to the last day of a shorter next
			// month.
			task = new Task();
			controlsEnabled(false);
			Calendar cal = Utils.getCurrCalendar();
			cal.add(Calendar.MONTH, 1);
			date.setText(Utils.toViewDateString(cal.getTime()));
		}
		Button info = (Button) mainLayout.findViewById(R.id.InfoRepeatButton);
		info.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// A modal notice that back or outside taps cannot cancel; only its OK button
				// closes it, and that handler does nothing further.
				AlertDialog.Builder editWarnBuilder = new AlertDialog.Builder(getActivity());
				editWarnBuilder.setMessage(R.string.limitinfo).setCancelable(false).setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int id)
							{

							}
						});
				editWarnBuilder.setTitle(R.string.warning);
				editWarnBuilder.setIcon(android.R.drawable.ic_dialog_alert);
				AlertDialog editWarnalert = editWarnBuilder.create();
				editWarnalert.show();
			}
		});
		return mainLayout;
	}

	public Task buidTask()
	{
		// Returns null both when scheduling is off and when validation fails; only the failed
		// validation shows a toast.
		if (isSchedulingEnable.isChecked())
		{
			if (isDialogValid())
			{
				// Integer.valueOf needs numeric text here. Spinner positions are stored as the
				// period, finish and notification codes, and the same Task object is returned on
				// each call.
				task.setPeriodValue(Integer.valueOf(period.getText().toString()));
				task.setPeriod(periodSpinner.getSelectedItemPosition());
				task.setFinish(finishSpinner.getSelectedItemPosition());
				task.setFinishCount(Integer.valueOf(count.getText().toString()));
				task.setFinishDate(Utils.viewStringToDate(date.getText().toString()));
				task.setNotification(notifySpinner.getSelectedItemPosition());
				task.setNotificationTime(time.getText().toString());
				task.setReportFuture(isReport.isChecked());
				return task;
			}
			else
			{
				Toast.makeText(getActivity(), R.string.validDialog, Toast.LENGTH_LONG).show();
			}
		}
		return null;
	}

	private boolean isDialogValid()
	{
		// Only emptiness is checked; the spinner listeners keep period and count at -1 or at a
		// number whenever their positions change.
		return !(period.getText().length() == 0) && !(count.getText().length() == 0);
	}
}
