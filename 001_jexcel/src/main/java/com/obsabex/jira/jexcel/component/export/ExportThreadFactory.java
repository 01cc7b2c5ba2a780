/*
 * Names each export thread "<user key> <workbook name> export"; ExportServiceRunnable finds its
 * thread info by this exact name.
 */
package com.obsabex.jira.jexcel.component.export;

import com.atlassian.jira.user.ApplicationUser;
import com.obsabex.jira.jexcel.pojo.Workbook;

import java.util.concurrent.ThreadFactory;

public class ExportThreadFactory implements ThreadFactory {

	private Workbook workbook;

	private ApplicationUser user;

	public ExportThreadFactory(Workbook workbook, ApplicationUser user) {
		this.workbook = workbook;
		this.user = user;
	}

	@Override
	public Thread newThread(Runnable r) {
		return new Thread(r, createThreadName());
	}

	private String createThreadName() {
		// Example: user key jdoe and workbook Sales give "jdoe Sales export".
		return user.getKey() + " " + workbook.getName() + " export";
	}

}
