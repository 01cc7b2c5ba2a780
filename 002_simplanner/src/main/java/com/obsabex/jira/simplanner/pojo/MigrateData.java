/*
 * Request body for the migrate and reorder endpoints. Jackson fills the private fields directly,
 * because visibility is ANY and there are no setters. The id fields are boxed, so any that the
 * client leaves out arrive as null, while first defaults to false.
 */
package com.obsabex.jira.simplanner.pojo;

import java.io.Serializable;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;

/**
 * Issues to move under a new parent, or to rank after/before an issue or first/last.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class MigrateData implements Serializable {
    private static final long serialVersionUID = 5128403986171203724L;

    private Long newParentId;
    private List<Long> issues;
    private Long issueAfterId;
    private Long issueBeforeId;
    private boolean first;

    public Long getNewParentId() {
        return newParentId;
    }
    public List<Long> getIssues() {
        return issues;
    }
    public Long getIssueAfterId() {
        return issueAfterId;
    }
    public Long getIssueBeforeId() {
        return issueBeforeId;
    }
    public boolean isFirst() {
        return first;
    }
}
