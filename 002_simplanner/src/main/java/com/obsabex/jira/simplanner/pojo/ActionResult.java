/*
 * Carries the outcome of a planner action back to its caller: error messages, the resulting issue,
 * the rows to show, whether the table should be reloaded, and delete details. Errors and rows
 * start as empty lists and reloadTable starts true, so a result nobody fills in reports success
 * with no rows and asks for a reload.
 */
package com.obsabex.jira.simplanner.pojo;

import com.atlassian.jira.issue.MutableIssue;

import java.util.ArrayList;
import java.util.List;

public class ActionResult {

	private List<String> errors = new ArrayList<String>();

	private MutableIssue issueResult;

	private List<RowWrapper> rows = new ArrayList<RowWrapper>();

	private boolean reloadTable = true;

	/** used for the delete action */
	private int deletedIssueCount;

	/**
	 * Boxed Long, so it stays null until a caller sets it.
	 */
	private Long deletedSubtaskParentId;

	public List<String> getErrors() {
		return errors;
	}

	public void setErrors(List<String> errors) {
		this.errors = errors;
	}

	/**
	 * Both a null list, possible after setErrors(null), and an empty list count as having no
	 * errors.
	 */
	public boolean hasErrors() {
		return errors != null && !errors.isEmpty();
	}

	public MutableIssue getIssueResult() {
		return issueResult;
	}

	public void setIssueResult(MutableIssue issueResult) {
		this.issueResult = issueResult;
	}

	public boolean isReloadTable() {
		return reloadTable;
	}

	public void setReloadTable(boolean reloadTable) {
		this.reloadTable = reloadTable;
	}

	public List<RowWrapper> getRows() {
		return rows;
	}

	public void setRows(List<RowWrapper> row) {
		this.rows = row;
	}

	public int getDeletedIssueCount() {
		return deletedIssueCount;
	}

	public void setDeletedIssueCount(int deletedIssueCount) {
		this.deletedIssueCount = deletedIssueCount;
	}

	public Long getDeletedSubtaskParentId() {
		return deletedSubtaskParentId;
	}

	public void setDeletedSubtaskParentId(Long deletedSubtaskParentId) {
		this.deletedSubtaskParentId = deletedSubtaskParentId;
	}
}
