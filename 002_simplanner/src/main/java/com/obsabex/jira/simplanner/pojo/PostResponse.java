/*
 * Holds the reply to a planner request: a message, an error flag, two flags telling the client
 * whether to show the create dialog and reload the table, the rows to send back and a
 * deleted-issue count. The constructors add fields in a fixed order, message, hasError,
 * showCreateDialog, reloadTable, and any field a constructor leaves out keeps its field default.
 * Jackson writes it out by reading the private fields.
 */
package com.obsabex.jira.simplanner.pojo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class PostResponse implements Serializable {
    private static final long serialVersionUID = -8560824489114179227L;

    private String message;
    private boolean hasError;
    /**
     * Both flags start true, so a reply built with only a message, for example new
     * PostResponse("x", true), still asks the client to show the dialog and reload the table
     * unless they are set to false.
     */
    private boolean showCreateDialog = true;
    private boolean reloadTable = true;
    /**
     * Starts as an empty list rather than null, so callers can add rows through getRows() without
     * creating the list first.
     */
    private List<RowWrapper> rows = new ArrayList<RowWrapper>();
    private int deletedIssueCount;

    public PostResponse() {
    }

    /**
     * Sets only the message; hasError stays false and both client flags stay true.
     */
    public PostResponse(final String message) {
        this.message = message;
    }

    public PostResponse(final String message, final boolean hasError) {
        this.message = message;
        this.hasError = hasError;
    }

    public PostResponse(final String message, final boolean hasError, final boolean showCreateDialog) {
        this.message = message;
        this.hasError = hasError;
        this.showCreateDialog = showCreateDialog;
    }

    public PostResponse(final String message, final boolean hasError, final boolean showCreateDialog, final boolean reloadTable) {
        this.message = message;
        this.hasError = hasError;
        this.showCreateDialog = showCreateDialog;
        this.reloadTable = reloadTable;
    }

    public String getMessage() {
        return message;
    }
    public void setMessage(final String message) {
        this.message = message;
    }
    public boolean isHasError() {
        return hasError;
    }
    public void setHasError(final boolean hasError) {
        this.hasError = hasError;
    }
    public boolean isShowCreateDialog() {
        return showCreateDialog;
    }
    public void setShowCreateDialog(final boolean showCreateDialog) {
        this.showCreateDialog = showCreateDialog;
    }
    /**
     * Returns the live list, so rows added by the caller go into the response.
     */
    public List<RowWrapper> getRows() {
        return rows;
    }
    public void setRows(final List<RowWrapper> rows) {
        this.rows = rows;
    }
    public boolean isReloadTable() {
        return reloadTable;
    }
    public void setReloadTable(final boolean reloadTable) {
        this.reloadTable = reloadTable;
    }
    public int getDeletedIssueCount() {
        return deletedIssueCount;
    }
    public void setDeletedIssueCount(final int deletedIssueCount) {
        this.deletedIssueCount = deletedIssueCount;
    }
}
