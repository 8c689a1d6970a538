/*
 * Runs the add/edit form for one operation, which is an expense, income or transfer. onCreate
 * loads the Operation named by the fragment arguments, or creates a new one. onCreateView builds
 * the fields and spinners and fills them from that object. buildOperation writes the form back
 * into the same object and returns it to the caller. The type spinner chooses, through
 * setupCombos, which adapters feed the source and destination spinners. For transfers between
 * accounts with different currency ids, a rate dialog sets CurrensyValue, and calcTotal folds that
 * rate into the total.
 */
package psv.apps.expmanager.activities.operations;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;

import java.util.Calendar;
import java.util.Date;

import psv.apps.expmanager.ExpManApp;
import psv.apps.expmanager.R;
import psv.apps.expmanager.activities.accounts.AccountComboAdapter;
import psv.apps.expmanager.activities.accounts.AddEditAccountDialog;
import psv.apps.expmanager.activities.calculator.CalcActivity;
import psv.apps.expmanager.activities.categories.AddCategoryDialog;
import psv.apps.expmanager.activities.categories.CategoryComboAdapter;
import psv.apps.expmanager.core.bisnessobjects.Account;
import psv.apps.expmanager.core.bisnessobjects.Category;
import psv.apps.expmanager.core.bisnessobjects.CategoryGroup;
import psv.apps.expmanager.core.bisnessobjects.Operation;
import psv.apps.expmanager.core.classmodel.DataObject;
import psv.apps.expmanager.core.classmodel.DataObjectList;
import psv.apps.expmanager.core.utils.Utils;
import psv.apps.expmanager.database.DataBase;
import psv.apps.expmanager.database.tables.CategoryTable;
import psv.apps.expmanager.database.tables.OperationTable;

/**
 * Holds form state that must outlive view recreation. onCreate sets setRetainInstance, so this
 * instance and its fields survive a configuration change while onCreateView rebuilds the views.
 */
public class OperationInfoFragment extends SherlockFragment {
    private DataBase db;
    private EditText comment;
    private EditText quantity;
    private EditText sumperunit;
    private EditText dateTB;
    private Spinner typeSpin;
    private Operation operation;
    /**
     * Full copy of the stored record, taken before any edit or copy. It is attached to the edited
     * operation through setOldOperation. It stays null for scheduled and new operations.
     */
    private Operation oldOperation;
    private Spinner sourceSpin;
    private Spinner destinationSpin;
    /**
     * Conversion rate from the source currency to the destination currency, or -1 when there is
     * none. calcTotal multiplies the total by it. The rate dialog sets it either to the entered
     * rate or to its reciprocal.
     */
    private double CurrensyValue = -1;
    private TextView total;
    private TextView totalcurr;
    private CategoryComboAdapter incomeCategoryAd;
    private CategoryComboAdapter expenseCategoryAd;
    private AccountComboAdapter accountAd;
    /**
     * Id from the arguments. -1 means the form creates a new operation instead of editing one.
     */
    private int opId = -1;
    private boolean isCopy;
    /**
     * Set only when a scheduled operation is loaded. It is an independent Date object holding the
     * date as it was before editing, and getOriginalDate returns it.
     */
    private Date originalDate;
    /**
     * True from onSaveInstanceState until the end of the next onCreateView. While it is true,
     * onCreateView skips refilling the fields from operation and only restores the operation type.
     */
    private boolean inSaveState =false;
    private int lastSelectedTypePosition = -1;
    private TextView quantLabel;
    private TextView sumLabel;
    private Button addSourceButton;
    private Button addDestButton;
    /**
     * Set by a touch-down on the type spinner. The type listener acts only while this is true, so
     * selections made in code, such as in setupCombos, do not reset the combos.
     */
    private boolean typeSpinnerOpened;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        inSaveState = true;
        // The type is captured here because onCreateView needs it after the views are rebuilt, and
        // the old spinner is gone by then.
        lastSelectedTypePosition  = typeSpin.getSelectedItemPosition();
        super.onSaveInstanceState(outState);
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The instance is retained, so onCreate runs once per form and the loaded operation is not
        // reloaded or replaced on rotation.
        setRetainInstance(true);
        db = ExpManApp.self().getDb();
        // The arguments bundle must be present. A missing id yields -1, and a missing copy flag
        // yields false, so the form opens as a new entry.
        opId = getArguments().getInt("psv.apps.expmanager.id", -1);
        isCopy = getArguments().getBoolean("psv.apps.expmanager.copy", false);

        if (opId != -1) {
            boolean isSceduled = getArguments().getBoolean("psv.apps.expmanager.scheduled");
            if(isSceduled){
                // A scheduled operation is taken from OperationTable.getScheduled(false) and
                // edited in place. It gets no oldOperation and no copy handling.
                operation = db.getDataTable(OperationTable.class).getScheduled(false).getItemById(opId);
                originalDate = new Date(operation.getDate().getTime());
            } else {
                operation = db.getObjectList(Operation.class).getItemById(opId);
                // The copy is taken before the isCopy branch, so oldOperation reflects the stored
                // record even when a duplicate is being made.
                oldOperation = operation.fullCopy();
                if (isCopy) {
                    // Copy mode edits a copy() of the record dated today. The copy still gets the
                    // original as its old operation.
                    operation = (Operation) operation.copy();
                    operation.setDate(Utils.getCurrCalendar().getTime());
                }
                operation.setOldOperation(oldOperation);
            }
        } else {
            operation = new Operation();
            // Id -1 is the marker for a new operation, checked by the balance listeners and by
            // buildOperation.
            operation.setId(-1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        View mainLayout;
        if (container == null) {
            // Without a container no view is created, and none of the view fields below are
            // assigned.
            return null;
        }
        mainLayout = inflater.inflate(R.layout.add_edit_operation_dialog, container, false);

        // The adapters are rebuilt on every onCreateView from the database tables. The default
        // positions are read once here and captured as finals for the listeners.
        incomeCategoryAd = new CategoryComboAdapter(getActivity(), db.getDataTable(CategoryTable.class).getIncomeCategories());
        expenseCategoryAd = new CategoryComboAdapter(getActivity(), db.getDataTable(CategoryTable.class).getExpenseCategories());
        accountAd = new AccountComboAdapter(getActivity());

        final int defaultIncomePosition = incomeCategoryAd.getDefaultCategoryPosition();
        final int defaultExpensePosition = expenseCategoryAd.getDefaultCategoryPosition();
        final int defaultAccountPosition = accountAd.getDefaultAccountPosition();

        Button calcButton = (Button) mainLayout.findViewById(R.id.CalcButton);
        calcButton.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), CalcActivity.class);
                intent.putExtra("psv.apps.expmanager.isOperation", true);
                intent.putExtra("currentValue", sumperunit.getText().toString());
                // The current sum text goes to the calculator. The result comes back in
                // onActivityResult under CALC_RESULT and replaces the sum.
                startActivityForResult(intent, CalcActivity.CALC_RESULT);
            }
        });

        dateTB = (EditText) mainLayout.findViewById(R.id.OperationDateTextBox);
        // Today's date is the default, and it is overwritten below when an existing operation is
        // loaded.
        dateTB.setText(Utils.toViewDateString(new Date()));
        View.OnClickListener dateOnClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                DatePickerDialog.OnDateSetListener callBack = new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        dateTB.setText(Utils.toViewDateString(year, month, day));
                    }
                };
                Calendar cal = Utils.getCurrCalendar();
                // The picker opens on the date currently shown, parsed back from the text.
                // Calendar.MONTH is zero-based, which is the same form onDateSet hands to
                // toViewDateString.
                cal.setTime(Utils.viewStringToDate(dateTB.getText().toString()));
                DatePickerDialog dpd = new DatePickerDialog(v.getContext(),
                        callBack,
                        cal.get(Calendar.YEAR), // Initial year selection
                        cal.get(Calendar.MONTH), // Initial month selection
                        cal.get(Calendar.DAY_OF_MONTH) // Inital day selection
                        );
                dpd.show();
            }
        };

        dateTB.setOnClickListener(dateOnClickListener);
        quantity = (EditText) mainLayout.findViewById(R.id.OperationCountTextBox);
        sumperunit = (EditText) mainLayout.findViewById(R.id.OperationSumTextBox);
        comment = (EditText) mainLayout.findViewById(R.id.OperationCommentTextBox);
        total = (TextView) mainLayout.findViewById(R.id.OperationTotalField);
        totalcurr=(TextView) mainLayout.findViewById(R.id.OperationTotalCurrensyField);
        quantLabel=(TextView) mainLayout.findViewById(R.id.QuantityLabel);
        sumLabel=(TextView) mainLayout.findViewById(R.id.SumLabel);
        // Each watcher passes its own new text plus the other field's current text to calcTotal,
        // so the total follows every keystroke in either field.
        quantity.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                calcTotal(sumperunit.getText(), s);
            }

            public void afterTextChanged(Editable s) {
            }
        });
        sumperunit.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                calcTotal(s, quantity.getText());
            }

            public void afterTextChanged(Editable s) {
            }
        });

        typeSpin = (Spinner) mainLayout.findViewById(R.id.OperationTypeSpinner);
        sourceSpin = (Spinner) mainLayout.findViewById(R.id.OperationSourceSpinner);
        destinationSpin = (Spinner) mainLayout.findViewById(R.id.OperationDestinationSpinner);

        // Spinner positions are used directly as operation type ids. setupCombos selects position
        // opType, and buildOperation stores the selected position as the type. The order of
        // typelist_op must therefore match the EXPENSE, INCOME and TRANSFER constants.
        ArrayAdapter<CharSequence> typeAd = ArrayAdapter.createFromResource(getActivity(), R.array.typelist_op,
                                                R.layout.spinner_item);
        typeAd.setDropDownViewResource(R.layout.spinner_dropdown_item);
        typeSpin.setAdapter(typeAd);

        sourceSpin.setOnTouchListener(Utils.emptyRejectListener);
        destinationSpin.setOnTouchListener(Utils.emptyRejectListener);
        addSourceButton = (Button) mainLayout.findViewById(R.id.AddSourceButton);
        addDestButton = (Button) mainLayout.findViewById(R.id.AddDestinationButton);
        // There are three starts. After a state save, only the type is restored and both spinners
        // are left with no selection. An existing operation is copied into the fields. A new
        // operation starts as an expense with the default account and category.
        if (!inSaveState) {
            if (opId != -1) {
                if (operation.getCurrensy_sum() != -1) {
                    // The rate is recovered from the stored converted total. For example, a sum
                    // per unit of 100 with a currensy_sum of 250 gives a rate of 2.5, which is the
                    // reverse of what buildOperation stores.
                    CurrensyValue = operation.getCurrensy_sum() / operation.getSumPerUnit();
                }
                dateTB.setText(Utils.toViewDateString(operation.getDate()));
                quantity.setText(Utils.formatDoubleEdit(operation.getQuantity()));
                sumperunit.setText(Utils.formatDoubleEdit(operation.getSumPerUnit()));
                comment.setText(operation.getComment());

                DataObjectList<Account> accountList = db.getObjectList(Account.class);
                DataObjectList<Category> categoryList = db.getObjectList(Category.class);
                // The ids are resolved against the lists that match the type, so the balance
                // listeners can compare the selected account with getSource and getDestination.
                // Any other type id leaves both unset.
                switch (operation.getType_Id()) {
                    case Operation.EXPENSE:
                        operation.setSource(accountList.getItemById(operation.getSource_Id()));
                        operation.setDestination(categoryList.getItemById(operation.getDestination_Id()));
                        break;
                    case Operation.INCOME:
                        operation.setSource(categoryList.getItemById(operation.getSource_Id()));
                        operation.setDestination(accountList.getItemById(operation.getDestination_Id()));
                        break;
                    case Operation.TRANSFER:
                        operation.setSource(accountList.getItemById(operation.getSource_Id()));
                        operation.setDestination(accountList.getItemById(operation.getDestination_Id()));
                        break;
                }
                // In getComboPosition, combo type 0 selects the source adapter and 1 selects the
                // destination adapter for this type.
                setupCombos(operation.getType_Id(), 
                        getComboPosition(operation.getType_Id(), 0,
                                operation.getSource_Id()), 
                        getComboPosition(operation.getType_Id(), 1,
                                operation.getDestination_Id()));
            } else {
                setupCombos(Operation.EXPENSE, defaultAccountPosition, defaultExpensePosition);
            }
        } else {
            // Null positions make setupCombos select -1 in both spinners. isDialogValid rejects
            // the form until the user picks both again.
            setupCombos(lastSelectedTypePosition, null, null);
        }

        final TextView sourceBalance = (TextView) mainLayout.findViewById(R.id.OperationSourceBalanceField);
        final TextView destBalance = (TextView) mainLayout.findViewById(R.id.OperationDestBalanceField);

        typeSpin.setOnTouchListener(new View.OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
              if(event.getAction() == MotionEvent.ACTION_DOWN){
                  typeSpinnerOpened = true;
              }
                // Returning false lets the spinner still handle the touch and open its list.
                return false;
            }
        });
        
        typeSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The balance labels are cleared because the adapters change. Each type then gets
                // its default source and destination positions, and the flag is reset so the next
                // selection made in code is ignored.
                if(typeSpinnerOpened){
                    sourceBalance.setText("");
                    destBalance.setText("");
                    switch (position) {
                        case Operation.EXPENSE:
                            setupCombos(Operation.EXPENSE, defaultAccountPosition, defaultExpensePosition);
                            break;
                        case Operation.INCOME:
                            setupCombos(Operation.INCOME, defaultIncomePosition, defaultAccountPosition);
                            break;
                        case Operation.TRANSFER:
                            setupCombos(Operation.TRANSFER, defaultAccountPosition, defaultAccountPosition);
                            break;
                    }
                    typeSpinnerOpened = false;
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        sourceSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            // The first selection after attachment only shows the balance. Later source changes
            // either open the rate dialog or clear the rate. Each spinner listener keeps its own
            // flag.
            private boolean isFistLoad = true;

            public void onItemSelected(AdapterView<?> spinner, View view, int position, long id) {
                // Вызовы без представления пропускаются, кроме нулевой позиции
                if ((view == null) && (position != 0)) {
                    return;
                }
                Object item = spinner.getItemAtPosition(position);
                int opType = typeSpin.getSelectedItemPosition();
                if (item instanceof CategoryGroup) { // Группу выбрать нельзя
                    // Setting the selection in code makes the spinner report position 1, which
                    // runs this listener again with that item.
                    spinner.setSelection(1);
                } else if (opType == Operation.EXPENSE || opType == Operation.TRANSFER) {
                    Account acc = (Account) item;
                    // The currency label is looked up by using the account's currency id as an
                    // index into currensyunitlistview.
                    String curr = getResources().getStringArray(R.array.currensyunitlistview)[acc.getCurrensy_Id()];
                    double sourceBalanceValue = acc.getBalance();
                    // When editing, the effect of the stored operation is backed out so the
                    // balance is shown as it was before that operation. For example, a balance of
                    // 500 on the source account of a stored expense of 2 × 30 shows as 560.
                    if (operation.getId() != -1) {
                        if (acc.equals(operation.getDestination())) {
                            if (operation.getType_Id() == Operation.INCOME) {
                                sourceBalanceValue -= operation.getSumPerUnit() * operation.getQuantity();
                            } else if (operation.getType_Id() == Operation.EXPENSE) {
                                sourceBalanceValue += operation.getSumPerUnit() * operation.getQuantity();
                            } else if (operation.getType_Id() == Operation.TRANSFER) {
                                // For a transfer, the destination received the converted total
                                // stored in currensy_sum, or the sum itself when that is -1 (no rate).
                                sourceBalanceValue -= operation.getCurrensy_sum() == -1 ? operation.getSumPerUnit() : operation.getCurrensy_sum();
                            }
                        } else if (acc.equals(operation.getSource())) {
                            if (operation.getType_Id() == Operation.TRANSFER) {
                                // Transfers use the sum alone because setupCombos forces the
                                // quantity to 1 for them.
                                sourceBalanceValue += operation.getSumPerUnit();
                            }else if (operation.getType_Id() == Operation.EXPENSE) {
                                sourceBalanceValue += operation.getSumPerUnit() * operation.getQuantity();
                            }
                        }
                    }
                    sourceBalance.setText("(" + getResources().getString(R.string.balance) + ": " + Utils.formatDoubleView(sourceBalanceValue) + " " + curr + ")");
                    // For an expense, the total is labelled in the source account's currency. For
                    // income and transfers, the destination listener sets this label.
                    if (opType == Operation.EXPENSE){
                        totalcurr.setText(curr);
                    }
                    if (!isFistLoad) {
                        // The rate dialog is opened only for a transfer whose destination is
                        // already an account. Any other case drops the rate and recomputes the
                        // total unconverted.
                        if (destinationSpin.getSelectedItemPosition() != -1 && opType == Operation.TRANSFER){
                            if(destinationSpin.getSelectedItem() instanceof Account){
                            openSetCurrensyValueDialog();
                            }
                        }else {
                            CurrensyValue = -1;
                            calcTotal(sumperunit.getText(), quantity.getText());
                        }
                    }
                    isFistLoad = false;
                }
            }

            public void onNothingSelected(AdapterView<?> arg0) {
                // Do nothing.
            }
        });

        destinationSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            private boolean isFistLoad = true;

            public void onItemSelected(AdapterView<?> spinner, View view, int position, long id) {
                // Вызовы без представления пропускаются, кроме нулевой позиции
                if ((view == null) && (position != 0)) {
                    return;
                }
                Object item = spinner.getItemAtPosition(position);
                int opType = typeSpin.getSelectedItemPosition();
                if (item instanceof CategoryGroup) { // Группу выбрать нельзя
                    spinner.setSelection(1);
                } else if (opType == Operation.INCOME || opType == Operation.TRANSFER) {
                    // A category here means the destination spinner still holds a category adapter
                    // while the type is income or transfer. It is switched to accounts at the same
                    // position, and that selection comes back through this listener as an account.
                    if (item instanceof Category) {
                        destinationSpin.setAdapter(accountAd);
                        destinationSpin.setSelection(position);
                    } else {
                        Account acc = (Account)item;
                        String curr = getResources().getStringArray(R.array.currensyunitlistview)
                                [acc.getCurrensy_Id()];
                        double destBalanceValue = acc.getBalance();
                        // This mirrors the source listener: the stored operation's effect is
                        // removed from the shown balance of the account it touched.
                        if(operation.getId()!=-1) {
                            if (acc.equals(operation.getSource())) {
                                if (operation.getType_Id() == Operation.INCOME) {
                                    destBalanceValue -= operation.getSumPerUnit() * operation.getQuantity();
                                }else if (operation.getType_Id() == Operation.EXPENSE) {
                                    destBalanceValue += operation.getSumPerUnit() * operation.getQuantity();
                                }else if (operation.getType_Id() == Operation.TRANSFER) {
                                    destBalanceValue += operation.getSumPerUnit();
                                }
                            }else if (acc.equals(operation.getDestination())) {
                                if(operation.getType_Id() == Operation.TRANSFER){
                                    // currensy_sum -1 means no rate: the destination received the sum.
                                    destBalanceValue -= operation.getCurrensy_sum() == -1 ? operation.getSumPerUnit() : operation.getCurrensy_sum();
                                } else if (operation.getType_Id() == Operation.INCOME) {
                                    destBalanceValue -= operation.getSumPerUnit() * operation.getQuantity();
                                }
                            }
                        }
                        destBalance.setText("("+getResources().getString(R.string.balance)+": "+Utils.formatDoubleView(destBalanceValue)+" "+curr+")");
                        if(!isFistLoad) {
                            // For a transfer, any source selection triggers the rate dialog. That
                            // dialog returns at once with the rate cleared when both accounts
                            // share a currency.
                            if (sourceSpin.getSelectedItemPosition() != -1 && opType == Operation.TRANSFER) {
                                openSetCurrensyValueDialog();
                            }
                            else{
                                CurrensyValue = -1;
                                calcTotal(sumperunit.getText(), quantity.getText());
                            }
                        }
                        // A converted transfer total is in the destination's currency, so the
                        // label follows the destination account.
                        totalcurr.setText(curr);
                        isFistLoad = false;
                    }
                }
            }

            public void onNothingSelected(AdapterView<?> arg0) {
                // Do nothing.
            }
        });
        inSaveState = false;
        return mainLayout;
    }

    /**
     * Switches the whole form to one type. The type is selected without the touch flag set, so its
     * listener ignores the change. The matching adapters, add-dialog listeners and labels are
     * installed. A transfer hides the quantity and sets it to 1, which makes the sum the whole
     * amount. A null position selects -1, meaning nothing is selected.
     */
    private void setupCombos(int opType, Integer selectedSourcePosition, Integer selectedDestPosition){
        typeSpin.setSelection(opType,false);
        switch (opType) {
            case Operation.EXPENSE:
                sourceSpin.setAdapter(accountAd);
                destinationSpin.setAdapter(expenseCategoryAd);
                // openAddAccountDialog and openAddCategoryDialog are field initializers, so they
                // already exist when onCreateView calls this.
                addSourceButton.setOnClickListener(openAddAccountDialog);
                addDestButton.setOnClickListener(openAddCategoryDialog);
                quantity.setVisibility(View.VISIBLE);
                quantLabel.setVisibility(View.VISIBLE);
                sumLabel.setText(R.string.sumperunit);
                break;
            case Operation.INCOME:
                sourceSpin.setAdapter(incomeCategoryAd);
                destinationSpin.setAdapter(accountAd);
                addSourceButton.setOnClickListener(openAddCategoryDialog);
                addDestButton.setOnClickListener(openAddAccountDialog);
                quantity.setVisibility(View.VISIBLE);
                quantLabel.setVisibility(View.VISIBLE);
                sumLabel.setText(R.string.sumperunit);
                break;
            case Operation.TRANSFER:
                sourceSpin.setAdapter(accountAd);
                destinationSpin.setAdapter(accountAd);
                addSourceButton.setOnClickListener(openAddAccountDialog);
                addDestButton.setOnClickListener(openAddAccountDialog);
                quantity.setVisibility(View.INVISIBLE);
                quantLabel.setVisibility(View.INVISIBLE);
                sumLabel.setText(R.string.transfersum);
                sumperunit.requestFocus();
                quantity.setText("1");
                break;
        }
        if(selectedSourcePosition!=null){
            sourceSpin.setSelection(selectedSourcePosition);
        } else {
            sourceSpin.setSelection(-1, false);
        }
        if(selectedDestPosition!=null){
            destinationSpin.setSelection(selectedDestPosition);
        } else {
            destinationSpin.setSelection(-1, false);
        }
    }
    
    

    /**
     * Maps a stored source or destination id to a spinner position. combo_type 0 means the source
     * and any other value means the destination. Transfers, and any type that is neither expense
     * nor income, use the account adapter for both sides.
     */
    private int getComboPosition(int opType,int combo_type,int objectId){
        int result;
        switch (opType) {
            case Operation.EXPENSE:
                result = combo_type==0?accountAd.getPositionById(objectId):expenseCategoryAd.getPositionById(objectId);
                break;
            case Operation.INCOME:
                result = combo_type==0?incomeCategoryAd.getPositionById(objectId):accountAd.getPositionById(objectId);
                break;
            default:
                result = accountAd.getPositionById(objectId);
                break;
        }
        return result;
    }

    /**
     * Shows and returns sum × quantity × rate, with the rate applied only when CurrensyValue is
     * not -1. For example, 12.5 and 2 with a rate of 1.2 gives 30. An empty sum, a lone "." or an
     * empty quantity shows "0" and returns -1.
     */
    private double calcTotal(CharSequence sumperunit, CharSequence quantity) {
        double sum = 0;
        if (sumperunit.length() > 0 && !sumperunit.toString().equals(".") && quantity.length() > 0) {
            sum = 0;
            double quant = 1;
            try {
                // If the sum fails to parse, the quantity is never read, so the result is 0 × 1.
                // If only the quantity fails, it stays 1 and the total equals the sum.
                sum = Double.valueOf(sumperunit.toString());
                quant = Double.valueOf(quantity.toString());
            } catch (Exception e) {
            }
            sum = sum * quant;
            if (CurrensyValue != -1) {
                sum = sum * CurrensyValue;
            }
            total.setText(Utils.formatDoubleView(sum));
        } else {
            total.setText("0");
            sum = -1;
        }
        return sum;
    }
    /**
     * Both spinners must hold Accounts, because both selections are cast. The total is first
     * recomputed with the current rate. Equal currency ids clear the rate. Otherwise a dialog asks
     * for the rate, and cancelling it keeps whatever rate was set before.
     */
    private void openSetCurrensyValueDialog(){
        final Account sourceAcc = (Account) sourceSpin.getSelectedItem();
        Account destAcc = (Account) destinationSpin.getSelectedItem();
        calcTotal(sumperunit.getText(),quantity.getText());
        if (sourceAcc.getCurrensy_Id() != destAcc.getCurrensy_Id()) {
            final Dialog curr_dial = new Dialog(getActivity());
            curr_dial.requestWindowFeature(Window.FEATURE_NO_TITLE);
            curr_dial.setContentView(R.layout.currensy_transfer_dialog);
            
            final RadioButton transCheckBox = (RadioButton) curr_dial.findViewById(R.id.ConvertTextBox);
            final RadioButton transReversCheckBox = (RadioButton) curr_dial.findViewById(R.id.ReverseConvertTextBox);
            final EditText cValue = (EditText) curr_dial.findViewById(R.id.CurrensyValueTextBox);
            TextView currFor = (TextView) curr_dial.findViewById(R.id.CurrensyForTextBox);
            TextView currRevFor = (TextView) curr_dial.findViewById(R.id.CurrensyReveField);
            String source_curr = getResources().getStringArray(R.array.currensyunitlistview)[sourceAcc.getCurrensy_Id()];
            String dest_curr = getResources().getStringArray(R.array.currensyunitlistview)[destAcc.getCurrensy_Id()];
            // The two radio labels let the rate be entered in either direction: "1 source = x
            // destination" or "1 destination = x source".
            transCheckBox.setText("1 " + source_curr + " = ");
            transReversCheckBox.setText("1 " + dest_curr + " = ");
            currFor.setText(dest_curr);
            currRevFor.setText(source_curr);

            Button cancelBut = (Button) curr_dial.findViewById(R.id.CurrTransCancelButton);
            cancelBut.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                    curr_dial.cancel();
                }
            });

            Button saveBut = (Button) curr_dial.findViewById(R.id.CurrTranseSaveButton);
            saveBut.setOnClickListener(new Button.OnClickListener() {
                public void onClick(@SuppressWarnings("hiding") View v) {

                    double rate = 0;
                    try {
                        rate = Double.valueOf(cValue.getText().toString());
                    } catch (NumberFormatException e) {
                    }
                    // An empty rate, a lone "." or 0 converts nothing and is refused.
                    if (rate > 0) {
                        if (transCheckBox.isChecked()) {
                            CurrensyValue = rate;
                        } else {
                            // A reverse rate is inverted to the source-to-destination direction
                            // that calcTotal expects. For example, entering 4 gives 0.25, so 100
                            // in the source currency becomes 25.
                            CurrensyValue = 1.0 / rate;
                        }
                        calcTotal(sumperunit.getText(),quantity.getText());
                        curr_dial.dismiss();
                    } else {
                        Toast.makeText(v.getContext(), R.string.validDialog, Toast.LENGTH_LONG).show();
                    }
                }
            });
            curr_dial.show();
        } else {
            CurrensyValue = -1;
            calcTotal(sumperunit.getText(), quantity.getText());
        }
    }

    private Button.OnClickListener openAddAccountDialog = new Button.OnClickListener() {
        public void onClick(View v) {
            Intent addAccountIntent = new Intent(getActivity(), AddEditAccountDialog.class);
            // The clicked button's view id is sent under "typeId". For transfers, onActivityResult
            // reads that key from the result to decide which spinner receives the new account.
            addAccountIntent.putExtra("typeId", v.getId());
            startActivityForResult(addAccountIntent, AddEditAccountDialog.ADD_ACCOUNT_RESULT);
        }
    };

    final Button.OnClickListener openAddCategoryDialog = new Button.OnClickListener() {
        public void onClick(View v) {
            Intent addCategoryIntent = new Intent(getActivity(), AddCategoryDialog.class);
            // The add-category screen gets the current type position under "operationType".
            addCategoryIntent.putExtra("operationType", typeSpin.getSelectedItemPosition());
            startActivityForResult(addCategoryIntent, AddCategoryDialog.ADD_CATEGORY_RESULT);
        }
    };

    /**
     * Only RESULT_OK is handled. The new item's id is looked up in the adapter for the current
     * type, and the matching spinner is set to that position. That selection runs the spinner
     * listener, which updates balances, the rate and the total. A new category during a transfer
     * matches no case and selects nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes: 325 calculator, 745 new category, 746 new account.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == AddCategoryDialog.ADD_CATEGORY_RESULT) {
                int newItemId = data.getExtras().getInt("psv.apps.expmanager.id");
                int pos = 0;
                switch (typeSpin.getSelectedItemPosition()) {
                    case Operation.EXPENSE:
                        pos = expenseCategoryAd.getPositionById(newItemId);
                        destinationSpin.setSelection(pos);
                        break;
                    case Operation.INCOME:
                        pos = incomeCategoryAd.getPositionById(newItemId);
                        sourceSpin.setSelection(pos);
                        break;
                }

            } else if (requestCode == AddEditAccountDialog.ADD_ACCOUNT_RESULT) {
                int newItemId = data.getExtras().getInt("psv.apps.expmanager.id");
                int pos = 0;
                switch (typeSpin.getSelectedItemPosition()) {
                    case Operation.EXPENSE:
                        pos = accountAd.getPositionById(newItemId);
                        sourceSpin.setSelection(pos);
                        break;
                    case Operation.INCOME:
                        pos = accountAd.getPositionById(newItemId);
                        destinationSpin.setSelection(pos);
                        break;
                    case Operation.TRANSFER:
                        int typeId = data.getExtras().getInt("typeId");
                        switch (typeId) {
                            case R.id.AddSourceButton:
                                pos = accountAd.getPositionById(newItemId);
                                sourceSpin.setSelection(pos);
                                break;
                            case R.id.AddDestinationButton:
                                pos = accountAd.getPositionById(newItemId);
                                destinationSpin.setSelection(pos);
                                break;
                        }
                        break;
                }
            } else if (requestCode == CalcActivity.CALC_RESULT) {
                // Setting the text fires the sum watcher, so the total is recomputed with the
                // calculator's value.
                sumperunit.setText(Utils.formatDoubleEdit(data.getExtras().getDouble(
                        "calcResult")));
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Writes the form into the same Operation object loaded in onCreate and returns it. It returns
     * null after showing a toast when validation fails, or when a transfer uses the same object id
     * on both sides. Callers must handle null.
     */
    public Operation buildOperation() {

        if (isDialogValid()) {
            int type = typeSpin.getSelectedItemPosition();
            DataObject sourceObj = (DataObject) sourceSpin.getSelectedItem();
            // The check compares only the ids of the two selected objects, so two different
            // accounts always pass.
            if(type >= Operation.TRANSFER && sourceObj.getId() == ((DataObject)destinationSpin.getSelectedItem()).getId()){
                Toast.makeText(getActivity(), R.string.destmustbe, Toast.LENGTH_LONG).show();
            } else {
                Date selDate = Utils.viewStringToDate(dateTB.getText().toString());
                operation.setDate(selDate);
                operation.setType_Id(typeSpin.getSelectedItemPosition());
                operation.setSource_Id(sourceObj.getId());
                operation.setDestination_Id(((DataObject) destinationSpin.getSelectedItem()).getId());
                // These parses succeed because isDialogValid has just put a number into any field
                // that failed to parse.
                operation.setQuantity(Double.valueOf(quantity.getText().toString()));
                operation.setSumPerUnit(Double.valueOf(sumperunit.getText().toString()));
                operation.setComment(comment.getText().toString());
                // When a rate is set, the converted total from calcTotal is stored. For example, a
                // sum of 100 with quantity 1 and rate 2.5 stores 250, which onCreateView later
                // divides back to 2.5. Without a rate, -1 is stored.
                if (CurrensyValue != -1) {
                    double cv = calcTotal(sumperunit.getText(), quantity.getText());
                    operation.setCurrensy_sum(cv);
                } else {
                    operation.setCurrensy_sum(CurrensyValue);
                }
                if (operation.getId() == -1) {
                    // A new operation has no prior record, so any old operation attached earlier
                    // is dropped.
                    operation.setOldOperation(null);
                }
                return operation;
            }
        } else {
            Toast.makeText(getActivity(), R.string.validDialog, Toast.LENGTH_LONG).show();
        }
        return null;
    }

    /**
     * Requires both numbers and a selection in both spinners; -1 means nothing is selected, as
     * after setupCombos with null positions. A sum that does not parse is replaced with "0", a
     * quantity with "1" (as calcTotal counts it), and both still pass.
     */
    private boolean isDialogValid() {
        boolean isValid = false;
        if (quantity.getText().length() != 0 && sumperunit.getText().length() != 0
                && sourceSpin.getSelectedItemPosition() != -1
                && destinationSpin.getSelectedItemPosition() != -1) {
            isValid = true;
            try {
                Double.parseDouble(sumperunit.getText().toString());
            } catch (NumberFormatException e) {
                sumperunit.setText("0");
            }
            try {
                Double.parseDouble(quantity.getText().toString());
            } catch (NumberFormatException e) {
                quantity.setText("1");
            }

        }
        return isValid;
    }
    
    /**
     * Returns null unless a scheduled operation was loaded. In that case it is the date before any
     * edit, because buildOperation changes the operation's date.
     */
    public Date getOriginalDate(){
        return originalDate;
    }
}
