/*
 * Stores and loads the app's accounts in the ACCOUNTS table through the inherited db, and keeps
 * two in-memory views in step: the inherited list of Account objects and a map from account id to
 * name and currency. The stored BALANCE is only the start balance; loadDataList derives each
 * account's actual balance from the non-scheduled operations. Changing an account's currency also
 * recalculates the clear sums of budgets in the old and new currency, and every change notifies
 * receivers.
 */
package psv.apps.expmanager.database.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.util.SparseArray;

import psv.apps.expmanager.ExpManApp;
import psv.apps.expmanager.core.bisnessobjects.Account;
import psv.apps.expmanager.core.bisnessobjects.Budget;
import psv.apps.expmanager.core.bisnessobjects.Operation;
import psv.apps.expmanager.core.classmodel.DataObjectList;
import psv.apps.expmanager.core.classmodel.DataTable;
import psv.apps.expmanager.core.utils.Utils;

public class AccountTable extends DataTable<Account> {
	private static AccountTable instance;
	/**
	 * Maps account id to {decoded name, currency id as a string}; it is filled on add, update and
	 * load, and cleared for an id on delete.
	 */
	private SparseArray<String[]> nameRepository = new SparseArray<>();
	
	private AccountTable() {}
	
	public static AccountTable getInstance() {
		if(instance == null) {
			instance = new AccountTable();
		}
		return instance;
	}
	
	@Override
	public void clear() { }
	
	@Override
	public int addObject(Account object, boolean inTransaction) {
		ContentValues cv = new ContentValues();
		// With inTransaction the object's own id is written, so the row keeps a given id;
		// otherwise the database assigns one.
		if(inTransaction) cv.put("ID", object.getId());
		// Apostrophes are stored as "&#039" so names can sit inside quoted SQL literals.
		// loadDataList turns them back.
		cv.put("NAME", object.getName().replace("'", "&#039"));
		cv.put("BALANCE", object.getStartBalance());
		cv.put("CURRENSY_ID", object.getCurrensy_Id());
		cv.put("ISDEFAULT", Utils.BoolToInt(object.isDefault()));
		cv.put("ISTOTALINCLUDE", Utils.BoolToInt(object.isTotalInclude()));
		
		int index = (int) db.insert("ACCOUNTS", cv);
		object.setId(index);
		nameRepository.put(index, new String[]{object.getName(), String.valueOf(object.getCurrensy_Id())});
		// Inside a transaction the balance, list and notifications are skipped and left to the
		// caller.
		if(!inTransaction) {
			object.setBalance(object.getStartBalance());
			if(list != null) list.add(object);
			Utils.notifyReceivers(Account.class);
		}
		return index;
	}
	
	@Override
	public void updateObject(Account account) {
		db.update("UPDATE ACCOUNTS SET NAME='" + account.getName().replace("'", "&#039") +
				"', BALANCE='" + account.getStartBalance() +
				"', ISTOTALINCLUDE='" + Utils.BoolToInt(account.isTotalInclude()) +
				"' , CURRENSY_ID='" + account.getCurrensy_Id() +
				"' WHERE ID='" + account.getId() + "'");
		nameRepository.put(account.getId(), new String[]{account.getName(), String.valueOf(account.getCurrensy_Id())});
		// Budgets are recalculated before the reload so that listeners notified below see the new
		// clear sums.
		updateBudgetsClearSum(account);
		// A full reload is used because the actual balance is only computed in the select query.
		loadDataList();
		Utils.notifyReceivers(Operation.class);
		Utils.notifyReceivers(Account.class);
		Utils.updateWidget();
	}
	
	/**
	 * Refuses to delete when any operation moves money out of or into this account, or any budget
	 * lists it; it then throws SQLException after closing both cursors. The budget test looks for
	 * "[id]", so id 5 matches "[5]" but not "[15]".
	 */
	@Override
	public void deleteObject(Account object) {
		// TYPE_ID: 0 = expense, 1 = income, 2 = transfer
		Cursor existInOperations = db.select("SELECT ID FROM OPERATIONS WHERE " +
				"(SOURCE_ID = '" + object.getId() + "' AND TYPE_ID = 0) OR " +
				"(DESTINATION_ID = '" + object.getId() + "' AND TYPE_ID = 1) OR " +
				"((SOURCE_ID = '" + object.getId() + "' OR DESTINATION_ID = '" + object.getId() + "') AND TYPE_ID = 2)");
		Cursor existInBudgets = db.select("SELECT ID FROM BUDGETS WHERE ACCOUNTS LIKE '%[" + object.getId() + "]%'");
		if(!existInOperations.moveToFirst() && !existInBudgets.moveToFirst()) {
			db.delete("DELETE FROM ACCOUNTS WHERE ID = '" + object.getId() + "'");
			if(list != null) list.remove(object);
			nameRepository.remove(object.getId());
		} else {
			existInOperations.close();
			existInBudgets.close();
			throw new SQLException();
		}
		existInOperations.close();
		existInBudgets.close();
		Utils.notifyReceivers(Account.class);
		Utils.updateWidget();
	}
	
	@Override
	public DataObjectList<Account> loadDataList() {
		Account selectedAccount;
		Cursor c;
		if(list == null) list = new DataObjectList<>();
		else list.clear();
		// Example: start balance 100, an expense of 20 with count 2, and an incoming transfer with
		// CURRENSY_SUM 30 and count 1 give 100 - 40 + 30 = 90. A CURRENSY_SUM of -1 means the
		// plain SUM is used for the incoming side.
		c = db.select("SELECT ID, NAME, BALANCE AS STARTBALANCE, ISDEFAULT, ISTOTALINCLUDE, (BALANCE - ifnull(EXPSUM, 0) + ifnull(INSUM, 0)) AS ACTUALBALANCE, CURRENSY_ID FROM ACCOUNTS AS A " +
				"LEFT JOIN (SELECT SOURCE_ID,  SUM(SUM * COUNT) AS EXPSUM FROM OPERATIONS WHERE ISSCHEDULED='0' AND (TYPE_ID = '0' OR TYPE_ID = '2') GROUP BY SOURCE_ID) AS E ON A.ID = E.SOURCE_ID " +
				"LEFT JOIN (SELECT DESTINATION_ID, SUM(CASE WHEN CURRENSY_SUM = -1 THEN SUM * COUNT ELSE CURRENSY_SUM * COUNT END) AS INSUM FROM OPERATIONS WHERE ISSCHEDULED='0' AND (TYPE_ID = '1' OR TYPE_ID = '2') GROUP BY DESTINATION_ID) AS E ON A.ID = E.DESTINATION_ID " +
				"ORDER BY CURRENSY_ID, NAME");
		// The list is rebuilt while holding its lock, so code that also locks on it never sees a
		// half-filled list.
		synchronized (list) {
			if(c != null && c.moveToFirst()) do {
				selectedAccount = new Account();
				selectedAccount.setId(c.getInt(c.getColumnIndex("ID")));
				selectedAccount.setName(c.getString(c.getColumnIndex("NAME")).replace("&#039","'"));
				selectedAccount.setStartBalance(c.getDouble(c.getColumnIndex("STARTBALANCE")));
				selectedAccount.setBalance(c.getDouble(c.getColumnIndex("ACTUALBALANCE")));
				selectedAccount.setCurrensy_Id(c.getInt(c.getColumnIndex("CURRENSY_ID")));
				selectedAccount.setDefault(c.getInt(c.getColumnIndex("ISDEFAULT")) != 0);
				selectedAccount.setTotalInclude(c.getInt(c.getColumnIndex("ISTOTALINCLUDE")) != 0);
				list.add(selectedAccount);
				nameRepository.put(selectedAccount.getId(), new String[] {selectedAccount.getName(),	String.valueOf(selectedAccount.getCurrensy_Id())});
			} while(c.moveToNext());
		}
		c.close();
		return list;
	}
	
	private void updateBudgetsClearSum(Account newAccount) {
		// Runs only when an old snapshot of the account exists and the currency differs; the
		// snapshot is cleared at the end so a later update does not repeat the work.
		if((newAccount.getOldAccount() != null &&
				 newAccount.getCurrensy_Id() != newAccount.getOldAccount().getCurrensy_Id())) {
			DataObjectList<Budget> budgetList = db.getDataTable(BudgetTable.class).loadDataList();
			db.beginTransaction();
			try {
				Double sum;
				Double old_clear_sum;
				Double new_clear_sum;
				for(Budget b : budgetList) {
					if(b.getCurrency() == newAccount.getCurrensy_Id() ||
							b.getCurrency() == newAccount.getOldAccount().getCurrensy_Id()) {
						sum = b.getSumPerUnit();
						old_clear_sum = b.getClearSum();
						new_clear_sum = BudgetTable.getClearSum(b.getFilter());
						db.update("UPDATE BUDGETS SET CLEAR_SUM = '" + (new_clear_sum) + "' WHERE ID='" + b.getId() + "'");
						b.setClearSum(new_clear_sum);
						if(b.isNotifyExceeded()) {
							// Notifies only when the clear sum crosses the budget's limit. With
							// sum 100, old 90 and new 110 it notifies, but with old 120 the limit
							// was already passed and it does not. Negative limits are handled the
							// same way with the signs reversed.
							if(sum > 0.0 && old_clear_sum <= sum && new_clear_sum > sum ||
									sum < 0.0 && old_clear_sum >= sum && new_clear_sum < sum)
								BudgetTable.notifyExeeded(ExpManApp.self(), b.getId(), b.getName());
						}
					}
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			// The budget table's cached list is reloaded after the transaction ends.
			db.getDataTable(BudgetTable.class).loadDataList();
			newAccount.setOldAccount(null);
		}
	}
	
	/**
	 * The two updates run outside a transaction; an id that matches no row leaves no default
	 * account.
	 */
	public void setDefault(int id) {
		db.update("UPDATE ACCOUNTS SET ISDEFAULT='0'");
		db.update("UPDATE ACCOUNTS SET ISDEFAULT='1' WHERE ID = '" + id + "'");
	}
	
	/**
	 * Returns true when the name is free; the lookup uses the encoded form that is stored in the
	 * table.
	 */
	public boolean checkName(String name) {
		boolean result;
		Cursor c = db.select("SELECT ID FROM ACCOUNTS WHERE NAME='" + name.replace("'","&#039") + "'");
		if(c != null && c.moveToFirst()) {
			c.close();
			result = false;
		}else{
			c.close();
			result = true;
		}
		return result;
	}
	
	/**
	 * Returns the map itself, so changes the caller makes affect this table's cache.
	 */
	public SparseArray<String[]> getNameRepository() {
		return nameRepository;
	}
}
