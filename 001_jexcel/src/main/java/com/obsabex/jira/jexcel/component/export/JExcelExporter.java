/*
 * Declares what an export format supplies: a header built from the columns, rows added one at a
 * time, a footer, a file extension and writing the finished result to a stream.
 */
package com.obsabex.jira.jexcel.component.export;

import com.obsabex.jira.jexcel.pojo.Column;
import com.obsabex.jira.jexcel.pojo.Row;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

public interface JExcelExporter {
    
    void addRow(Row row, List<Column> columns);
    
    void write(OutputStream os) throws IOException;
    
    void createFooter(boolean isPro);
    
    String getExtension();
    
    void createHeader(List<Column> columns);
}
