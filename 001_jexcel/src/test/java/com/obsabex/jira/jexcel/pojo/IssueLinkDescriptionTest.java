/*
 * Checks how IssueLinkDescription parses a link cell shaped "description : target (link name)": a
 * key such as ABC-1 is an existing issue, a bare row number such as 3 is a new issue, and a lone
 * key without that shape is invalid.
 */
package com.obsabex.jira.jexcel.pojo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IssueLinkDescriptionTest
{
	@Test
	public void parsesExportedNewIssueAndInvalidLinkCells()
	{
		IssueLinkDescription exported = new IssueLinkDescription("blocks : ABC-1 'Fix it' (Blocks)");
		assertTrue(exported.isValid());
		assertFalse(exported.isNewIssue());
		assertEquals("ABC-1", exported.getTargetKey());
		assertEquals("Blocks", exported.getLinkName());

		IssueLinkDescription toNewRow = new IssueLinkDescription("blocks : 3 (Blocks)");
		assertTrue(toNewRow.isValid());
		assertTrue(toNewRow.isNewIssue());
		assertEquals("blocks", toNewRow.getDescription());
		assertEquals("3", toNewRow.getTargetKey());

		assertFalse(new IssueLinkDescription("ABC-1").isValid());
	}
}
