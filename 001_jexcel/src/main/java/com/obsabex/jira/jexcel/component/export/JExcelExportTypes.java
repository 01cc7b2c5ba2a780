/*
 * Names the two export formats, which Jackson parses from a case-insensitive string; null gives
 * null and unknown text throws IllegalArgumentException.
 */
package com.obsabex.jira.jexcel.component.export;

import org.codehaus.jackson.annotate.JsonCreator;

public enum JExcelExportTypes {
    
    HTML, XLS;
    
    @JsonCreator
    public static JExcelExportTypes fromString(String key) {
        return key == null
                ? null
                : JExcelExportTypes.valueOf(key.toUpperCase());
    }
    
}
