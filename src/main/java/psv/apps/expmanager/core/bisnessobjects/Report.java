/*
 * Flat record for one report line: labels paired with ids for operation type, account, currency,
 * category group, category and month, plus actual and planned sum and quantity. Apart from
 * setMonth, each setter only stores its value.
 */
package psv.apps.expmanager.core.bisnessobjects;

public class Report
{
	private int currensy;
	private int opType;
	private String account;
	private int accountId;
	private String cGroup;
	private int cGroupId;
	private String category;
	private int categoryId;
	private String month;
	private int monthId;
	private double sum;
	private double quantity;
	private double planSum;
	private double planQuantity;

	public void setAccount(String account)
	{
		this.account = account;
	}

	public String getAccount()
	{
		return account;
	}

	public void setAccountId(int accountId)
	{
		this.accountId = accountId;
	}

	public int getAccountId()
	{
		return accountId;
	}

	public void setOptype(int opType)
	{
		this.opType = opType;
	}

	public int getOptype()
	{
		return opType;
	}

	/**
	 * Returns the same field as getOptype, just as getCurrensyId mirrors getCurrensy.
	 */
	public int getOptypeId()
	{
		return opType;
	}

	public void setCurrensy(int currensy)
	{
		this.currensy = currensy;
	}

	public int getCurrensy()
	{
		return currensy;
	}

	public int getCurrensyId()
	{
		return currensy;
	}

	public void setCgroup(String cGroup)
	{
		this.cGroup = cGroup;
	}

	public String getCgroup()
	{
		return cGroup;
	}

	public void setCgroupId(int cGroupId)
	{
		this.cGroupId = cGroupId;
	}

	public int getCgroupId()
	{
		return cGroupId;
	}

	public void setCategory(String category)
	{
		this.category = category;
	}

	public String getCategory()
	{
		return category;
	}

	public void setCategoryId(int categoryId)
	{
		this.categoryId = categoryId;
	}

	public int getCategoryId()
	{
		return categoryId;
	}

	public void setMonth(String month)
	{
		this.month = month;
		// Derives monthId by deleting all whitespace and parsing what is left as an integer, so "1
		// 2" gives 12. A label that still holds non-digits throws NumberFormatException after
		// month has already been replaced, leaving monthId at its old value.
		monthId = Integer.valueOf(month.replaceAll( "\\s", "" ));
	}

	public String getMonth()
	{
		return month;
	}

	public int getMonthId()
	{
		return monthId;
	}

	public void setSum(double sum)
	{
		this.sum = sum;
	}

	public double getSum()
	{
		return sum;
	}

	public void setQuantity(double quantity)
	{
		this.quantity = quantity;
	}

	public double getQuantity()
	{
		return quantity;
	}

	public void setPlanSum(double planSum)
	{
		this.planSum = planSum;
	}

	public double getPlanSum()
	{
		return planSum;
	}

	public void setPlanQuantity(double planQuantity)
	{
		this.planQuantity = planQuantity;
	}

	public double getPlanQuantity()
	{
		return planQuantity;
	}
}
