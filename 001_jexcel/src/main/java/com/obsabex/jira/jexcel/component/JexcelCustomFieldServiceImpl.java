/*
 * Places a custom field on Jira field screens and lists the issue types Jira knows. The screen and
 * custom field managers come in through the constructor, while the issue-type lookup uses the
 * static component accessor instead. Placement walks every screen and adds the field to the first
 * tab of each screen that lacks it.
 */
package com.obsabex.jira.jexcel.component;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.screen.FieldScreen;
import com.atlassian.jira.issue.fields.screen.FieldScreenManager;
import com.atlassian.jira.issue.fields.screen.FieldScreenTab;
import com.atlassian.jira.issue.issuetype.IssueType;

import java.util.ArrayList;
import java.util.List;

public class JexcelCustomFieldServiceImpl implements JexcelCustomFieldService {

	public static final String PARENT_ISSUE_CF_DESCRIPTION = "Custom Field for Jexcel parent issue field";
	public static final String PARENT_ISSUE_CF_NAME = "Parent Issue";
	
	private final CustomFieldManager customFieldManager;
    private final FieldScreenManager fieldScreenManager;
	
	public JexcelCustomFieldServiceImpl(CustomFieldManager customFieldManager, FieldScreenManager fieldScreenManager) {
		this.customFieldManager = customFieldManager;
		this.fieldScreenManager = fieldScreenManager;
	}

	@Override
	public CustomField createParentIssueCustomField() {
		return null;
	}

	@Override
	public void addFieldToScreens(CustomField customField) {
        // Screens that already contain the field are left alone, so calling this again adds
        // nothing twice.
        for (FieldScreen screen : fieldScreenManager.getFieldScreens()) {
            if (!screen.containsField(customField.getId())) {
                // Tab 0 is the screen's first tab; the field is appended there.
                FieldScreenTab firstTab = screen.getTab(0);
                firstTab.addFieldScreenLayoutItem(customField.getId());
                // Writes to standard output, not to a logger.
                System.out.println("Field added to screen: "+screen.getName());
            }
        }
    }
	
	/**
	 * Copies every issue type returned by the constants manager into a new list, in that order.
	 */
	public List<IssueType> getNotSubtaskTypes() {
		List<IssueType> types = new ArrayList<IssueType>();
		for(IssueType issueType : ComponentAccessor.getConstantsManager().getAllIssueTypeObjects()) {
			types.add(issueType);
		}
		return types;
	}
}
