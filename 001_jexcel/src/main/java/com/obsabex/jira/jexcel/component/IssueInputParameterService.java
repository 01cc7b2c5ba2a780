/*
 * Declares how a spreadsheet row becomes issue input parameters, either with a workbook or from
 * clipboard data with its validation wrapper, and how labels are set on an existing issue.
 */
package com.obsabex.jira.jexcel.component;

import com.atlassian.jira.user.ApplicationUser;
import com.obsabex.jira.jexcel.pojo.IssueInputParameterWrapper;
import com.obsabex.jira.jexcel.pojo.Row;
import com.obsabex.jira.jexcel.pojo.RowValidationWrapper;
import com.obsabex.jira.jexcel.pojo.Workbook;

public interface IssueInputParameterService {

	IssueInputParameterWrapper createParameters(ApplicationUser user, Row row, Long issueId, Workbook workbook);

	IssueInputParameterWrapper createParametersFromClipboard(ApplicationUser user, Row row, Long issueId, RowValidationWrapper validation);
	
	void setLabels(ApplicationUser user, Long issueId, Object labels);

}
