package com.obsabex.jira.simplanner.pojo;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonAutoDetect;

/**
 * A board sprint sent by the client. state is the sprint state name (CLOSED, ACTIVE, FUTURE);
 * sequence may be null.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class PlangleSprint implements Serializable {
    private static final long serialVersionUID = 1739518026640926571L;

    private Long id;
    private String name;
    private String state;
    private Integer sequence;

    public Long getId() {
        return id;
    }
    public void setId(Long id) {
        this.id = id;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getState() {
        return state;
    }
    public Integer getSequence() {
        return sequence;
    }
    public void setSequence(Integer sequence) {
        this.sequence = sequence;
    }
}
