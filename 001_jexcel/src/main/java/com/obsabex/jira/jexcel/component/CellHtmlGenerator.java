/*
 * Contract for rendering a field's value holder as cell HTML: init loads what rendering needs and
 * may fail with IOException, and generateCellHtml then produces the markup.
 */
package com.obsabex.jira.jexcel.component;

import com.obsabex.jira.jexcel.pojo.HtmlValueHolder;

import java.io.IOException;

public interface CellHtmlGenerator {
    void init() throws IOException;

    String generateCellHtml(String fieldId, HtmlValueHolder valueHolder);
}
