/*
 * A quick filter the client sends, read and written by Jackson through getters, setters or field
 * access; the id is boxed, so an absent id stays null.
 */
package com.obsabex.jira.simplanner.pojo;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonAutoDetect;

/**
 * A quick filter chosen on the board: its id and JQL text.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class QuickFilter implements Serializable {
    private static final long serialVersionUID = 8849254014263509731L;

    private Long id;
    private String value;

    public Long getId() {
        return id;
    }
    public void setId(Long id) {
        this.id = id;
    }
    public String getValue() {
        return value;
    }
    public void setValue(String value) {
        this.value = value;
    }
}
