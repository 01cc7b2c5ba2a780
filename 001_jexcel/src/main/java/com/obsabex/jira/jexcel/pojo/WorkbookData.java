/*
 * Receives what a client sends to create a workbook. Jackson fills the fields straight from JSON
 * because field visibility is ANY, so filterId, projects and the version need no setters. Only
 * name can be changed by server code, and projects stays null when the body omits it.
 */
package com.obsabex.jira.jexcel.pojo;

import java.io.Serializable;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;

/**
 * Client input for a new workbook: either a saved filter id or a list of project names.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class WorkbookData implements Serializable {

	private static final long serialVersionUID = -2416953460887119052L;

	private String name;
	private Long filterId;
	private List<String> projects;
	private boolean showResolved;
	private JexcelProductVersion jexcelProductVersion;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Long getFilterId() {
		return filterId;
	}

	public List<String> getProjects() {
		return projects;
	}

	public boolean isShowResolved() {
		return showResolved;
	}

	public JexcelProductVersion getJexcelProductVersion() {
		return jexcelProductVersion;
	}
}
