/*
 * Carries a saved filter to the client as JSON. Jackson serialises every field directly except
 * query, which @JsonIgnore keeps out, so only the text form in queryString crosses the wire while
 * the parsed Query stays on the server. Callers fill the columns list in place through its getter.
 */
package com.obsabex.jira.jexcel.pojo;

import com.atlassian.query.Query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * Client-side view of a saved Jira filter and the columns a workbook built on it starts with.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class Filter implements Serializable {

	private static final long serialVersionUID = 8104528930265370441L;

	private Long id;
	private String name;
	private String description;
	private String ownerUserName;
	private FilterDomain filterDomain;
	private String queryString;
	@JsonIgnore
	private Query query;
	/**
	 * Starts as an empty list; with no setter, callers add to the list returned by getColumns.
	 */
	private List<Column> columns = new ArrayList<Column>();

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setOwnerUserName(String ownerUserName) {
		this.ownerUserName = ownerUserName;
	}

	public void setFilterDomain(FilterDomain filterDomain) {
		this.filterDomain = filterDomain;
	}

	public String getQueryString() {
		return queryString;
	}

	public void setQueryString(String queryString) {
		this.queryString = queryString;
	}

	public void setQuery(Query query) {
		this.query = query;
	}

	public List<Column> getColumns() {
		return columns;
	}
}
