/*
 * Bundles configuration data for a response. It holds table content as string maps, column
 * headers, PM type attributes and the selected one, subtask and PM types, column sizes, quick
 * filters and free-form properties. Jackson reads the fields directly through the field-visibility
 * annotation, so each field is part of the serialized shape. Each constructor fills only the
 * fields it takes and leaves the rest null, and setters fill the others one by one.
 */
package com.obsabex.jira.simplanner.pojo;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class ConfigResponse implements Serializable {

    private static final long serialVersionUID = 8022122680495276596L;

    /**
     * Each map is one row of content keyed by string; it stays null unless a constructor or setter
     * supplies it.
     */
    private List<Map<String, String>> content;

    private Map<String, String> properties;

    private List<ColumnData> headers;

    private List<String> pmTypeAttributes;

    /**
     * A Set, unlike the pmTypes List, so it cannot hold duplicates; its order is whatever the
     * caller's set provides.
     */
    private Set<String> subtaskTypes;

    private List<String> pmTypes;

    private String selectedPMTypeAttribute;
    
    private Map<String, String> columnSize;

    private List<QuickFilter> filters;
    
    public ConfigResponse() {
    }

    /**
     * Sets only properties; content, headers and every other field stay null.
     */
    public ConfigResponse(Map<String, String> properties) {
        this.properties = properties;
    }

    public ConfigResponse(List<Map<String, String>> content) {
        this.content = content;
    }

    public ConfigResponse(List<Map<String, String>> content, List<ColumnData> headers) {
        this.content = content;
        this.headers = headers;
    }

    /**
     * These constructors form a chain in which each adds one argument to the one before. None
     * copies the lists it receives, so later changes to a passed list show up in this response.
     */
    public ConfigResponse(List<Map<String, String>> content, List<ColumnData> headers, List<String> pmTypeAttributes) {
        this.content = content;
        this.headers = headers;
        this.pmTypeAttributes = pmTypeAttributes;
    }

    /**
     * The only constructor that sets selectedPMTypeAttribute; with the others it stays null until
     * its setter is called.
     */
    public ConfigResponse(List<Map<String, String>> content, List<ColumnData> headers, List<String> pmTypeAttributes,
            String selectedPMTypeAttribute) {
        this.content = content;
        this.headers = headers;
        this.pmTypeAttributes = pmTypeAttributes;
        this.selectedPMTypeAttribute = selectedPMTypeAttribute;
    }

    public List<Map<String, String>> getContent() {
        return content;
    }

    public void setContent(List<Map<String, String>> content) {
        this.content = content;
    }

    public List<ColumnData> getHeaders() {
        return headers;
    }

    public void setHeaders(List<ColumnData> headers) {
        this.headers = headers;
    }

    public List<String> getPmTypeAttributes() {
        return pmTypeAttributes;
    }

    public void setPmTypeAttributes(List<String> pmTypeAttributes) {
        this.pmTypeAttributes = pmTypeAttributes;
    }

    public String getSelectedPMTypeAttribute() {
        return selectedPMTypeAttribute;
    }

    public void setSelectedPMTypeAttribute(String selectedPMTypeAttribute) {
        this.selectedPMTypeAttribute = selectedPMTypeAttribute;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    public Set<String> getSubtaskTypes() {
        return subtaskTypes;
    }

    public void setSubtaskTypes(Set<String> subtaskTypes) {
        this.subtaskTypes = subtaskTypes;
    }

    public List<String> getPmTypes() {
        return pmTypes;
    }

    public void setPmTypes(List<String> pmTypes) {
        this.pmTypes = pmTypes;
    }

    public Map<String, String> getColumnSize() {
        return columnSize;
    }

    public void setColumnSize(Map<String, String> columnSize) {
        this.columnSize = columnSize;
    }

    public List<QuickFilter> getFilters() {
        return filters;
    }

    public void setFilters(List<QuickFilter> filters) {
        this.filters = filters;
    }

}
