/*
 * Parses an export XML document with SAX into in-memory lists of accounts, category groups,
 * categories, operations, tasks, budgets and report saves. startDocument creates fresh empty
 * lists, and startElement creates a new object when an object element opens and records its kind
 * in currentObjectTag. characters accumulates element text into xmlValue, and endElement copies
 * that text into the matching field of the open object. When the object element itself closes,
 * endElement appends the object to its list and resets the tag to -1. Accounts, groups and
 * categories are always parsed, while operations, tasks, budgets and report saves depend on flags
 * in the import map.
 */
package psv.apps.expmanager.core.tasks;

import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import psv.apps.expmanager.core.bisnessobjects.Account;
import psv.apps.expmanager.core.bisnessobjects.Budget;
import psv.apps.expmanager.core.bisnessobjects.Category;
import psv.apps.expmanager.core.bisnessobjects.CategoryGroup;
import psv.apps.expmanager.core.bisnessobjects.Operation;
import psv.apps.expmanager.core.bisnessobjects.ReportSave;
import psv.apps.expmanager.core.bisnessobjects.Task;
import psv.apps.expmanager.core.classmodel.DataObjectList;
import psv.apps.expmanager.core.utils.Utils;

class XMLHandler extends DefaultHandler {

	private DataObjectList<Account> _accountsList;
	private DataObjectList<CategoryGroup> _categoryGroupList;
	private DataObjectList<Category> _categoryList;
	private DataObjectList<Operation> _operationList;
	private DataObjectList<Task> _taskList;
	private DataObjectList<ReportSave> _reportsaveList;
	private DataObjectList<Budget> _budgetList;

	/**
	 * Temp values for parsing
	 */
	private Account _account;
	private CategoryGroup _categoryGroup;
	private Category _category;
	private Operation _operation;
	private ReportSave _reportSave;
	private Task _task;
	private Budget _budget;

	/**
	 * Text of the element being read. It is reset at every element start and grown in characters,
	 * so by endElement it holds that element's text.
	 */
	private String xmlValue;

	/**
	 * Selects which object endElement writes fields into. A value of -1 means no object is open,
	 * so field elements seen then fall to the default branch and are ignored.
	 */
	private int currentObjectTag = -1;

	private final int ACCOUNTTAG = 0;

	private final int CATEGORYGROUPTAG = 1;

	private final int CATEGORYTAG = 2;

	private final int OPERATIONTAG = 3;

	private final int REPORTSAVETAG = 4;

	private final int TASKTAG = 5;

	private final int BUDGETTAG = 6;

	/**
	 * Must contain the keys Operations, Budgets and ReportSaves, because the Boolean from get is
	 * unboxed in the && tests of startElement and endElement.
	 */
	private HashMap<String, Boolean> _importObjList;

	public XMLHandler(HashMap<String, Boolean> importObjList) {
		super();
		_importObjList = importObjList;
	}

	/**
	 * Each getter returns null until startDocument has run; after parsing, it returns the list
	 * that endElement filled.
	 */
	public DataObjectList<Account> getAccountList() {
		return _accountsList;
	}

	public DataObjectList<CategoryGroup> getCategoryGroupList() {
		return _categoryGroupList;
	}

	public DataObjectList<Category> getCategoryList() {
		return _categoryList;
	}

	public DataObjectList<Operation> getOperationList() {
		return _operationList;
	}

	public DataObjectList<Task> getTaskList() {
		return _taskList;
	}

	public DataObjectList<ReportSave> getReportSaveList() {
		return _reportsaveList;
	}

	public DataObjectList<Budget> getBudgetList() {
		return _budgetList;
	}

	@Override
	public void startDocument() throws SAXException {
		// New lists are made on every document, so a second parse with the same handler does not
		// add to the previous results.
		_accountsList = new DataObjectList<Account>();
		_categoryGroupList = new DataObjectList<CategoryGroup>();
		_categoryList = new DataObjectList<Category>();
		_operationList = new DataObjectList<Operation>();
		_reportsaveList = new DataObjectList<ReportSave>();
		_taskList = new DataObjectList<Task>();
		_budgetList = new DataObjectList<Budget>();
	}

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		// Cleared at every element start, not only at object starts. For <account><id>5</id>, the
		// text collected for id is just "5".
		xmlValue = "";
		if (localName.equals("account")) {
			currentObjectTag = ACCOUNTTAG;
			_account = new Account();

		} else if (localName.equals("categorygroup")) {
			currentObjectTag = CATEGORYGROUPTAG;
			_categoryGroup = new CategoryGroup();

		} else if (localName.equals("category")) {
			currentObjectTag = CATEGORYTAG;
			_category = new Category();

		} else if (_importObjList.get("Operations")
				&& localName.equals("operation")) {
			currentObjectTag = OPERATIONTAG;
			_operation = new Operation();

		} else if (_importObjList.get("Operations")
				&& localName.equals("task")) {
			currentObjectTag = TASKTAG;
			_task = new Task();

		} else if (_importObjList.get("Budgets")
				&& localName.equals("budget")) {
			currentObjectTag = BUDGETTAG;
			_budget = new Budget();

		} else if (_importObjList.get("Budgets")
				&& localName.equals("budgettask")) {
			currentObjectTag = TASKTAG;
			_task = new Task();

		} else if (_importObjList.get("ReportSaves")
				&& localName.equals("reportsave")) {
			currentObjectTag = REPORTSAVETAG;
			_reportSave = new ReportSave();

		}

	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {

		// Child names such as id, name or isdefault are shared by several types, so the open
		// object's tag, not the element name, decides the target. Integer.valueOf and
		// Double.valueOf throw NumberFormatException on text that is not a number, which stops the
		// parse. Boolean.valueOf yields true only for "true" in any case.
		switch (currentObjectTag) {
		case ACCOUNTTAG:
			if (localName.equals("id")) {
				_account.setId(Integer.valueOf(xmlValue));
			} else if (localName.equals("name")) {
				_account.setName(xmlValue);
			} else if (localName.equals("balance")) {
				_account.setStartBalance(Double.valueOf(xmlValue));
			} else if (localName.equals("currensy_id")) {
				_account.setCurrensy_Id(Integer.valueOf(xmlValue));
			} else if (localName.equals("isdefault")) {
				_account.setDefault(Boolean.valueOf(xmlValue));
			} else if (localName.equals("istotalinclude")) {
				_account.setTotalInclude(Boolean.valueOf(xmlValue));
			}

			break;

		case CATEGORYGROUPTAG:
			if (localName.equals("id")) {
				_categoryGroup.setId(Integer.valueOf(xmlValue));
			} else if (localName.equals("name")) {
				_categoryGroup.setName(xmlValue);
			} else if (localName.equals("type_id")) {
				_categoryGroup.setType_Id(Integer.valueOf(xmlValue));
			}

			break;

		case CATEGORYTAG:
			if (localName.equals("id")) {
				_category.setId(Integer.valueOf(xmlValue));
			} else if (localName.equals("name")) {
				_category.setName(xmlValue);
			} else if (localName.equals("group_id")) {
				_category.setGroup_Id(Integer.valueOf(xmlValue));
			} else if (localName.equals("isdefault")) {
				_category.setDefault(Boolean.valueOf(xmlValue));
			} else if (localName.equals("category_type_id")) {
				_category.setCategoryTypeId(Integer.valueOf(xmlValue));
			}
			break;

		case OPERATIONTAG:
			if (localName.equals("id")) {
				_operation.setId(Integer.valueOf(xmlValue));
			} else if (localName.equals("type_id")) {
				_operation.setType_Id(Integer.valueOf(xmlValue));
			} else if (localName.equals("date")) {
				_operation.setDate(Utils.sqlStringToDate(xmlValue));
			} else if (localName.equals("source_id")) {
				// The linked source object is looked up at once, so type_id must come before
				// source_id inside the operation, and the referenced accounts or categories must
				// appear earlier in the document. For example, an expense with source_id 3 gets
				// the account with id 3 from _accountsList.
				int source_id = Integer.valueOf(xmlValue);
				_operation.setSource_Id(source_id);
				// Expense and transfer operations take their source from accounts, while income
				// takes it from categories. Any other type keeps only the id.
				switch (_operation.getType_Id()) {
				case Operation.EXPENSE:
					_operation.setSource(_accountsList
							.getItemById(source_id));
					break;
				case Operation.INCOME:
					_operation.setSource(_categoryList
							.getItemById(source_id));
					break;
				case Operation.TRANSFER:
					_operation.setSource(_accountsList
							.getItemById(source_id));
					break;
				default:
					break;
				}
			} else if (localName.equals("destination_id")) {
				int destination_id = Integer.valueOf(xmlValue);
				_operation.setDestination_Id(destination_id);
				// This mirrors the source lookup: an expense's destination is a category, while
				// income and transfer destinations are accounts. Again it relies on type_id having
				// been read first.
				switch (_operation.getType_Id()) {
				case Operation.EXPENSE:
					_operation.setDestination(_categoryList
							.getItemById(destination_id));
					break;
				case Operation.INCOME:
					_operation.setDestination(_accountsList
							.getItemById(destination_id));
					break;
				case Operation.TRANSFER:
					_operation.setDestination(_accountsList
							.getItemById(destination_id));
					break;
				default:
					break;
				}
			} else if (localName.equals("quantity")) {
				_operation.setQuantity(Double.valueOf(xmlValue));
			} else if (localName.equals("sumperunit")) {
				_operation.setSumPerUnit(Double.valueOf(xmlValue));
			} else if (localName.equals("currensy_sum")) {
				_operation.setCurrensy_sum(Double.valueOf(xmlValue));
			} else if (localName.equals("comment")) {
				_operation.setComment(xmlValue);
			} else if (localName.equals("isscheduled")) {
				_operation.setScheduled(Boolean.valueOf(xmlValue));
			}

			break;

		case REPORTSAVETAG:
			if (localName.equals("id")) {
				_reportSave.setId(Integer.valueOf(xmlValue));
			} else if (localName.equals("name")) {
				_reportSave.setName(xmlValue);
			} else if (localName.equals("groups")) {
				_reportSave.setGroups(xmlValue);
			} else if (localName.equals("fields")) {
				_reportSave.setFields(xmlValue);
			} else if (localName.equals("filters")) {
				_reportSave.setFilters(xmlValue);
			} else if (localName.equals("isdefault")) {
				_reportSave.setIsDefault(Integer.valueOf(xmlValue));
			} else if (localName.equals("report_type")) {
				_reportSave.setReportType(Integer.valueOf(xmlValue));
			} else if (localName.equals("chart_stack")) {
				_reportSave.setReportStack(xmlValue);
			}

			break;

		case TASKTAG:
			if (localName.equals("id")) {
				_task.setId(Integer.valueOf(xmlValue));
			} else if (localName.equals("objecttype")) {
				_task.setObjectType(Integer.valueOf(xmlValue));
			} else if (localName.equals("objectid")) {
				_task.setObjectId(Integer.valueOf(xmlValue));
			} else if (localName.equals("lastactivdate")) {
				_task.setLastActivDate(Utils.sqlStringToDate(xmlValue));
			} else if (localName.equals("activcount")) {
				_task.setActivCount(Integer.valueOf(xmlValue));
			} else if (localName.equals("period")) {
				_task.setPeriod(Integer.valueOf(xmlValue));
			} else if (localName.equals("periodvalue")) {
				_task.setPeriodValue(Integer.valueOf(xmlValue));
			} else if (localName.equals("finish")) {
				_task.setFinish(Integer.valueOf(xmlValue));
			} else if (localName.equals("finishcount")) {
				_task.setFinishCount(Integer.valueOf(xmlValue));
			} else if (localName.equals("finishdate")) {
				_task.setFinishDate(Utils.sqlStringToDate(xmlValue));
			} else if (localName.equals("notification")) {
				_task.setNotification(Integer.valueOf(xmlValue));
			} else if (localName.equals("notificationtime")) {
				_task.setNotificationTime(xmlValue);
			} else if (localName.equals("reportfuture")) {
				_task.setReportFuture(Boolean.valueOf(xmlValue));
			}
			break;

		case BUDGETTAG:
			if (localName.equals("id")) {
				_budget.setId(Integer.valueOf(xmlValue));
			} else if (localName.equals("name")) {
				_budget.setName(xmlValue);
			} else if (localName.equals("start_date")) {
				_budget.setDate(Utils.sqlStringToDate(xmlValue));
			} else if (localName.equals("finish_date")) {
				_budget.setFinishDate(Utils.sqlStringToDate(xmlValue));
			} else if (localName.equals("period")) {
				_budget.setPeriod(Integer.valueOf(xmlValue));
			} else if (localName.equals("bydaterange")) {
				_budget.setByDateRange(Boolean.valueOf(xmlValue));
			} else if (localName.equals("sum")) {
				_budget.setAllSum(Double.valueOf(xmlValue));
			} else if (localName.equals("clear_sum")) {
				_budget.setClearSum(Double.valueOf(xmlValue));
			} else if (localName.equals("currency")) {
				_budget.setCurrency(Integer.valueOf(xmlValue));
			} else if (localName.equals("accounts")) {
				_budget.setAccountsStr(xmlValue);
			} else if (localName.equals("groups")) {
				_budget.setGroupsStr(xmlValue);
			} else if (localName.equals("categories")) {
				_budget.setCategoriesStr(xmlValue);
			} else if (localName.equals("types")) {
				_budget.setTypesStr(xmlValue);
			} else if (localName.equals("isscheduled")) {
				_budget.setScheduled(Boolean.valueOf(xmlValue));
			} else if (localName.equals("notifyexceed")) {
				_budget.setNotifyExceeded(Boolean.valueOf(xmlValue));
			}
			break;
		default:
			break;
		}

		// Runs after the field switch, on the closing tag of an object element. It appends the
		// finished object and sets the tag back to -1, so later stray fields cannot change it. The
		// flag checks here match those in startElement, so an element skipped at its start is not
		// added at its end.
		if (localName.equals("account")) {
			_accountsList.add(_account);
			currentObjectTag = -1;

		} else if (localName.equals("categorygroup")) {
			_categoryGroupList.add(_categoryGroup);
			currentObjectTag = -1;

		} else if (localName.equals("category")) {
			// A category whose type is still -1 inherits the type of its group, which must already
			// be in _categoryGroupList. For example, group_id 2 with group 2 of type_id 1 gives
			// the category type 1, and a group_id with no matching group gives 0.
			if (_category.getCategoryTypeId() == -1) {
				CategoryGroup gr = _categoryGroupList
						.getItemById(_category.getGroup_Id());
				_category.setCategoryTypeId(gr != null ? gr.getType_Id() : 0);
			}
			_categoryList.add(_category);
			currentObjectTag = -1;

		} else if (_importObjList.get("Operations")
				&& localName.equals("operation")) {
			_operationList.add(_operation);
			currentObjectTag = -1;

		} else if (_importObjList.get("Operations")
				&& localName.equals("task")) {
			_taskList.add(_task);
			currentObjectTag = -1;

		} else if (_importObjList.get("Budgets")
				&& localName.equals("budget")) {
			_budgetList.add(_budget);
			currentObjectTag = -1;

		} else if (_importObjList.get("Budgets")
				&& localName.equals("budgettask")) {
			_taskList.add(_task);
			currentObjectTag = -1;

		} else if (_importObjList.get("ReportSaves")
				&& localName.equals("reportsave")) {
			_reportsaveList.add(_reportSave);
			currentObjectTag = -1;

		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// SAX may split one element's text across several calls, so each chunk is appended rather
		// than stored alone.
		String value = new String(ch, start, length);
		xmlValue = xmlValue + value;
	}

}
