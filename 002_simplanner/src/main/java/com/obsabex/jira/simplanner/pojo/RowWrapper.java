/*
 * Bundles a Row with a create flag and a string index so they can be bound from JSON together.
 * Jackson can read the private fields because of field visibility ANY.
 */
package com.obsabex.jira.simplanner.pojo;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class RowWrapper implements Serializable {

    private static final long serialVersionUID = 59916354850336373L;

    /**
     * Starts as an empty Row, so getRow returns a non-null row unless setRow is called with null.
     */
    private Row row = new Row();
    private boolean create;
    private String rowBoundIndex;

    public Row getRow() {
        return row;
    }

    public void setRow(Row row) {
        this.row = row;
    }

    public boolean isCreate() {
        return create;
    }

    public void setCreate(boolean create) {
        this.create = create;
    }

    public String getRowBoundIndex() {
        return rowBoundIndex;
    }

    public void setRowBoundIndex(String rowBoundIndex) {
        this.rowBoundIndex = rowBoundIndex;
    }
}
