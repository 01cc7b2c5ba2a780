/*
 * Where exported comments go: separate text files or the row's cell.
 */
package com.obsabex.jira.jexcel.component.export;

import org.codehaus.jackson.annotate.JsonCreator;

public enum JExcelExportCommentOptions {
    FILE,
    CELL;

    @JsonCreator
    public static JExcelExportCommentOptions fromString(String key) {
        // Case-insensitive, so "cell" gives CELL; null stays null and unknown names throw.
        return key == null ? null : JExcelExportCommentOptions.valueOf(key.toUpperCase());
    }
}
