/*
 * Ten constants that name kinds of stored property, such as workbook state, e-mail options, access
 * and flags.
 */
package com.obsabex.jira.jexcel.pojo;

public enum JExcelPropertyKey
{
	ISSUE_PANEL_STATE,
	OPEN_WORKBOOK,
	LAST_OPENED_WORKBOOK,
	WORKBOOK_COLOR,
	WORKBOOK_POSITION,
	SEND_EMAIL_ON_UPDATE,	
	SEND_EMAIL_ON_DELETE,
	CAMPAIGN_VISIBILITY,
	GROUP_HAS_ACCESS,
	FLAG
}
