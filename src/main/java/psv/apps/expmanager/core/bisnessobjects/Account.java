/*
 * Holds one account's data: current and start balances, a currency id, a default flag, an
 * include-in-total flag, and a link to another Account. It is stored through the AccountTable
 * singleton. Accounts sort by currency id first and then by name ignoring case, and copy builds a
 * new unsaved duplicate.
 */
package psv.apps.expmanager.core.bisnessobjects;

import psv.apps.expmanager.core.classmodel.DataObject;
import psv.apps.expmanager.database.tables.AccountTable;

public class Account extends DataObject {

    private double balance;
    private int currensy_id;
    private double startBalance;
    private boolean isDefault;

    private boolean totalInclude;
    private Account oldAccount;

    @Override
    public AccountTable getDataTable() {
        return AccountTable.getInstance();
    }
	
	public void setBalance(double balance) {
		this.balance = balance;
	}

	public double getBalance() {
		return balance;
	}

	public void setCurrensy_Id(int currensyID) {
		this.currensy_id = currensyID;
	}

	public int getCurrensy_Id() {
		return currensy_id;
	}

    public void setStartBalance(double startBalance) {
        this.startBalance = startBalance;
    }

    public double getStartBalance() {
        return startBalance;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public void setTotalInclude(boolean include){
        this.totalInclude = include;
    }

    public boolean isTotalInclude(){
        return totalInclude;
    }

    @Override
	public int compareTo(DataObject another) {
        Account otherAccount = (Account)another;
        // Currency id decides first: ids 1 and 2 give -1. Equal ids fall back to the names, so
        // "bank" sorts before "Cash". An argument that is not an Account throws ClassCastException
        // on the cast.
        return currensy_id > otherAccount.getCurrensy_Id() ? 1:
            (currensy_id < otherAccount.getCurrensy_Id() ? -1:
            name.compareToIgnoreCase(otherAccount.getName()));
	}

    public Account getOldAccount() {
        return oldAccount;
    }

    public void setOldAccount(Account oldAccount) {
        this.oldAccount = oldAccount;
    }

    /**
     * The copy's balance is set from startBalance, not from the current balance. Its own
     * startBalance keeps the default 0. The id is -1, the default flag is false, and oldAccount is
     * not carried over.
     */
    public Account copy(){
        Account newAcc = new Account();
        newAcc.setBalance(startBalance);
        newAcc.setCurrensy_Id(currensy_id);
        newAcc.setId(-1);
        newAcc.setDefault(false);
        newAcc.setName(name);
        newAcc.setTotalInclude(totalInclude);
        return newAcc;
    }

}
