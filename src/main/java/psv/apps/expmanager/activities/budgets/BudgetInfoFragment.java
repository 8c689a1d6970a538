/*
 * The first tab of the budget editor. It loads the budget named in the arguments (from the
 * scheduled list or the object list, as a copy when copying) or creates a new one with id -1. It
 * shows the name, the sum and the notify-exceeded flag, and a calculator button replaces the sum
 * with the value CalcActivity returns. buildBudget validates the fields, writes them into the held
 * budget and returns it, or returns null when validation fails.
 */
package psv.apps.expmanager.activities.budgets;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;

import psv.apps.expmanager.ExpManApp;
import psv.apps.expmanager.R;
import psv.apps.expmanager.activities.calculator.CalcActivity;
import psv.apps.expmanager.core.bisnessobjects.Budget;
import psv.apps.expmanager.core.utils.Utils;
import psv.apps.expmanager.database.DataBase;
import psv.apps.expmanager.database.tables.BudgetTable;

public class BudgetInfoFragment extends SherlockFragment {
    private int budgetId = -1;
    private boolean isCopy;
    private Budget budget;
    private DataBase db;
    private EditText nameEditText;
    private EditText allsum;
    private CheckBox notexc_checkbox;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment, together with its loaded budget, when the activity is recreated, so
        // onCreate and the database lookup are not repeated.
        setRetainInstance(true);
        db = ExpManApp.self().getDb();
        budgetId = getArguments().getInt("psv.apps.expmanager.id", -1);
        isCopy = getArguments().getBoolean("psv.apps.expmanager.copy");
        if (budgetId != -1) {
            boolean isSheduled = getArguments().getBoolean(
                    "psv.apps.expmanager.scheduled");

            if (isSheduled) {
                budget = db.getDataTable(BudgetTable.class)
                        .getScheduled(false).getItemById(budgetId);
            } else {
                budget = db.<Budget> getObjectList(Budget.class)
                        .getItemById(budgetId);
                // For a copy, the result of copy() is edited instead of the loaded budget. The
                // scheduled branch above edits the loaded object directly.
                if (isCopy) {
                    budget = (Budget) budget.copy();
                }
            }
        } else {
            budget = new Budget();
            budget.setId(-1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Without a container the fragment has no view, and the field references stay unset.
        if (container == null) {
            return null;
        }
        View mainLayout = inflater.inflate(R.layout.add_edit_budget_dialog,
                container, false);

        nameEditText = (EditText) mainLayout
                .findViewById(R.id.BudgetNameEditText);
        allsum = (EditText) mainLayout.findViewById(R.id.BudgetAllSumTextBox);
        notexc_checkbox = (CheckBox) mainLayout
                .findViewById(R.id.NotifyExceededCheckBox);
        Button calcButton = (Button) mainLayout
                .findViewById(R.id.BudgetCalcButton);
        calcButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(BudgetInfoFragment.this.getActivity(),
                        CalcActivity.class);
                intent.putExtra("psv.apps.expmanager.isOperation", false);
                intent.putExtra("currentValue", allsum.getText().toString());
                startActivityForResult(intent, CalcActivity.CALC_RESULT);
            }

        });

        // A new budget starts with empty fields. Edits and copies show the stored values, and the
        // sum field shows getSumPerUnit.
        if (budgetId != -1) {
            nameEditText.setText(budget.getName());
            allsum.setText(Utils.formatDoubleEdit(budget.getSumPerUnit()));
            notexc_checkbox.setChecked(budget.isNotifyExceeded());
        }
        return mainLayout;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results from the calculator that return OK replace the sum; its "calcResult" double
        // is formatted for editing.
        if (resultCode == Activity.RESULT_OK && requestCode == CalcActivity.CALC_RESULT) {
            allsum.setText(Utils.formatDoubleEdit(data.getExtras().getDouble(
                    "calcResult")));
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Each call returns the same budget object, keeping its id, so the activity can tell add (-1)
     * from update.
     */
    public Budget buildBudget() {
        if (isDialogValid()) {
            budget.setName(this.nameEditText.getText().toString());
            budget.setAllSum(Double.valueOf(allsum.getText().toString()));
            budget.setNotifyExceeded(notexc_checkbox.isChecked());
        } else {
            Toast.makeText(getActivity(), R.string.validDialog,
                    Toast.LENGTH_LONG).show();
            return null;
        }
        return budget;
    }

    /**
     * Same rule as the account form: the name and sum must not be empty, and a sum that does not
     * parse is reset to "0" and accepted.
     */
    private boolean isDialogValid() {
        if (this.nameEditText.getText().toString().trim().length() == 0
                || allsum.getText().length() == 0) {
            return false;
        }
        try {
            Double.parseDouble(allsum.getText().toString());
        } catch (NumberFormatException e) {
            allsum.setText("0");
        }
        return true;
    }

}
