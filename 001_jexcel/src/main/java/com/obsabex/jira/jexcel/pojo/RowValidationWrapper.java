/*
 * Holds one row's validation state for JSON output: the cells keyed by string, the collected cell
 * and row errors, and two flags. The source row is kept for server-side use only and is not sent
 * to the client.
 */
package com.obsabex.jira.jexcel.pojo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * Egy sor validációs állapotának tárolására.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class RowValidationWrapper implements Serializable
{
	private static final long serialVersionUID = -1288550813028145062L;
	
	@JsonIgnore
	private Row sourceRow;
	
	private Map<String, Cell> cells = new HashMap<String, Cell>();

	private RowValidationError errors = new RowValidationError();
	
	private boolean generalError = false;
	
	private boolean autoParentAttached;

	public Row getSourceRow() {
		return sourceRow;
	}

	public void setSourceRow(Row sourceRow) {
		this.sourceRow = sourceRow;
	}

	public Map<String, Cell> getCells() {
		return cells;
	}

	public void setCells(Map<String, Cell> cells) {
		this.cells = cells;
	}

	public RowValidationError getErrors() {
		return errors;
	}

	public void setErrors(RowValidationError errors) {
		this.errors = errors;
	}

	/**
	 * True when either the cell errors or the row errors are non-empty; generalError is not
	 * checked here, so a row marked only with generalError answers false.
	 */
	public boolean hasError()
	{
		return !errors.getCellErrors().isEmpty() || !errors.getRowErrors().isEmpty();
	}

	public boolean isGeneralError() {
		return generalError;
	}

	public void setGeneralError(boolean generalError) {
		this.generalError = generalError;
	}

	public boolean isAutoParentAttached() {
		return autoParentAttached;
	}

	public void setAutoParentAttached(boolean autoParentAttached) {
		this.autoParentAttached = autoParentAttached;
	}

}
