package com.obsabex.jira.jexcel.pojo;

import java.io.Serializable;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;

/**
 * One streamed chunk of loaded rows with the total issue count.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class RowSublistWrapper implements Serializable {

	private static final long serialVersionUID = -5158370906226493420L;

	private int issueCount;
	private List<Row> rows;

	public void setIssueCount(int issueCount) {
		this.issueCount = issueCount;
	}

	public void setRows(List<Row> rows) {
		this.rows = rows;
	}
}
