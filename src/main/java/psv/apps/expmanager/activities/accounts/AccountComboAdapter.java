/*
 * Spinner adapter over accounts that can also find which account is marked as default.
 */
package psv.apps.expmanager.activities.accounts;

import android.content.Context;

import psv.apps.expmanager.core.bisnessobjects.Account;
import psv.apps.expmanager.core.classmodel.DataObjectComboAdapter;

public class AccountComboAdapter extends DataObjectComboAdapter<Account> {

    public AccountComboAdapter(Context context) {
        super(context);
    }

    /**
     * Scans adapterList in order and returns the index of the first default account, or -1 when
     * none is default or the list is empty.
     */
    public int getDefaultAccountPosition() {
        int position = -1;
        for (Account acc : adapterList) {
            if (acc.isDefault()) {
                position = adapterList.indexOf(acc);
                break;
            }
        }
        return position;
    }

}
