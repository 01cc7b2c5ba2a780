/*
 * Carries an issue id paired with a single string value for JSON binding. Both fields start null,
 * and the setters store whatever they receive without any checks.
 */
package com.obsabex.jira.simplanner.pojo;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class SimpleModifyData implements Serializable {
    private static final long serialVersionUID = 6295914463581556623L;

    private Long issueId;
    private String modifyValue;

    public Long getIssueId() {
        return issueId;
    }

    public void setIssueId(Long issueId) {
        this.issueId = issueId;
    }

    public String getModifyValue() {
        return modifyValue;
    }

    public void setModifyValue(String modifyValue) {
        this.modifyValue = modifyValue;
    }
}
