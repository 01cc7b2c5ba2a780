/*
 * Lists the image export choices and lets Jackson build one from a case-insensitive string; null
 * gives null, and unknown text throws IllegalArgumentException.
 */
package com.obsabex.jira.jexcel.component.export;

import org.codehaus.jackson.annotate.JsonCreator;

public enum JExcelExportImageOptions {
    
    LINK, SMALL, MEDIUM, LARGE, ORIGINAL;
    
    @JsonCreator
    public static JExcelExportImageOptions fromString(String key) {
        return key == null
                ? null
                : JExcelExportImageOptions.valueOf(key.toUpperCase());
    }
    
}
