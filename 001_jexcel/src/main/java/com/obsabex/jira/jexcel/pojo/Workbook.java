/*
 * Builds the client view of a workbook from its stored entity and also carries the loaded rows and
 * issues between threads. createFromEntity copies the stored fields, parses the comma-joined
 * project ids, and optionally converts the columns and sorts them. Per-user fields and the data
 * fields are set afterwards through setters. rows is wrapped in a synchronized list both at
 * construction and in setRows, and @JsonIgnore keeps issues out of JSON.
 */
package com.obsabex.jira.jexcel.pojo;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * Client-side view of one workbook. Colour, position and the open flag are per-user properties,
 * filled in by the workbook service.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class Workbook implements Serializable {

	private static final long serialVersionUID = 5263871045520934712L;

	private int id;
	private String name;
	private String originalQuery;
	private Long filterId;
	private String filterName;
	/** Project ids, stored on the entity comma-joined. */
	private List<Long> configProjects = new ArrayList<Long>();
	private boolean showResolved;
	private boolean showResolvedDisabled;
	private String color;
	private int position;
	private boolean open;
	private List<Column> columns = new ArrayList<Column>();
	/** One loader thread appends while a resource thread reads size and sublists. */
	private List<Row> rows = Collections.synchronizedList(new ArrayList<Row>());
	@JsonIgnore
	private Map<Long, Issue> issues;
	private int issueCount;
	private boolean touched;

	/**
	 * Null for a null entity. With withColumns the entity's columns are added, sorted by position.
	 */
	public static Workbook createFromEntity(WorkbookEntity entity, boolean withColumns, CustomFieldManager customFieldManager) {
		if (entity == null) {
			return null;
		}
		Workbook wb = new Workbook();
		wb.id = entity.getID();
		wb.name = entity.getName();
		wb.originalQuery = entity.getOriginalQuery();
		wb.filterId = entity.getFilterId();
		wb.position = entity.getPosition();
		wb.showResolved = entity.getShowResolved();
		if (entity.getConfigProjects() != null) {
			// split(",") on an empty string yields one empty piece, which the isEmpty check skips;
			// "10,,20" gives 10 and 20. A piece that isn't a plain number, including one with
			// spaces such as " 20", makes Long.valueOf throw NumberFormatException and the whole
			// conversion fails.
			for (String projectId : entity.getConfigProjects().split(",")) {
				if (!projectId.isEmpty()) {
					wb.configProjects.add(Long.valueOf(projectId));
				}
			}
		}
		if (withColumns) {
			for (ColumnEntity columnEntity : entity.getColumns()) {
				wb.columns.add(Column.createFromEntity(columnEntity, customFieldManager));
			}
			// Sorting happens once after all columns are added, so entity order doesn't matter:
			// positions 3, 1, 2 end up as 1, 2, 3. Columns with equal positions keep their entity
			// order because Collections.sort is stable.
			Collections.sort(wb.columns, new ColumnComparator());
		}
		return wb;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getOriginalQuery() {
		return originalQuery;
	}

	public void setOriginalQuery(String originalQuery) {
		this.originalQuery = originalQuery;
	}

	public Long getFilterId() {
		return filterId;
	}

	public void setFilterId(Long filterId) {
		this.filterId = filterId;
	}

	public void setFilterName(String filterName) {
		this.filterName = filterName;
	}

	public List<Long> getConfigProjects() {
		return configProjects;
	}

	public boolean isShowResolved() {
		return showResolved;
	}

	public void setShowResolved(boolean showResolved) {
		this.showResolved = showResolved;
	}

	public void setShowResolvedDisabled(boolean showResolvedDisabled) {
		this.showResolvedDisabled = showResolvedDisabled;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	/** Entity id under which the per-user workbook properties are stored. */
	@JsonIgnore
	public String getPropertyEntityId() {
		// Workbook 7 gives "WORKBOOK_7"; @JsonIgnore keeps this derived value out of the JSON.
		return "WORKBOOK_" + id;
	}

	public boolean isOpen() {
		return open;
	}

	public void setOpen(boolean open) {
		this.open = open;
	}

	public List<Column> getColumns() {
		return columns;
	}

	public List<Row> getRows() {
		return rows;
	}

	public void setRows(List<Row> rows) {
		// The given list is wrapped, not copied, so writes made through the caller's own reference
		// to it bypass the lock. Iterating the wrapped list still requires synchronising on it.
		this.rows = Collections.synchronizedList(rows);
	}

	public Map<Long, Issue> getIssues() {
		return issues;
	}

	public void setIssues(Map<Long, Issue> issues) {
		this.issues = issues;
	}

	public int getIssueCount() {
		return issueCount;
	}

	public void setIssueCount(int issueCount) {
		this.issueCount = issueCount;
	}

	public boolean isTouched() {
		return touched;
	}

	public void setTouched(boolean touched) {
		this.touched = touched;
	}
}
