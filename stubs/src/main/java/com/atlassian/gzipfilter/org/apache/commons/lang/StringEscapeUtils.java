// Stand-in for the host API (Jira 7.2): only the members the plugins call.
package com.atlassian.gzipfilter.org.apache.commons.lang;

public class StringEscapeUtils {
    public static String escapeHtml(String str) {
        return org.apache.commons.lang.StringEscapeUtils.escapeHtml(str);
    }

    public static String escapeJavaScript(String str) {
        return org.apache.commons.lang.StringEscapeUtils.escapeJavaScript(str);
    }
}
