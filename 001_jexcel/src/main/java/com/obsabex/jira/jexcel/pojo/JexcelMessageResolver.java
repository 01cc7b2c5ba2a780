/*
 * Returns the fixed export-credit key string as is; nothing is looked up or translated here.
 */
package com.obsabex.jira.jexcel.pojo;

public class JexcelMessageResolver implements MessageResolver {
	
	private final String CREDIT = "com.obsabex.jira.jexcel.menu.workbook.export.credit";
	
	@Override
	public String getCreditMessage() {
		return CREDIT;
	}

}
