/*
 * Turns a time-tracking duration text into a number of hours.
 */
package com.obsabex.jira.jexcel.component;

public interface DurationParser {
    double parseDurationToHours(String duration);
}
