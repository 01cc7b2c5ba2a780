/*
 * Collects the validation results for one row, identified by its index. It holds per-cell errors
 * and warnings keyed by string, plus a list of row-level messages. All three collections start
 * empty, not null, and are returned directly, so callers can fill them through the getters.
 */
package com.obsabex.jira.jexcel.pojo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class RowValidationError implements Serializable {

	private static final long serialVersionUID = 5374685238591475044L;

	/**
	 * A primitive int, so it is 0 if never set.
	 */
	private int rowIndex;

	private Map<String, String> cellErrors = new HashMap<String, String>();

	/**
	 * Kept separate from cellErrors, so one key can carry both an error and a warning.
	 */
	private Map<String, String> cellWarnings = new HashMap<String, String>();

	/**
	 * Holds messages that belong to the whole row, not to one cell.
	 */
	private List<String> rowErrors = new ArrayList<String>();

	public Map<String, String> getCellErrors() {
		return cellErrors;
	}

	public void setCellErrors(Map<String, String> cellErrors) {
		this.cellErrors = cellErrors;
	}

	public Map<String, String> getCellWarnings() {
		return cellWarnings;
	}

	public void setCellWarnings(Map<String, String> cellWarnings) {
		this.cellWarnings = cellWarnings;
	}

	public int getRowIndex() {
		return rowIndex;
	}

	public void setRowIndex(int rowIndex) {
		this.rowIndex = rowIndex;
	}

	public List<String> getRowErrors() {
		return rowErrors;
	}

	public void setRowErrors(List<String> rowErrors) {
		this.rowErrors = rowErrors;
	}

}
