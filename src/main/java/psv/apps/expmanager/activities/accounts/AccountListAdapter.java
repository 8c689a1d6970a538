/*
 * Builds a grouped account list: adapterList is sorted, then a separator pseudo-account with a
 * negative id is placed before the first account of each currency. Each separator carries the
 * summed balance of the following accounts that are included in totals. getView inflates a
 * different row for each kind, and the radio button on an account row makes that account the
 * default, both in AccountTable and in memory. notifyDataSetChanged rebuilds the grouping each
 * time, so the totals and the order follow any change to adapterList.
 */
package psv.apps.expmanager.activities.accounts;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import psv.apps.expmanager.ExpManApp;
import psv.apps.expmanager.R;
import psv.apps.expmanager.core.bisnessobjects.Account;
import psv.apps.expmanager.core.bisnessobjects.Currensy;
import psv.apps.expmanager.core.classmodel.DataObjectListAdapter;
import psv.apps.expmanager.core.utils.Utils;
import psv.apps.expmanager.database.tables.AccountTable;

public class AccountListAdapter extends DataObjectListAdapter<Account> {

    /**
     * Flattened rows, with separators placed among the accounts; getCount, getItem and getItemId
     * read this list, not adapterList.
     */
    private ArrayList<Account> mData = new ArrayList<Account>();
    /**
     * Currency ids that already have a separator in mData.
     */
    private List<Integer> mSeparatorsSet = new ArrayList<Integer>();
    /**
     * True while a row is being bound, so that setChecked during binding does not fire
     * setDefaultAccount.
     */
    boolean isDrawing;

    public AccountListAdapter(Context context) {
        super(context, R.layout.accountrow, true);
        reloadSeparatorItems();
    }

    private void reloadSeparatorItems() {
        mData.clear();
        mSeparatorsSet.clear();
        Account sep = null;
        // Sorted under the list's lock, using Account's own ordering, before the rows are rebuilt.
        synchronized (adapterList) {
            Collections.sort(adapterList);
        }
        for (Account acc : adapterList) {
            // A currency gets a separator only the first time it is seen. sep always points to the
            // separator created most recently, which is this currency's when its accounts follow
            // one another after sorting.
            if (!mSeparatorsSet.contains(acc.getCurrensy_Id())) {
                sep = new Account();
                // Ids are always -2 or lower and never -1: the first separator gets (0+2)*-1 = -2,
                // and a separator added when mData holds 3 rows gets -5. The negative sign is what
                // getItemViewType uses to detect separators.
                sep.setId((mData.size() + 2) * -1);
                sep.setBalance(0);
                sep.setCurrensy_Id(acc.getCurrensy_Id());
                mSeparatorsSet.add(acc.getCurrensy_Id());
                mData.add(sep);
            }
            mData.add(acc);
            if (acc.isTotalInclude()) {
                // Only accounts flagged for totals add to the separator's balance; the rest are
                // listed but not counted.
                sep.setBalance(sep.getBalance() + acc.getBalance());
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        return (getItem(position).getId() < 0 ? TYPE_SEPARATOR : TYPE_ITEM);
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_MAX_COUNT;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Account getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return mData.get(position).getId();
    }

    @Override
    public boolean isEnabled(int position) {
        // Separator rows cannot be clicked or selected.
        return getItemViewType(position) != TYPE_SEPARATOR;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        isDrawing = true;
        final int type = getItemViewType(position);
        RowViewHolder holder;

        // The view types reported above ensure a recycled convertView always matches this row's
        // type, so the cached holder fits the row.
        if (convertView == null) {
            holder = new RowViewHolder();
            switch (type) {
            case TYPE_ITEM:
                convertView = mInflater.inflate(R.layout.accountrow, null);
                holder.Name = (TextView) convertView
                        .findViewById(R.id.AccountNameField);
                holder.Balance = (TextView) convertView
                        .findViewById(R.id.AccountBalanceField);
                holder.Currensy = (TextView) convertView
                        .findViewById(R.id.AccountCurrField);
                holder.isDefault = (RadioButton) convertView
                        .findViewById(R.id.AccountIsDefRadioBut);
                break;
            case TYPE_SEPARATOR:
                convertView = mInflater.inflate(R.layout.accounttotalrow, null);
                holder.Balance = (TextView) convertView
                        .findViewById(R.id.AccountTotalBalanceField);
                holder.Currensy = (TextView) convertView
                        .findViewById(R.id.AccountTotalCurrField);
                break;
            }

            convertView.setTag(holder);
        } else {
            holder = (RowViewHolder) convertView.getTag();
        }
        
        final Account item = mData.get(position);
        if (item != null) {
            switch (type) {
            case TYPE_ITEM:
                holder.Name.setText(item.getName());
                holder.Balance.setText(Utils.formatDoubleView(item.getBalance()));
                holder.Currensy.setText(Currensy.getView(item.getCurrensy_Id()));
                // A recycled row still has the listener of its previous account, so this
                // setChecked can fire it. isDrawing being true suppresses that call before the new
                // listener is attached.
                holder.isDefault.setChecked(item.isDefault());
                holder.isDefault
                        .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                            @Override
                            public void onCheckedChanged(
                                    CompoundButton buttonView, boolean isChecked) {
                                if (!isDrawing) {
                                    setDefaultAccount(item, isChecked);
                                }
                            }
                        });
                break;
            case TYPE_SEPARATOR:
                holder.Balance.setText(Utils.formatDoubleView(item.getBalance()));
                holder.Currensy.setText(Currensy.getView(item.getCurrensy_Id()));
                break;
            }
            // Reset only when the item is non-null; otherwise it stays true until the next
            // successful bind.
            isDrawing = false;
        }
        
        return convertView;
    }

    /**
     * Unchecking does nothing. Checking saves the default in the database and then updates the
     * flags on the Account objects in mData. These are the same objects held in adapterList, so
     * the flags survive the rebuild that notifyDataSetChanged performs.
     */
    private void setDefaultAccount(Account item, boolean isChecked) {
        if (isChecked) {
            ExpManApp.self().getDb().getDataTable(AccountTable.class)
                    .setDefault(item.getId());
            for (Account acc : mData) {
                if (acc.getId() == item.getId()) {
                    acc.setDefault(true);
                } else {
                    acc.setDefault(false);
                }
            }
            this.notifyDataSetChanged();
        }
    }

    private static class RowViewHolder {
        public TextView Name;
        public TextView Balance;
        public TextView Currensy;
        public RadioButton isDefault;
    }

    @Override
    public void notifyDataSetChanged() {
        // Rebuilt before super so that redrawn views read the new rows and separator totals.
        reloadSeparatorItems();
        super.notifyDataSetChanged();
    }

}
