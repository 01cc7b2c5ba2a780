/*
 * Unit test for the JQL project clause builder, covering quoting, escaping, comma joining and null
 * for an empty list.
 */
package com.obsabex.jira.simplanner.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class PluginQueryFilterUtilTest {

	@Test
	public void projectsClauseQuotesAndEscapesNamesAndIsNullWhenEmpty() {
		// Each quote gains a backslash and the lone backslash is doubled, so the name Say "hi" \
		// bye appears in the clause as "Say \"hi\" \\ bye".
		assertEquals(" and project in (\"Alpha\",\"Say \\\"hi\\\" \\\\ bye\")",
				PluginQueryFilterUtil.createProjectsClause(Arrays.asList("Alpha", "Say \"hi\" \\ bye")));
		assertNull(PluginQueryFilterUtil.createProjectsClause(Collections.<String>emptyList()));
	}
}
