package com.obsabex.jira.jexcel.pojo;

import java.util.Locale;

/**
 * A named date pattern; a null locale means the server default.
 */
public class DateFormat {

	private final String name;
	private final String format;
	private final Locale locale;

	public DateFormat(String name, String format, Locale locale) {
		this.name = name;
		this.format = format;
		this.locale = locale;
	}

	public String getName() {
		return name;
	}

	public String getFormat() {
		return format;
	}

	public Locale getLocale() {
		return locale;
	}
}
