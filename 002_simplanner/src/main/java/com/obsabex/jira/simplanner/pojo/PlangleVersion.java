/*
 * A project version as sent to the client; sorting compares sequence only.
 */
package com.obsabex.jira.simplanner.pojo;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonAutoDetect;

/**
 * A project version; ordered by sequence.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class PlangleVersion implements Serializable, Comparable<PlangleVersion> {
    private static final long serialVersionUID = -4412706195182950417L;

    private Long id;
    private String name;
    private Long sequence;

    public void setId(Long id) {
        this.id = id;
    }
    public void setName(String name) {
        this.name = name;
    }
    public void setSequence(Long sequence) {
        this.sequence = sequence;
    }

    @Override
    public int compareTo(PlangleVersion other) {
        // sequence must be set on both versions, or this throws NullPointerException. Versions
        // with equal sequence compare as equal whatever their ids and names.
        return sequence.compareTo(other.sequence);
    }
}
