/*
 * Loads a workbook's issues on a background thread and turns them into table rows in chunks,
 * reporting progress through the thread info registered for the current thread id. Rows are
 * appended to the result workbook held in ContentServiceImpl.workbookContainer under this thread's
 * id, so the caller must place it there before the runnable runs on that thread.
 */
package com.obsabex.jira.jexcel.component;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.obsabex.jira.jexcel.component.export.JexcelProgressTracker;
import com.obsabex.jira.jexcel.component.export.JexcelThreadInfo;
import com.obsabex.jira.jexcel.component.export.ThreadInfoContainer;
import com.obsabex.jira.jexcel.pojo.PluginConstants;
import com.obsabex.jira.jexcel.pojo.Workbook;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkbookLoaderRunnable implements Runnable {

	private static final Logger LOG = LoggerFactory.getLogger(WorkbookLoaderRunnable.class);

	private final ContentService contentService;
	private ApplicationUser user;
	private Workbook wb;
	private JexcelThreadInfo threadInfo;

	public WorkbookLoaderRunnable(ContentService contentService, ApplicationUser user, Workbook wb) {
		this.contentService = contentService;
		this.user = user;
		this.wb = wb;
	}

	@Override
	public void run() {

		// Must run first: it fills threadInfo, which supplies the progress tracker and receives
		// any exception.
		populateThreadInfo();
		JexcelProgressTracker progressTracker = threadInfo.getProgressTracker();

		try {
			List<Issue> issues = contentService.findIssuesForWorkbook(user, wb);
			wb.setIssueCount(issues.size());
			wb.setTouched(true);
			Workbook result = ContentServiceImpl.workbookContainer.get(Thread.currentThread().getId());
			List<Issue> chunkContainer = new ArrayList<Issue>();
			int count = 1;
			double size = issues.size();
			for (Issue issue : issues) {
				chunkContainer.add(issue);
				// Build table rows in chunks of 250 issues and update the progress after each chunk
				if (count % PluginConstants.DATA_CHUNK_SIZE == 0 || count == issues.size()) {
					result.getRows().addAll(contentService.createTableContent(user, wb, chunkContainer));
					// Example with a chunk size of 250 and 600 issues: rows are added at counts
					// 250, 500 and 600, the last flush coming from the count equal to the issue
					// total. Progress is 41, 83 and 100 capped to 99, so 100 is only reported
					// after the loop.
					double progress = (count / size) * 100;
					progress = progress >= 100 ? 99D : progress;
					progressTracker.setProgress((int) progress);
					chunkContainer.clear();
				}
				count++;
			}
		} catch (Exception e) {
			LOG.error("An error occured: ", e);
			threadInfo.setException(e);
		}
		// Runs whether loading succeeded or failed, so progress reaches 100 either way; a failure
		// is visible only through the exception stored on the thread info.
		ThreadInfoContainer.getInstance().expireThreadInfo(String.valueOf(Thread.currentThread().getId()));
		progressTracker.setProgress(100);
	}

	private void populateThreadInfo() {

		Thread thread = Thread.currentThread();
		threadInfo = ThreadInfoContainer.getInstance().getThreadInfo(String.valueOf(thread.getId()));
		threadInfo.setThreadId(thread.getId());
		threadInfo.setOwnerKey(user.getKey());

	}
}
