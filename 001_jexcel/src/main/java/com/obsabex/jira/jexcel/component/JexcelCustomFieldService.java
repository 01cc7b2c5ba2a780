/*
 * Declares creation of a parent issue custom field and its placement on screens.
 */
package com.obsabex.jira.jexcel.component;

import com.atlassian.jira.issue.fields.CustomField;

public interface JexcelCustomFieldService {
	
	CustomField createParentIssueCustomField();
	
	void addFieldToScreens(CustomField customField);

}
