/*
 * Runs one of three background jobs, chosen by taskType: it writes the whole database to an XML
 * file, replaces the database from such a file, or writes filtered operations as
 * semicolon-separated text. doInBackground sends each job to Export, Import or ExportCSV. The XML
 * export and import are also static methods that accept a null task, and then they report no
 * progress. The export writes report saves, then accounts, category groups and categories, then
 * operations, budgets and the tasks of scheduled items. The import parses the file into lists
 * first, then clears the database and inserts those lists in one transaction.
 */
package psv.apps.expmanager.core.tasks;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.math.BigDecimal;
import java.util.HashMap;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import psv.apps.expmanager.ExpManApp;
import psv.apps.expmanager.R;
import psv.apps.expmanager.activities.reports.filter.Filter;
import psv.apps.expmanager.core.async.ExpManAsyncTask;
import psv.apps.expmanager.core.bisnessobjects.Account;
import psv.apps.expmanager.core.bisnessobjects.Budget;
import psv.apps.expmanager.core.bisnessobjects.Category;
import psv.apps.expmanager.core.bisnessobjects.CategoryGroup;
import psv.apps.expmanager.core.bisnessobjects.Currensy;
import psv.apps.expmanager.core.bisnessobjects.Operation;
import psv.apps.expmanager.core.bisnessobjects.ReportSave;
import psv.apps.expmanager.core.bisnessobjects.Task;
import psv.apps.expmanager.core.classmodel.DataObjectList;
import psv.apps.expmanager.core.utils.Utils;
import psv.apps.expmanager.database.DataBase;
import psv.apps.expmanager.database.tables.AccountTable;
import psv.apps.expmanager.database.tables.BudgetTable;
import psv.apps.expmanager.database.tables.CategoryGroupTable;
import psv.apps.expmanager.database.tables.CategoryTable;
import psv.apps.expmanager.database.tables.OperationTable;
import psv.apps.expmanager.database.tables.ReportSaveTable;
import psv.apps.expmanager.service.BootReciever;

public class ExportImportTask extends ExpManAsyncTask {
	 
	/**
	 * Values for taskType, as matched in doInBackground; any other value makes the task return
	 * false without touching a file.
	 */
	public static final int EXPORT = 0;
	public static final int IMPORT = 1;
	public static final int EXPORTCSV = 2;
	
	/**
	 * db and ctx are taken from the application object at construction, not from the Activity
	 * passed to the superclass.
	 */
	private DataBase db;
	private Context ctx;
	private String filePath;
	private int taskType;
	/**
	 * Read only by GenerateSQLString for the CSV export; the transfer layout clears its "Account"
	 * entry.
	 */
	private Filter filter;
	/**
	 * For IMPORT this map goes to XMLHandler. For EXPORTCSV only its "IsExpIncReport" key is read,
	 * and that key must be present, because its Boolean value is unboxed and a missing key throws
	 * NullPointerException.
	 */
	private HashMap<String, Boolean> importObjList; 
	
	public ExportImportTask(Activity act, int taskType, String filePath, Filter filter, HashMap<String, Boolean> importObjList, OnLoadTaskCompleteListener onCompleteListner) {
		super(act, onCompleteListner);
		this.taskType = taskType;
		this.filePath = filePath;
		this.filter = filter;
		this.importObjList = importObjList;
		db = ExpManApp.self().getDb();
		ctx = ExpManApp.self();

	}

	/**
	 * Leaves message unchanged when no Activity is attached.
	 */
	protected void setMessage() {
		if (getActivity() != null ) 
			message = getActivity().getString(R.string.waitloadreport);
	}

	@Override
	protected Boolean doInBackground(Void... arg0) {
		Boolean b;
		switch (taskType) {
		case EXPORT:
			b = Export();
			break;
		case IMPORT:
			b = Import();
			 break;
		case EXPORTCSV:
			b = ExportCSV();
			break;
		default:
			b =false;
			break;
		}
		return b;
	}
	
	/**
	 * Streams the XML by string concatenation, writing each element's opening and closing tags in
	 * turn. The counter i is reset before each section, so progress messages count from 1 within
	 * each section. An IOException from any write propagates to the caller; Export turns it into
	 * false.
	 */
	public static void CreateExportXML(Context ctx, String filePath, ExportImportTask task)
			throws IOException {
		DataBase db = DataBase.getInstance(ctx);
		
		if (task != null) 
			task.publishProgress(ctx.getString(R.string.exportprepare));
		
		FileOutputStream fOut = new FileOutputStream(filePath);
		OutputStreamWriter osw = new OutputStreamWriter(fOut);
		int i = 0;
		// start xml
		osw.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		// start main node
		osw.write("<expmanager>");
		// reportsavies
		osw.write("<reportsaves>");
		// Each saved report becomes one reportsave element. Groups, fields, type and chart stack
		// are written as their plain string values.
		for (ReportSave reportSave : db.getDataTable(ReportSaveTable.class).loadDataList()) {
			i++;
			if (task != null) 
				task.publishProgress(ctx.getResources().getString(R.string.loadreportsave, i));
			
			osw.write("<reportsave>");
			osw.write("<id>" + reportSave.getId() + "</id>");
			// Free-text fields (names, the comment and the filters, which hold names) pass through
			// Utils.secureXML; the rest are written as their string values.
			osw.write("<name>"+ Utils.secureXML(reportSave.getName()) + "</name>");
			osw.write("<groups>" + reportSave.getGroups() + "</groups>");
			osw.write("<fields>" + reportSave.getFields() + "</fields>");
			osw.write("<filters>" + Utils.secureXML(reportSave.getFilters()) + "</filters>");
			osw.write("<isdefault>" + reportSave.getIsDefault() + "</isdefault>");
			osw.write("<report_type>" + reportSave.getReportType() + "</report_type>");
			osw.write("<chart_stack>" + reportSave.getReportStackString() + "</chart_stack>");
			osw.write("</reportsave>");
		}
		osw.write("</reportsaves>");
		
		// dictionaries
		osw.write("<dictionaries>");
		
		// The dictionaries element wraps accounts, category groups and categories, written in that
		// order.
		i = 0;
		// accounts
		osw.write("<accounts>");
		
		for (Account account : db.getDataTable(AccountTable.class).loadDataList()) {
			i++;
			if (task != null) 
				task.publishProgress(ctx.getResources().getString(R.string.loadaccounts, i));
			osw.write("<account>");
			osw.write("<id>" + account.getId() + "</id>");
			osw.write("<name>" + Utils.secureXML(account.getName()) + "</name>");
			// The start balance is exported, not a computed current balance.
			osw.write("<balance>" + account.getStartBalance() + "</balance>");
			osw.write("<currensy_id>" + account.getCurrensy_Id() + "</currensy_id>");
			osw.write("<isdefault>" + account.isDefault() + "</isdefault>");
			osw.write("<istotalinclude>" + account.isTotalInclude() + "</istotalinclude>");
			osw.write("</account>");
		}
		osw.write("</accounts>");
		
		
		// category groups
		i = 0;
		osw.write("<categorygroups>");
		for (CategoryGroup categorygroup : db.getDataTable(CategoryGroupTable.class).loadDataList()) {
			i++;
			if (task != null) 
				task.publishProgress(ctx.getResources().getString(R.string.loadcategorygroups, i));
			osw.write("<categorygroup>");
			osw.write("<id>" + categorygroup.getId() + "</id>");
			osw.write("<name>" + Utils.secureXML(categorygroup.getName()) + "</name>");
			osw.write("</categorygroup>");
		}
		osw.write("</categorygroups>");
		
		// categories
		i = 0;
		osw.write("<categories>");
		for (Category category : db.getDataTable(CategoryTable.class).loadDataList()) {
			i++;
			if (task != null) 
				task.publishProgress(ctx.getResources().getString(R.string.loadcategories, i));
			osw.write("<category>");
			osw.write("<id>" + category.getId() + "</id>");
			osw.write("<name>" + Utils.secureXML(category.getName()) + "</name>");
			osw.write("<group_id>" + category.getGroup_Id() + "</group_id>");
			osw.write("<category_type_id>" + category.getCategoryTypeId() + "</category_type_id>");
			osw.write("<isdefault>" + category.isDefault() + "</isdefault>");
			osw.write("</category>");
		}
		osw.write("</categories>");
		osw.write("</dictionaries>");
		
		//operations
		i = 0;
		osw.write("<operations>");
		// Scheduled operations come from a separate query and are appended after whatever
		// loadDataList returns. Their isscheduled element records which is which.
		DataObjectList<Operation> operationList = db.getDataTable(OperationTable.class).loadDataList();
		DataObjectList<Operation> scheduledOperationList = db.getDataTable(OperationTable.class).getScheduled(true);
		// scheduledOperationList is kept as its own list after addAll, because the tasks section
		// below walks it again.
		operationList.addAll(scheduledOperationList);
		for (Operation operation : operationList) {
			i++;
			if (task != null) 
				task.publishProgress(ctx.getResources().getString(R.string.loadoperations, i));
			osw.write("<operation>");
			osw.write("<id>" + operation.getId() + "</id>");
			osw.write("<type_id>" + operation.getType_Id() + "</type_id>");
			osw.write("<date>" + Utils.toSQLDateString(operation.getDate()) + "</date>");
			osw.write("<source_id>" + operation.getSource_Id() + "</source_id>");
			osw.write("<destination_id>" + operation.getDestination_Id() + "</destination_id>");
			osw.write("<quantity>" + operation.getQuantity() + "</quantity>");
			osw.write("<sumperunit>" + operation.getSumPerUnit() + "</sumperunit>");
			osw.write("<currensy_sum>" + operation.getCurrensy_sum() + "</currensy_sum>");
			// A null comment becomes an empty element. Every other text field is passed to
			// secureXML directly.
			String s = "";
			if (operation.getComment() != null)
				s = Utils.secureXML(operation.getComment());
			osw.write("<comment>" + s + "</comment>");
			osw.write("<isscheduled>" + operation.isScheduled() + "</isscheduled>");
			osw.write("</operation>");
		}
		osw.write("</operations>");
		
		i = 0;
		// budgets
		osw.write("<budgets>");
		// Budgets follow the same pattern as operations: scheduled ones are appended, and the
		// separate list is kept for the tasks section.
		DataObjectList<Budget> budgetsList = db.getDataTable(BudgetTable.class).loadDataList();
		DataObjectList<Budget> scheduledBudgetsList = db.getDataTable(BudgetTable.class).getScheduled(true); 
		budgetsList.addAll(scheduledBudgetsList);
		for (Budget budget : budgetsList) {
			i++;
			if (task != null) 
				task.publishProgress(ctx.getResources().getString(R.string.loadbudgets, i));
			
			osw.write("<budget>");
			osw.write("<id>" + budget.getId() + "</id>");
			osw.write("<name>" + Utils.secureXML(budget.getName()) + "</name>");
			osw.write("<start_date>" + Utils.toSQLDateString(budget.getDate()) + "</start_date>");
			osw.write("<finish_date>" + Utils.toSQLDateString(budget.getFinishDate()) + "</finish_date>");
			osw.write("<period>" + budget.getPeriod() + "</period>");
			osw.write("<bydaterange>" + budget.isByDateRange() + "</bydaterange>");
			osw.write("<sum>" + budget.getSumPerUnit() + "</sum>");
			osw.write("<clear_sum>" + budget.getClearSum() + "</clear_sum>");
			osw.write("<currency>" + budget.getCurrency() + "</currency>");
			osw.write("<accounts>" + budget.getAccountsStr() + "</accounts>");
			osw.write("<groups>" + budget.getGroupsStr() + "</groups>");
			osw.write("<categories>" + budget.getCategoriesStr() + "</categories>");
			osw.write("<types>" + budget.getTypesStr() + "</types>");
			osw.write("<isscheduled>" + budget.isScheduled() + "</isscheduled>");
			osw.write("<notifyexceed>" + budget.isNotifyExceeded() + "</notifyexceed>");
			osw.write("</budget>");
		}
		osw.write("</budgets>");
		
		// tasks
		i= 0;
		// Only scheduled operations and budgets contribute tasks. The element name, "task" or
		// "budgettask", records which kind of object owns each one. One counter runs across both
		// loops, so progress keeps counting up from the operations' tasks into the budgets' tasks.
		osw.write("<tasks>");
		for (Operation operation : scheduledOperationList){
			Task optask = operation.getTask();
			i++;
			if (task != null) 
				task.publishProgress(ctx.getResources().getString(R.string.loadtasks, i));
			addTaskNode(osw, "task", optask);
		}
		for (Budget budget : scheduledBudgetsList){
			Task btask = budget.getTask();
			i++;
			if (task != null) 
				task.publishProgress(ctx.getResources().getString(R.string.loadtasks, i));
			addTaskNode(osw, "budgettask", btask);
		}
		osw.write("</tasks>");

		// end main node
		osw.write("</expmanager>");
		// Closing flushes the writer's buffer; without it the closing tags could be left
		// unwritten.
		osw.close();
	}

	/**
	 * Wraps the static export for this task's file and progress. A failed write is logged and
	 * reported as false.
	 */
	private Boolean Export(){
		Boolean b;
		try {
			CreateExportXML(ExpManApp.self(), filePath, this);
			b = true;
		} catch (IOException e) {  
	        Log.e("Export", e.getStackTrace().toString());  
	        b = false;
	    }
		return b;
	}
	
	/**
	 * Writes one Task as an element named nodeName. Its three dates go through toSQLDateString,
	 * the same format used for operation and budget dates.
	 */
	private static void addTaskNode(OutputStreamWriter osw, String nodeName, Task task) throws IOException {
		osw.write("<" + nodeName + ">");
		osw.write("<id>" + task.getId() + "</id>");
		osw.write("<objecttype>" +  task.getObjectType() + "</objecttype>");
		osw.write("<objectid>" + task.getObjectId() + "</objectid>");
		osw.write("<lastactivdate>" +  Utils.toSQLDateString(task.getLastActivDate()) + "</lastactivdate>");
		osw.write("<activcount>" + task.getActivCount() + "</activcount>");
		osw.write("<period>" + task.getPeriod() + "</period>");
		osw.write("<periodvalue>" + task.getPeriodValue() + "</periodvalue>");
		osw.write("<finish>" + task.getFinish() + "</finish>");
		osw.write("<finishcount>" + task.getFinishCount() + "</finishcount>");
		osw.write("<finishdate>" + Utils.toSQLDateString(task.getFinishDate()) + "</finishdate>");
		osw.write("<notification>" + task.getNotification() + "</notification>");
		osw.write("<notificationtime>" + task.getNotificationTime() + "</notificationtime>");
		osw.write("<reportfuture>" + task.isReportFuture() + "</reportfuture>");
		osw.write("</" + nodeName + ">");
	}
	
	/**
	 * Delegates to the static import with this task's file, object map and progress reporting.
	 */
	private boolean Import(){
		return ImportXML(ctx, filePath, importObjList, this);
	}  
	
	
	/**
	 * Returns false when the file does not exist or when parsing or reading fails. Parsing
	 * finishes before clearDB is called, so a file that fails to parse leaves the current data in
	 * place. Returns true once the insert block has run.
	 */
	public static Boolean ImportXML(Context ctx, String filePath, HashMap<String, Boolean>  importObjList, ExportImportTask task)
			throws FactoryConfigurationError {
		DataBase db = ExpManApp.self().getDb();
		if (task != null) 
			task.publishProgress(ctx.getString(R.string.importprepare));
		File inputFile = new File(filePath);
		if (inputFile.exists()) {
			try {
				SAXParserFactory spf = SAXParserFactory.newInstance();
				// XMLHandler matches on localName, which only a namespace-aware parser reports.
				spf.setNamespaceAware(true);
				SAXParser sParser = spf.newSAXParser();
				XMLReader xmlReader = sParser.getXMLReader();
				// external entities are never loaded
				xmlReader.setEntityResolver(new EntityResolver() {
					@Override
					public InputSource resolveEntity(String publicId, String systemId) {
						return new InputSource(new StringReader(""));
					}
				});
				// The handler collects each kind of object into its own list during parsing;
				// importObjList is passed to it unchanged.
				XMLHandler handler = new XMLHandler(importObjList);
				xmlReader.setContentHandler(handler);
				FileInputStream fInputStream = new FileInputStream(inputFile);
				try {
					xmlReader.parse(new InputSource(fInputStream));
				} finally {
					fInputStream.close();
				}
				// transaction for fast write
				db.beginTransaction();
				try {
					// The clear happens inside the same transaction as the inserts, so
					// setTransactionSuccessful is reached only after every insert below has
					// completed.
					db.clearDB();
					// accounts
					int i = 0;
					for (Account a : handler.getAccountList()) {
						i++;
						if (task != null) 
							task.publishProgress(ctx.getString(R.string.loadaccounts, i));
						db.addObjectInTransaction(a);
					}
					
					i = 0;
					for (CategoryGroup cgr : handler.getCategoryGroupList()) {
						i++;
						if (task != null) 
							task.publishProgress(ctx.getString(R.string.loadcategorygroups, i));
						db.addObjectInTransaction(cgr);
					}
					
					i = 0;
					for (Category c : handler.getCategoryList()) {
						i++;
						if (task != null) 
							task.publishProgress(ctx.getString(R.string.loadcategories, i));
						db.addObjectInTransaction(c);
					}
					
					i = 0;
					for (Operation o : handler.getOperationList()) {
						i++;
						if (task != null) 
							task.publishProgress(ctx.getString(R.string.loadoperations, i));
						db.addObjectInTransaction(o);
					}
					
					i = 0;
					for (Budget b : handler.getBudgetList()) {
						i++;
						if (task != null) 
							task.publishProgress(ctx.getString(R.string.loadbudgets, i));
						db.addObjectInTransaction(b);
					}
					
					i = 0;
					for (Task task1 : handler.getTaskList()) {
						i++;
						if (task != null) 
							task.publishProgress(ctx.getString(R.string.loadtasks, i));
						// Tasks of both kinds, from operations and from budgets, are added through
						// OperationTable.addTask.
						db.getDataTable(OperationTable.class).addTask(task1);
					}
					
					i = 0;
					for (ReportSave rs : handler.getReportSaveList()){
						i++;
						if (task != null) 
							task.publishProgress(ctx.getString(R.string.loadreportsave, i));
						db.addObjectInTransaction(rs);
					}
					db.setTransactionSuccessful();
				} finally {
					// This block runs whether or not the inserts complete. It reloads the account
					// list, refreshes the category lists, notifies the receivers and restarts the
					// task scheduler so imported tasks take effect.
					db.endTransaction();
					db.getDataTable(AccountTable.class).loadDataList();
					db.getDataTable(CategoryTable.class).refreshCategoryLists();
					Utils.notifyReceiversWithReload(Operation.class);
					Utils.notifyReceiversWithReload(ReportSave.class);
					Utils.notifyOperationListChangedReceivers();
					BootReciever.StartTaskScheduler(ctx);
				}
				return true;

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
	/**
	 * Writes one header line and then one line per cursor row, with cells separated by semicolons
	 * and text cells in double quotes. The file is encoded as Cp1251, not the platform default.
	 */
	private Boolean ExportCSV(){
		Boolean b;
		publishProgress(ctx.getString(R.string.exportprepare));
		OutputStreamWriter osw = null;
		try {
			FileOutputStream fOut = new FileOutputStream(filePath);
			osw = new OutputStreamWriter(fOut, "Cp1251");
			String s_currensy = ctx.getString(R.string.currensy);
			String d_currensy = "";
			String additionalheaders;
			// Picks between two layouts, given here by resource name. The expense/income layout
			// header is
			// accountsingle;date;type;source;destination;currensy;sum;quantity;total;comment;. The
			// other layout header is date;type;source;destination;currensy 1;currensy 2;sum 1;sum
			// 2;rate; 1/rate;comment;.
			if (importObjList.get("IsExpIncReport") == false) {
				s_currensy = ctx.getString(R.string.currensy) + " 1";  
				d_currensy = ctx.getString(R.string.currensy) + " 2;";
				additionalheaders = " 1;" + ctx.getString(R.string.sum) + " 2;" + ctx.getString(R.string.rate) + "; 1/" + ctx.getString(R.string.rate);
			}
			else
			{
				additionalheaders = ";" + ctx.getString(R.string.quantity) + ";" + ctx.getString(R.string.total);
			}
			
			String headerAccountString = "";
			if (importObjList.get("IsExpIncReport")) 
				headerAccountString = ctx.getString(R.string.accountsingle) + ";";
			String headerString = headerAccountString + ctx.getString(R.string.date)+ ";" + ctx.getString(R.string.type) + ";" + 
					ctx.getString(R.string.source) + ";" +
					ctx.getString(R.string.destination) + ";" + 
					s_currensy + ";" +
					d_currensy + ctx.getString(R.string.sum) + additionalheaders + ";" +
					ctx.getString(R.string.comment) + ";\n";

			osw.write(headerString);

			// Opening is synchronized on the shared database object, so it does not race another
			// thread doing the same.
			synchronized (db) {
				db.openDataBase();
			}
			Cursor cur = db.select(GenerateSQLString());

			int i = 0;
			String lastAccount = "";
		    // The flag is read once here for the row loop; the header code above reads it from the
		    // map each time.
		    boolean IsExpIncReport = importObjList.get("IsExpIncReport");
			
			if (cur != null && cur.moveToFirst()) {
				do {
					i++;
					publishProgress(ctx.getResources().getString(R.string.loadoperations, i) );
					
					if (importObjList.get("IsExpIncReport"))
					{
						// The account name is written only on the first row of each run of rows
						// from the same account. An empty quoted cell stands in on the rows that
						// follow. Every new account after the first is preceded by a blank line.
						// The query orders by A.ID, which keeps one account's rows together.
						if (!(lastAccount.equals(cur.getString(cur.getColumnIndex("ACCOUNT")).replace("&#039", "'" )))){
							if (lastAccount.length() != 0)
								osw.write("\n\n");
							osw.write("\"" + cur.getString(cur.getColumnIndex("ACCOUNT")).replace("&#039", "'" )+ "\";");
						}
						else	
							osw.write("\"\";");
					}
					// "&#039" in stored text is turned back into an apostrophe for the file.
					lastAccount = cur.getString(cur.getColumnIndex("ACCOUNT")).replace("&#039", "'" );
					osw.write(Utils.toViewDateString(Utils.sqlStringToDate(cur.getString(cur.getColumnIndex("DATE")))) + ";");
					int type_id = cur.getInt(cur.getColumnIndex("TYPE"));
					// TYPE is used directly as an index into typelist_op, so every type id in the
					// rows must fall within that array.
					String type = ctx.getResources().getStringArray(R.array.typelist_op)[type_id];
					osw.write( "\"" + type + "\";" );
					
					// source and destination columns depend on the operation type
					switch (type_id) {
					case Operation.EXPENSE:
						osw.write("\"" + lastAccount + "\";");
						osw.write("\"" + cur.getString(cur.getColumnIndex("CGROUP")).replace("&#039", "\'" ) + " (" + cur.getString(cur.getColumnIndex("CATEGORY")).replace("&#039", "\'" ) + ")\";" );
						break;
					case Operation.INCOME:
						osw.write("\"" + cur.getString(cur.getColumnIndex("CGROUP")).replace("&#039", "\'" )+ " (" + cur.getString(cur.getColumnIndex("CATEGORY")).replace("&#039", "\'" ) + ")\";" );
						osw.write("\"" + lastAccount + "\";");
						break;
					case Operation.TRANSFER:
						osw.write("\"" + lastAccount + "\";");
						osw.write("\"" + cur.getString(cur.getColumnIndex("CATEGORY")).replace("&#039", "\'" ) + "\";");
						break;
					default:
						break;
					}
					// The first currency is the account's. The transfer layout adds the
					// destination account's currency from CURRENSY_D.
					osw.write("\"" + Currensy.getView(cur.getInt(cur.getColumnIndex("CURRENSY"))) + "\";");
					if (!IsExpIncReport)  
						osw.write("\"" + Currensy.getView(cur.getInt(cur.getColumnIndex("CURRENSY_D"))) + "\";");
					
					double _sum = cur.getDouble(cur.getColumnIndex("SUM"));
					osw.write(Utils.formatDoubleEdit(_sum) + ";" );
					
					if (!IsExpIncReport)  {
						// A CURRENSY_SUM of -1 means there is no second amount, so the sum is
						// repeated and both rates are written as 1. Otherwise, with a sum of 100
						// and a currency sum of 25, the rate is 4 and BigDecimal.valueOf writes
						// "4.0" and "0.25".
						Double _currensy_sum = cur.getDouble(cur.getColumnIndex("CURRENSY_SUM"));
						if (_currensy_sum == -1)
						{
							osw.write(Utils.formatDoubleEdit(_sum) + ";");
							osw.write("1;");
							osw.write("1;");
						} else {
							osw.write(Utils.formatDoubleEdit(_currensy_sum) + ";");
							Double rate = _sum/_currensy_sum;
							osw.write(BigDecimal.valueOf(rate) + ";");
							osw.write(BigDecimal.valueOf(1/rate) + ";");
						}
					}
					else
					{
						// Total is sum times count. For example, a SUM of -12.5 with a COUNT of 2
						// writes -25, because the query negates the sum for every type other than
						// '1'.
						Double _quantity = cur.getDouble(cur.getColumnIndex("COUNT")); 
						osw.write(Utils.formatDoubleEdit(_quantity) + ";");
						osw.write(Utils.formatDoubleEdit((_sum * _quantity)) + ";");
					}

					// A null comment is written as an empty cell, as the XML export does.
					String comment = cur.getString(cur.getColumnIndex("COMMENT"));
					osw.write("\"" + (comment == null ? "" : comment.replace("&#039", "'" )) +"\";");
					osw.write("\n");
				} while (cur.moveToNext());
			}
			if (cur != null)
				cur.close();
			// Closing flushes the Cp1251 writer before success is reported.
			osw.close();
			b = true;
		} catch (IOException e) {
			b = false;
		} finally {
			// A failed write leaves the file open above; a second close does nothing.
			if (osw != null)
				try {
					osw.close();
				} catch (IOException e) {
				}
		}
		return b;
	}
	
	/**
	 * Builds the CSV query from importObjList's flag and this task's filter, then logs the result.
	 * The column aliases here are the names ExportCSV reads with getColumnIndex.
	 */
	private String GenerateSQLString()
	{
		String sqlQuery = "";
		if (importObjList.get("IsExpIncReport")) {
			sqlQuery += "SELECT O.TYPE_ID AS TYPE, C.NAME AS CATEGORY, CG.NAME AS CGROUP,  A.NAME AS ACCOUNT, O.DATE AS DATE, A.CURRENSY_ID AS CURRENSY, O.COMMENT AS COMMENT";
			// The sum keeps its sign for type '1' and is negated for every other type.
			sqlQuery += ", CASE WHEN O.TYPE_ID = '1' THEN O.SUM ELSE O.SUM * -1 END AS SUM, O.COUNT AS COUNT";
			// For type '0' the account comes from SOURCE_ID and the category from DESTINATION_ID;
			// for other types the two are swapped. The group is then joined through the category.
			sqlQuery += " FROM OPERATIONS AS O LEFT JOIN ACCOUNTS AS A ON CASE WHEN O.TYPE_ID = '0' THEN O.SOURCE_ID=A.ID ELSE O.DESTINATION_ID=A.ID END "
					+ "LEFT JOIN CATEGORIES AS C ON CASE WHEN O.TYPE_ID = '0' THEN O.DESTINATION_ID=C.ID ELSE O.SOURCE_ID=C.ID END "
					+ "LEFT JOIN CATEGORYGROUPS AS CG ON C.GROUP_ID = CG.ID";
			// Filter builds the clause from the base condition, which drops type '2' and scheduled
			// rows. Ordering by account id first gives the per-account runs that ExportCSV groups.
			sqlQuery += filter.getFilterString(" WHERE TYPE <> '2' AND ISSCHEDULED='0'") + " ORDER BY A.ID, A.CURRENSY_ID, DATE DESC";
		}
		else
		{
			// Both ends of a transfer are accounts. ACCOUNTS is joined twice, and the destination
			// copy is aliased C so it fills CATEGORY and CURRENSY_D.
			sqlQuery += "SELECT O.TYPE_ID AS TYPE, C.NAME AS CATEGORY, A.NAME AS ACCOUNT, O.DATE AS DATE, A.CURRENSY_ID AS CURRENSY, C.CURRENSY_ID AS CURRENSY_D, O.SUM AS SUM, O.COUNT AS COUNT, O.CURRENSY_SUM AS CURRENSY_SUM, O.COMMENT AS COMMENT";
			sqlQuery += " FROM OPERATIONS AS O LEFT JOIN ACCOUNTS AS A ON O.SOURCE_ID = A.ID LEFT JOIN ACCOUNTS AS C ON O.DESTINATION_ID = C.ID";
			// Clears the Filter's account entry before its clause is built, so this query carries
			// no account condition. The change stays on the Filter object this task was given.
			filter.get("Account").clear();
			sqlQuery += filter.getFilterString(" WHERE TYPE == '2' AND ISSCHEDULED='0'") + " ORDER BY DATE DESC";
		}
		
		Log.i("SQLString", sqlQuery);
		
		return sqlQuery;
	}
	
}
