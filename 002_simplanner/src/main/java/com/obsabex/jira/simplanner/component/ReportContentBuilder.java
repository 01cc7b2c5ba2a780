/*
 * Declares the report data source, which turns the posted board request and the acting user into
 * report rows.
 */
package com.obsabex.jira.simplanner.component;

import com.atlassian.jira.user.ApplicationUser;
import com.obsabex.jira.simplanner.pojo.PostData;
import com.obsabex.jira.simplanner.pojo.Row;

import java.util.List;

public interface ReportContentBuilder {

	List<Row> getReportData(PostData postData, ApplicationUser applicationUser);

}
