/*
 * Formats a numeric value with the locale's NumberFormat, optionally adding "h"; zero and
 * non-Number inputs give null.
 */
package com.obsabex.jira.simplanner.component;

import com.atlassian.jira.user.ApplicationUser;

import java.text.NumberFormat;
import java.util.Locale;

public class TimeTrackingUtil {

	public static String getNumericAsString(final ApplicationUser user, final Object number, final Locale locale,
			final boolean appendH) {
		if (number instanceof Number) {
			Number actualNumber = (Number) number;

			if (actualNumber.doubleValue() == 0)
				return null;

			NumberFormat f = NumberFormat.getInstance(locale);

			// For example, 1234.5 with Locale.US and appendH gives "1,234.5h".
			String formatted = f.format(number);
			return formatted + (appendH ? "h" : "");
		}
		return null;
	}
}
