/*
 * MIME type per export format, returned by toString; CSV, TSV, JSON and ARRAY all map to
 * text/plain.
 */
package com.obsabex.jira.jexcel.component;

public enum ExportMimeTypes {
    XLS("application/vnd.ms-excel"),
    XML("application/xml"),
    HTML("text/html"),
    CSV("text/plain"),
    TSV("text/plain"),
    JSON("text/plain"),
    ARRAY("text/plain");

    private String value;

    ExportMimeTypes(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }

}
