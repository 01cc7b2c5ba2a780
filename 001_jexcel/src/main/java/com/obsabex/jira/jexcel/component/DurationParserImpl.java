/*
 * Converts a Jira time-tracking duration into hours according to the jira.timetracking.format
 * property, read again on every call. "pretty" text is split on commas into number-and-word parts,
 * "days" text on spaces into number-plus-letter tokens, and "hours" text uses only the first
 * number found. Hours per day and days per week come from application properties where a unit
 * needs them. Any other format yields 0.
 */
package com.obsabex.jira.jexcel.component;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DurationParserImpl implements DurationParser {

    private static final Logger LOG = LoggerFactory.getLogger(DurationParserImpl.class);
    /**
     * Taken from ComponentAccessor when the instance is created.
     */
    private final ApplicationProperties applicationProperties = ComponentAccessor.getApplicationProperties();
    /**
     * A number with an optional decimal part, then letters: "1.5d" gives 1.5 and "d".
     */
    private static final String DAYS_HOURS_PARSER = "([0-9]+(\\.[0-9]+)?)([a-zA-Z]+)";
    /**
     * A whole number, one whitespace character, then a word: "3 days" gives 3 and "days".
     */
    private static final String PRETTY_PARSER = "([0-9]+)\\s([a-zA-Z]+)";

    @Override
    public double parseDurationToHours(String duration) {
        String estimationFormat = String.valueOf(applicationProperties.asMap().get("jira.timetracking.format"));
        if ("pretty".equalsIgnoreCase(estimationFormat)) {
            return parseHoursFromPretty(duration);
        } else if ("days".equalsIgnoreCase(estimationFormat)) {
            return parseHoursFromDays(duration);
        } else if ("hours".equalsIgnoreCase(estimationFormat)) {
            return parseHoursFromHours(duration);
        }
        // An unrecognized format setting gives 0 hours.
        return 0;
    }

    private double parseHoursFromPretty(String duration) {
        // Both settings may be fractional, such as 7.5 hours per day.
        double hoursPerDay = Double.parseDouble(String.valueOf(applicationProperties.asMap().get("jira.timetracking.hours.per.day")));
        double daysPerWeek = Double.parseDouble(String.valueOf(applicationProperties.asMap().get("jira.timetracking.days.per.week")));
        // A week is daysPerWeek days, a month 4 weeks and a year 12 such months; e.g. with 8 hours
        // per day and 5 days per week, "2 weeks, 3 days" gives 2*5*8 + 3*8 = 104.
        double hoursCalculated = 0;

        for (String group : duration.split(",")) {
            group = group.trim();
            Pattern pattern = Pattern.compile(PRETTY_PARSER);
            Matcher matcher = pattern.matcher(group);
            // Parts that don't match add nothing.
            if (matcher.find()) {
                double number = Double.parseDouble(matcher.group(1));
                String unit = matcher.group(2);
                // Units match by prefix, so "day" and "days" both count.
                if (unit.startsWith("year")) {
                    hoursCalculated += (number * 12 * 4 * daysPerWeek * hoursPerDay);
                } else if (unit.startsWith("month")) {
                    hoursCalculated += (number * 4 * daysPerWeek * hoursPerDay);
                } else if (unit.startsWith("week")) {
                    hoursCalculated += (number * daysPerWeek * hoursPerDay);
                } else if (unit.startsWith("day")) {
                    hoursCalculated += (number * hoursPerDay);
                } else if (unit.startsWith("hour")) {
                    hoursCalculated += number;
                } else if (unit.startsWith("minute")) {
                    // e.g. "30 minutes" adds 0.5.
                    hoursCalculated += (number / 60);
                } else if (unit.startsWith("second")) {
                    hoursCalculated += (number / 3600);
                }
            }
        }
        return hoursCalculated;
    }

    private double parseHoursFromDays(String duration) {
        double hoursPerDay = Double.parseDouble(String.valueOf(applicationProperties.asMap().get("jira.timetracking.hours.per.day")));
        double hoursCalculated = 0;

        // e.g. with 8 hours per day, "1.5d 2h" gives 12 + 2 = 14; a token such as "30m" matches
        // but adds nothing, as only "d" and "h" count.
        for (String group : duration.split(" ")) {
            group = group.trim();
            Pattern pattern = Pattern.compile(DAYS_HOURS_PARSER);
            Matcher matcher = pattern.matcher(group);
            if (matcher.find()) {
                double number = Double.parseDouble(matcher.group(1));
                String unit = matcher.group(3);
                if (unit.equals("d")) {
                    hoursCalculated += (number * hoursPerDay);
                } else if (unit.equals("h")) {
                    hoursCalculated += number;
                }
            }
        }
        return hoursCalculated;
    }

    private double parseHoursFromHours(String duration) {
        double hoursCalculated = 0;

        Pattern pattern = Pattern.compile(DAYS_HOURS_PARSER);
        Matcher matcher = pattern.matcher(duration);
        // Only the first number counts and its unit is not checked: "3.5h" gives 3.5.
        if (matcher.find()) {
            double number = Double.parseDouble(matcher.group(1));
            hoursCalculated += number;
        }
        return hoursCalculated;
    }

}
