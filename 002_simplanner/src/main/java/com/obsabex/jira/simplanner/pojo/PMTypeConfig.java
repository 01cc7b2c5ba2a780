/*
 * Holds one settings entry of five string values, read and written through plain getters and
 * setters and turned to and from JSON by Jackson.
 */
package com.obsabex.jira.simplanner.pojo;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonAutoDetect;

/**
 * Lets Jackson read and fill the private fields directly, so a field renamed here changes the JSON
 * key it maps to.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class PMTypeConfig implements Serializable {
    private static final long serialVersionUID = -5729004268665217383L;

    private String pmTypeName;
    private String boardId;

    /**
     * Rate and precision are kept as strings exactly as received; any parsing into numbers is left
     * to the code that reads them.
     */
    private String hourlyRate;
    private String estimationPrecision;
    private String jiraAttribute;

    public String getPmTypeName() {
        return pmTypeName;
    }
    public void setPmTypeName(final String pmTypeName) {
        this.pmTypeName = pmTypeName;
    }
    public String getHourlyRate() {
        return hourlyRate;
    }
    public void setHourlyRate(final String hourlyRate) {
        this.hourlyRate = hourlyRate;
    }
    public String getEstimationPrecision() {
        return estimationPrecision;
    }
    public void setEstimationPrecision(final String estimationPrecision) {
        this.estimationPrecision = estimationPrecision;
    }
    public String getJiraAttribute() {
        return jiraAttribute;
    }
    public void setJiraAttribute(final String jiraAttribute) {
        this.jiraAttribute = jiraAttribute;
    }
    public String getBoardId() {
        return boardId;
    }
    public void setBoardId(final String boardId) {
        this.boardId = boardId;
    }
}
