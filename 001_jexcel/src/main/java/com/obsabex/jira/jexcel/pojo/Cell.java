/*
 * Holds one spreadsheet cell: a stored value, a visible value, an original value, rendered HTML
 * and editor HTML, plus flags for population and export. Jackson writes fields directly; value and
 * visibleValue go through JExcelCellValueSerializer, while originalValue, the export flags and the
 * accessor are left out. A swappable ValueAccessor decides what getExportableValue returns, and
 * two shared static instances serve every cell.
 */
package com.obsabex.jira.jexcel.pojo;

import com.obsabex.jira.jexcel.serializer.JExcelCellValueSerializer;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class Cell implements Serializable {
    private static final long serialVersionUID = -1228363059780776320L;

    /**
     * Single shared instances; the activate methods only swap this cell's reference between them,
     * starting from the default one.
     */
    @JsonIgnore
    private static final ValueAccessor DEFAULT_VALUE_ACCESSOR = new DefaultValueAccessor();

    @JsonIgnore
    private static final ValueAccessor VISIBLE_VALUE_ACCESSOR = new VisibleValueAccessor();

    @JsonSerialize(using = JExcelCellValueSerializer.class)
    private Object value;

    @JsonSerialize(using = JExcelCellValueSerializer.class)
    private Object visibleValue;

    /**
     * Kept out of JSON, so originalValue does not survive a round trip through the JSON form.
     */
    @JsonIgnore
    private Object originalValue;

    private String html;

    private String editorHtml;

    private String clipboardName;

    /**
     * Both flags start false. htmlPopulated is also set by setHtml, but valuesPopulated changes
     * only through its own setter.
     */
    private boolean htmlPopulated = false;

    private boolean valuesPopulated = false;

    /**
     * exportReady starts true and linkTypeExport false; neither appears in JSON.
     */
    @JsonIgnore
    private boolean exportReady = true;

    @JsonIgnore
    private boolean linkTypeExport = false;

    @JsonIgnore
    private ValueAccessor valueAccessor = DEFAULT_VALUE_ACCESSOR;

    public void activateDefaultAccessor() {
        valueAccessor = DEFAULT_VALUE_ACCESSOR;
    }

    public void activateVisibleValueAccessor() {
        valueAccessor = VISIBLE_VALUE_ACCESSOR;
    }

    /**
     * Delegates to the active accessor's getVisibleValue with this cell, so the result depends on
     * which activate method ran last.
     */
    @JsonIgnore
    public Object getExportableValue() {
        return valueAccessor.getVisibleValue(this);
    }

    // ------------------ straight get/set below

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getHtml() {
        return html;
    }

    /**
     * Setting html also marks htmlPopulated true, even when html is null; setHtmlPopulated can
     * reset the flag afterwards.
     */
    public void setHtml(String html) {
        this.html = html;
        this.htmlPopulated = true;
    }

    public String getEditorHtml() {
        return editorHtml;
    }

    public void setEditorHtml(String editorHtml) {
        this.editorHtml = editorHtml;
    }

    public String getClipboardName() {
        return clipboardName;
    }

    public void setClipboardName(String clipboardName) {
        this.clipboardName = clipboardName;
    }

    public Object getVisibleValue() {
        return visibleValue;
    }

    public void setVisibleValue(Object visibleValue) {
        this.visibleValue = visibleValue;
    }

    public boolean isHtmlPopulated() {
        return htmlPopulated;
    }

    public void setHtmlPopulated(boolean htmlPopulated) {
        this.htmlPopulated = htmlPopulated;
    }

    public boolean isValuesPopulated() {
        return valuesPopulated;
    }

    public void setValuesPopulated(boolean valuesPopulated) {
        this.valuesPopulated = valuesPopulated;
    }

    public Object getOriginalValue() {
        return originalValue;
    }

    public void setOriginalValue(Object originalValue) {
        this.originalValue = originalValue;
    }

    public boolean isExportReady() {
        return exportReady;
    }

    public void setExportReady(boolean exportReady) {
        this.exportReady = exportReady;
    }

    public boolean isLinkTypeExport() {
        return linkTypeExport;
    }

    public void setLinkTypeExport(boolean linkTypeExport) {
        this.linkTypeExport = linkTypeExport;
    }
}
