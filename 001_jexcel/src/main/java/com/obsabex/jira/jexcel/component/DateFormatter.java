/*
 * Formats and parses dates with a fixed set of named patterns plus custom patterns made on demand.
 * Each is wrapped in a ThreadLocal so each thread gets its own SimpleDateFormat, which must not be
 * shared between threads. The FORMATS table is turned into the FORMATTERS map once in the static
 * block, and format and parse look formatters up by one of the public name constants.
 * createFormatter keeps a separate cache keyed by pattern.
 */
package com.obsabex.jira.jexcel.component;

import com.obsabex.jira.jexcel.pojo.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DateFormatter {

    public static final String CLIPBOARD_DATE_FORMAT = "clipboard_date_format";
    public static final String CLIPBOARD_DATE_FORMAT_SIMPLE = "clipboard_date_format_simple";
    public static final String JIRA_DATE_FORMAT = "jira_date_format";
    public static final String JIRA_DATE_FORMAT_DATETIME = "jira_date_format_datetime";
    public static final String JIRA_DATE_FORMAT_DATETIME_TIMEZONE = "jira_date_format_datetime_timezone";
    public static final String HISTORY_ACTION_DATE_FORMAT = "history_action_date_format";

    /**
     * The clipboard and history-action entries use the same pattern under different names; the
     * English locale fixes month names and AM/PM markers whatever the server locale.
     */
    private final static DateFormat[] FORMATS = new DateFormat[]{
            new DateFormat(CLIPBOARD_DATE_FORMAT, "yyyy.MM.dd hh:mm a", Locale.ENGLISH),
            new DateFormat(CLIPBOARD_DATE_FORMAT_SIMPLE, "yyyy.MM.dd", Locale.ENGLISH),
            new DateFormat(JIRA_DATE_FORMAT, "d/MMM/yy", Locale.ENGLISH),
            new DateFormat(JIRA_DATE_FORMAT_DATETIME, "dd/MMM/yy h:mm a", Locale.ENGLISH),
            new DateFormat(JIRA_DATE_FORMAT_DATETIME_TIMEZONE, "yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH),
            new DateFormat(HISTORY_ACTION_DATE_FORMAT, "yyyy.MM.dd hh:mm a", Locale.ENGLISH),
    };

    /**
     * Filled only in the static block and only read afterwards.
     */
    private final static Map<String, ThreadLocal<SimpleDateFormat>> FORMATTERS =
            new HashMap<String, ThreadLocal<SimpleDateFormat>>();
    private final static Map<String, ThreadLocal<SimpleDateFormat>> CUSTOM_FORMATTERS =
            new ConcurrentHashMap<String, ThreadLocal<SimpleDateFormat>>();

    static {
        for (final DateFormat format : FORMATS) {
            // Each thread's SimpleDateFormat is built lazily the first time that thread asks for
            // it.
            FORMATTERS.put(format.getName(), new ThreadLocal<SimpleDateFormat>() {
                @Override
                protected SimpleDateFormat initialValue() {
                    if (format.getLocale() != null) {
                        return new SimpleDateFormat(format.getFormat(), format.getLocale());
                    } else {
                        return new SimpleDateFormat(format.getFormat());
                    }
                }
            });
        }
    }

    /**
     * Cached by pattern alone: a later call with the same pattern but another locale returns the
     * formatter built with the first locale.
     */
    public static ThreadLocal<SimpleDateFormat> createFormatter(final String pattern, final Locale locale) {
        if (CUSTOM_FORMATTERS.get(pattern) == null) {
            CUSTOM_FORMATTERS.put(pattern, new ThreadLocal<SimpleDateFormat>() {
                @Override
                protected SimpleDateFormat initialValue() {
                    if (locale == null) {
                        return new SimpleDateFormat(pattern);
                    } else {
                        return new SimpleDateFormat(pattern, locale);
                    }
                }
            });
        }
        return CUSTOM_FORMATTERS.get(pattern);
    }

    public static String format(Object source, String formatterName) {
        // Uses the calling thread's instance; source may be a Date or a Number, as
        // SimpleDateFormat.format(Object) accepts.
        return FORMATTERS.get(formatterName).get().format(source);
    }

    public static Date parse(String source, String formatterName) throws ParseException {
        // An unknown name fails with IllegalArgumentException; text that doesn't fit the pattern
        // throws ParseException.
        if (!FORMATTERS.containsKey(formatterName)) {
            throw new IllegalArgumentException("Formatter not found: " + formatterName);
        }
        return FORMATTERS.get(formatterName).get().parse(source);
    }


}
