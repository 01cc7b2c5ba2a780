/*
 * Represents one issue as a grid row: its row number, numeric ID, issue key, parent key, flag and
 * a map of Cell values keyed by string. Jackson reads and writes the private fields directly.
 */
package com.obsabex.jira.jexcel.pojo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;

/**
 * A Pojo for a Jira issue object.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class Row implements Serializable {

	private static final long serialVersionUID = -4786158487737052365L;

	/**
	 * A primitive int, so it is 0 until set.
	 */
	private int rowNum;

	/**
	 * A boxed Long, so it stays null until an ID is assigned.
	 */
	private Long id;

	/**
	 * Starts empty. getCells returns this live map, so callers can add cells without calling
	 * setCells.
	 */
	private Map<String, Cell> cells = new HashMap<String, Cell>();

	private String issueKey;

	private String parentIssueKey;

	private FlagType flag;

	public String getIssueKey() {
		return issueKey;
	}

	public void setIssueKey(String issueKey) {
		this.issueKey = issueKey;
	}

	public String getParentIssueKey() {
		return parentIssueKey;
	}

	/**
	 * Writes parentIssueKey, the value that getParentIssueKey returns.
	 */
	public void setParentIssueId(String parentIssueKey) {
		this.parentIssueKey = parentIssueKey;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Map<String, Cell> getCells() {
		return cells;
	}

	public void setCells(Map<String, Cell> cells) {
		this.cells = cells;
	}

	public FlagType getFlag() {
		return flag;
	}

	public void setFlag(FlagType flag) {
		this.flag = flag;
	}

	public int getRowNum() {
		return rowNum;
	}

	public void setRowNum(int rowNum) {
		this.rowNum = rowNum;
	}

}
