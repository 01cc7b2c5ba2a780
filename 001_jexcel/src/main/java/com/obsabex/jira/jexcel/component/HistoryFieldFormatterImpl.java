/*
 * Formats history values: the three time-tracking fields become durations through
 * JiraDurationUtils, and every other field's value is returned unchanged.
 */
package com.obsabex.jira.jexcel.component;

import com.atlassian.jira.util.JiraDurationUtils;

import java.util.HashSet;
import java.util.Set;

public class HistoryFieldFormatterImpl implements HistoryFieldFormatter {
	
	private final JiraDurationUtils durationUtil;
	
	/**
	 * Public and mutable; filled once in the static block with field ids matched by exact string.
	 */
	public static final Set<String> DURATION_TYPE_FIELDS = new HashSet<String>();
	
	static {
		DURATION_TYPE_FIELDS.add("timeoriginalestimate");
		DURATION_TYPE_FIELDS.add("timespent");
		DURATION_TYPE_FIELDS.add("timeestimate");
	}
	
	public HistoryFieldFormatterImpl(JiraDurationUtils durationUtil) {
		this.durationUtil = durationUtil;
	}

	@Override
	public String format(String field, String value) {
		String result = value;
		// An empty value, such as the one before the first estimate, stays as it is.
		if (DURATION_TYPE_FIELDS.contains(field) && value != null && !value.isEmpty()) {
			// The value must be a whole number; text such as 2h makes Long.valueOf throw
			// NumberFormatException.
			result = durationUtil.getFormattedDuration(Long.valueOf(value));
		}
		return result;
	}
}
