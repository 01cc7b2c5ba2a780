/*
 * Data for one same-line sub-task, built through its setters and written to JSON by Jackson, which
 * reads the private fields directly because there are no getters. Remaining and spent hours are
 * boxed Doubles, so a missing value is sent as null rather than 0, while flagged defaults to
 * false.
 */
package com.obsabex.jira.simplanner.pojo;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonAutoDetect;

/**
 * A same-line sub-task shown in a dynamic column of its story's row; hours as Double.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class QuickSubtask implements Serializable {
    private static final long serialVersionUID = -1585039470120381547L;

    private Long id;
    private String key;
    private String name;
    private String issueStatus;
    private String issueType;
    private Double subtaskRemaining;
    private Double subtaskSpent;
    private boolean flagged;
    private String pmType;

    public void setId(Long id) {
        this.id = id;
    }
    public void setKey(String key) {
        this.key = key;
    }
    public void setName(String name) {
        this.name = name;
    }
    public void setIssueStatus(String issueStatus) {
        this.issueStatus = issueStatus;
    }
    public void setIssueType(String issueType) {
        this.issueType = issueType;
    }
    public void setSubtaskRemaining(Double subtaskRemaining) {
        this.subtaskRemaining = subtaskRemaining;
    }
    public void setSubtaskSpent(Double subtaskSpent) {
        this.subtaskSpent = subtaskSpent;
    }
    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }
    public void setPmType(String pmType) {
        this.pmType = pmType;
    }
}
