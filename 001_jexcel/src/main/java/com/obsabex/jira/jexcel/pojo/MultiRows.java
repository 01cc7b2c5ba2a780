/*
 * Groups a batch of Row objects with the int ID of their workbook, serialised by Jackson from the
 * fields.
 */
package com.obsabex.jira.jexcel.pojo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class MultiRows implements Serializable {

	private static final long serialVersionUID = 271165523579423398L;

	private int workbookId;

	/**
	 * Starts empty, not null. getRows returns this same list, and setRows replaces the reference,
	 * possibly with null.
	 */
	private List<Row> rows = new ArrayList<Row>();

	public int getWorkbookId() {
		return workbookId;
	}

	public void setWorkbookId(int workbookId) {
		this.workbookId = workbookId;
	}

	public List<Row> getRows() {
		return rows;
	}

	public void setRows(List<Row> rows) {
		this.rows = rows;
	}

}
