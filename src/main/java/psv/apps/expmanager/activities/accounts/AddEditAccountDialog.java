/*
 * A form for adding or editing one account. onCreate fills the fields from the stored account when
 * an edit id is given; otherwise it creates a new Account with id -1. Saving validates the input
 * and checks that the name is available, copies the fields into the account, and then either adds
 * it or updates it. When a new account is added, its id and the incoming typeId are returned to
 * the caller as RESULT_OK.
 */
package psv.apps.expmanager.activities.accounts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import psv.apps.expmanager.R;
import psv.apps.expmanager.core.bisnessobjects.Account;
import psv.apps.expmanager.core.classmodel.ActionBarActivity;
import psv.apps.expmanager.core.utils.Utils;
import psv.apps.expmanager.database.tables.AccountTable;

public class AddEditAccountDialog extends ActionBarActivity {

    private EditText nameEditText;
    private Spinner currensySpinner;
    private CheckBox accountIsTotalInclude;
    private int typeId;
    private EditText balanceEditText;

    private Account account;
    public static final int ADD_ACCOUNT_RESULT = 746;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_edit_account_dialog);
        
        nameEditText = (EditText) findViewById(R.id.AccountNameTextBox);
        currensySpinner = (Spinner) this
                .findViewById(R.id.AccountCurrensySpinner);
        accountIsTotalInclude = (CheckBox) findViewById(R.id.AccountIsTotalInclude);
        ArrayAdapter<CharSequence> currAdapter = ArrayAdapter
                .createFromResource(this, R.array.currensyunitlist,
                        R.layout.spinner_item);
        currAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        currensySpinner.setAdapter(currAdapter);
        balanceEditText = (EditText) findViewById(R.id.AccountBalanceTextBox);
        
        // -1 means add mode; any other value is looked up in the account object list.
        int accountId = getEditObjectId();
        // Not used by the form itself; it is returned unchanged in the result of an add.
        typeId = getIntent().getIntExtra("typeId", -1);
        
        if (accountId != -1) {
            account = getDb().getObjectList(Account.class)
                    .getItemById(accountId);
            setTitle(R.string.editaccount);
            nameEditText.setText(account.getName());
            // The currency id is the spinner position (it is saved the same way below), so the
            // order of currensyunitlist defines the ids.
            currensySpinner.setSelection(account.getCurrensy_Id());
            balanceEditText.setText(Utils.formatDoubleEdit(account
                    .getStartBalance()));
            accountIsTotalInclude.setChecked(account.isTotalInclude());
        } else {
            setTitle(R.string.addaccount);
            balanceEditText.setText("0");
            account = new Account();
            account.setId(-1);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.savecancelmenu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.okmenuitem:
            if (isDialogValid()) {
                String newName = nameEditText.getText().toString().trim();
                // Snapshot taken before any field changes, so the update can be given the
                // account's previous state through setOldAccount.
                Account oldAccount = account.copy();
                // The save goes ahead when the trimmed name equals the current name (an edit
                // without a rename), or when checkName returns true whatever the id is. Otherwise
                // the name-exists message is shown and the form stays open.
                if ((account.getId() == -1 && getDb().getDataTable(
                        AccountTable.class).checkName(newName))
                        || newName.equals(account.getName())
                        || (account.getId() != -1 && getDb().getDataTable(
                                AccountTable.class).checkName(newName))) {
                    account.setName(newName);
                    // This cannot fail to parse, because isDialogValid has already replaced
                    // unparsable text with "0".
                    account.setStartBalance(Double.valueOf(balanceEditText
                            .getText().toString()));
                    account.setCurrensy_Id(currensySpinner
                            .getSelectedItemPosition());
                    account.setTotalInclude(accountIsTotalInclude.isChecked());
                    if (account.getId() == -1) {
                        getDb().addObject(account);
                        Intent data = new Intent();
                        // The id is read after addObject, so the result carries the id that
                        // addObject left on the object.
                        data.putExtra("psv.apps.expmanager.id", account.getId());
                        data.putExtra("typeId", typeId);
                        this.setResult(Activity.RESULT_OK, data);
                    } else {
                        account.setOldAccount(oldAccount);
                        getDb().updateObject(account);
                    }
                    Toast.makeText(AddEditAccountDialog.this, R.string.success,
                            Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    Toast.makeText(AddEditAccountDialog.this, R.string.nameexist,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(AddEditAccountDialog.this,
                        R.string.validDialog, Toast.LENGTH_SHORT).show();
            }
            break;
        case R.id.cancelmenuitem:
        case android.R.id.home:
            finish();
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns false for an empty trimmed name or an empty balance. A balance that does not parse,
     * such as "1,5", is reset to "0" and still counts as valid, so it is saved as 0.
     */
    private boolean isDialogValid() {
        if (this.nameEditText.getText().toString().trim().length() == 0
                || balanceEditText.getText().length() == 0) {
            return false;
        }
        try {
            Double.parseDouble(balanceEditText.getText().toString());
        } catch (NumberFormatException e) {
            balanceEditText.setText("0");
        }

        return true;
    }

}
