/*
 * Jackson data object for one dynamic same-line sub-task column of a board. Because field
 * visibility is ANY, Jackson reads and writes the private fields directly, so originalColumnName
 * is filled from client JSON even though it has no setter. isValid gates the three strings that
 * readers use unchecked.
 */
package com.obsabex.jira.simplanner.pojo;

import java.io.Serializable;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;

/**
 * One dynamic (same-line sub-task) column of a board. originalColumnName is the name before a
 * rename, sent by the client.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class ActivityColumnConfig implements Serializable {
    private static final long serialVersionUID = 3391580411470361329L;

    private String boardId;
    private String columnName;
    /**
     * Has no setter, so only Jackson's field access or code inside this class can set it.
     */
    private String originalColumnName;
    private String subtaskPmType;
    private String subtaskPrefix;
    private String subtaskType;
    private String pmTypeJiraField;
    private List<String> projectNames;

    /**
     * Valid when name, prefix and sub-task type are all given, the values readers use unchecked.
     */
    public boolean isValid() {
        // Example: name "Design", prefix "" and type "Sub-task" is invalid, because an empty
        // prefix counts as unset. Board id, PM type and project names are not checked here.
        return isSet(columnName) && isSet(subtaskPrefix) && isSet(subtaskType);
    }

    private static boolean isSet(String value) {
        // Only null and the empty string count as unset; a prefix made only of spaces passes.
        return value != null && !value.isEmpty();
    }

    public String getBoardId() {
        return boardId;
    }
    public void setBoardId(String boardId) {
        this.boardId = boardId;
    }
    public String getColumnName() {
        return columnName;
    }
    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }
    public String getOriginalColumnName() {
        return originalColumnName;
    }
    public String getSubtaskPmType() {
        return subtaskPmType;
    }
    public void setSubtaskPmType(String subtaskPmType) {
        this.subtaskPmType = subtaskPmType;
    }
    public String getSubtaskPrefix() {
        return subtaskPrefix;
    }
    public void setSubtaskPrefix(String subtaskPrefix) {
        this.subtaskPrefix = subtaskPrefix;
    }
    public String getSubtaskType() {
        return subtaskType;
    }
    public void setSubtaskType(String subtaskType) {
        this.subtaskType = subtaskType;
    }
    public String getPmTypeJiraField() {
        return pmTypeJiraField;
    }
    public void setPmTypeJiraField(String pmTypeJiraField) {
        this.pmTypeJiraField = pmTypeJiraField;
    }
    public List<String> getProjectNames() {
        return projectNames;
    }
    public void setProjectNames(List<String> projectNames) {
        this.projectNames = projectNames;
    }
}
