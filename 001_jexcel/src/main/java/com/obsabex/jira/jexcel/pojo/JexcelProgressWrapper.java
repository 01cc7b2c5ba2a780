/*
 * Carries a workbook name and an integer progress value, which Jackson reads and writes straight
 * from the private fields.
 */
package com.obsabex.jira.jexcel.pojo;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class JexcelProgressWrapper implements Serializable {

	private static final long serialVersionUID = 7188647793248414340L;

	/**
	 * Starts at 0. No range is enforced, so any int passed to the setter is stored and serialised
	 * unchanged.
	 */
	private int progress = 0;
	private String workbookName;

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public String getWorkbookName() {
		return workbookName;
	}

	public void setWorkbookName(String workbookName) {
		this.workbookName = workbookName;
	}

}
