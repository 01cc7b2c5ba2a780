/*
 * Campaign answers, written to JSON as ordinals, so reordering constants changes values.
 */
package com.obsabex.jira.jexcel.pojo;

import org.codehaus.jackson.annotate.JsonValue;

public enum CampaignAnswerEnum {
    NOT_INTERESTED,
    DONT_LIKE,
    LIKE;

    @JsonValue
    public int getValue() {
        return ordinal();
    }
}
