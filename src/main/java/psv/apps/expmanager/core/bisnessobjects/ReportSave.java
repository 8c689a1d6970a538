/*
 * Persists a saved report setup: the groups, fields and filters strings, a default flag, a chart
 * type, and a drill-down stack of Utils.Dimention pairs. The stack is kept in two forms, the
 * object stack and a text of comma-separated {number:Base64 name} items. Each setReportStack
 * overload rebuilds the other form so the two stay in step.
 */
package psv.apps.expmanager.core.bisnessobjects;

import java.util.Stack;

import psv.apps.expmanager.core.classmodel.DataObject;
import psv.apps.expmanager.core.utils.Utils;
import psv.apps.expmanager.core.utils.coder.util.Base64;
import psv.apps.expmanager.core.utils.coder.util.Base64DecoderException;
import psv.apps.expmanager.database.tables.ReportSaveTable;

public class ReportSave extends DataObject{
	public static final int PLANE_CHART = 0;
	public static final int PIE_CHART = 1;
	private String groups;
	private String fields;
	private String filters;
	/**
	 * Starts empty, matching the initially empty stack.
	 */
	private String report_stack = "";
	private int isDefault;
	private Stack<Utils.Dimention> stack = new Stack<Utils.Dimention>();
	private int reportType;
	
	@Override
	public ReportSaveTable getDataTable(){
		return ReportSaveTable.getInstance();
	}
	
	public void setGroups(String groups){
		this.groups = groups;
	}
	
	public String getGroups(){
		return groups;
	}

	public void setFields(String fields){
		this.fields = fields;
	}
	
	public String getFields(){
		return fields;
	}		

	public void setFilters(String filters){
		this.filters = filters;
	}
	
	public String getFilters(){
		return filters;
	}
	
	public void setIsDefault(int isDefault){
		this.isDefault = isDefault;
	}
	
	public int getIsDefault(){
		return isDefault;
	}
	
	public int getReportType(){
		return reportType;
	}
	
	public void setReportType(int reportType){
		this.reportType = reportType;
	}

	public void setReportStack(String report_stack){
		this.report_stack = report_stack;
		updateStack();
	}
	
	public void setReportStack(Stack<Utils.Dimention> stack){
		this.stack = stack;
		updateStackString();
	}
	
	public Stack<Utils.Dimention> getReportStack(){
		return stack;
	}
	
	public String getReportStackString(){
		return report_stack;
	}
	
	private void updateStackString(){
		StringBuilder builder = new StringBuilder();
		for(int i = 0; i < stack.size(); i++){
			if(builder.length() > 0)
				builder.append(",");
			// Names are Base64-encoded because that alphabet has no comma or colon, the two
			// characters updateStack splits on. The bytes use the platform default charset both
			// when encoding and when decoding.
			builder.append('{').append(stack.get(i).first).append(':').append(Base64.encode(stack.get(i).second.getBytes())).append('}');
		}
		report_stack = builder.toString();
	}
	
	private void updateStack(){
		stack = new Stack<Utils.Dimention>();
		// A blank string gives an empty stack. An item whose number or Base64 part fails to parse
		// is printed and skipped, so the remaining items still load.
		if(report_stack.trim().length() > 0){
			String[] items = report_stack.split(",");
			for(String item : items){
				// Strips the surrounding braces before splitting number from name; the limit keeps
				// the empty Base64 part of an empty name.
				String[] itemVal = item.substring(1, item.length() - 1).split(":", -1);
				try {
					stack.push(new Utils.Dimention(Integer.valueOf(itemVal[0]), new String(Base64.decode(itemVal[1]))));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (Base64DecoderException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public int compareTo(DataObject other) {
		ReportSave otherSave = (ReportSave)other;
		// Puts default saves (isDefault 1) before non-default ones (0); any other pair, including
		// two defaults, ties at 0.
		return (isDefault == 1 && otherSave.getIsDefault() == 0)? -1 : (isDefault == 0 && otherSave.getIsDefault() == 1) ? 1 : 0;
	}
}
