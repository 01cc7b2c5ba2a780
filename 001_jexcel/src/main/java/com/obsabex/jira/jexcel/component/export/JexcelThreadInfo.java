/*
 * Holds one export's state shared between its worker and request threads: ids, workbook and owner
 * names, a progress tracker and status flags. done, cancelled, lastActive, fileDownloaded and
 * exception are volatile, so a write from one thread is seen by readers in others without locking;
 * the id, names and tracker are plain fields meant to be set before the info is shared. The other
 * members are plain accessors.
 */
package com.obsabex.jira.jexcel.component.export;

import java.text.SimpleDateFormat;
import java.util.Date;

public class JexcelThreadInfo
{
	private long threadId;
	private String workbookName;
	private String ownerKey;
	private JexcelProgressTracker progressTracker;
	private volatile boolean done =false;
	private volatile boolean cancelled = false;
	private volatile Date lastActive;
	private volatile boolean fileDownloaded = false;
	private volatile Exception exception;
	private String parsedWorkbookName;

	public String getParsedWorkbookName() {
		return parsedWorkbookName;
	}

	/**
	 * Stores the cleaned name with a month-day-hour-minute-second timestamp appended with no
	 * separator, taken at the call, so two calls give different names and the getter never returns
	 * the input as given.
	 */
	public void setParsedWorkbookName(String parsedWorkbookName) {
		this.parsedWorkbookName = ExportServiceImpl.excludeSpecialChars(parsedWorkbookName) + new SimpleDateFormat("MM-dd-HH-mm-ss").format(new Date());
	}

	public long getThreadId() {
		return threadId;
	}

	public void setThreadId(long threadId) {
		this.threadId = threadId;
	}

	public String getWorkbookName() {
		return workbookName;
	}

	public void setWorkbookName(String workbookName) {
		this.workbookName = workbookName;
	}

	public String getOwnerKey() {
		return ownerKey;
	}

	public void setOwnerKey(String ownerKey) {
		this.ownerKey = ownerKey;
	}

	public JexcelProgressTracker getProgressTracker() {
		return progressTracker;
	}

	public void setProgressTracker(JexcelProgressTracker progressTracker) {
		this.progressTracker = progressTracker;
	}

	public boolean isDone() {
		return done;
	}

	public void setDone(boolean done) {
		this.done = done;
	}

	public Date getLastActive() {
		return lastActive;
	}

	public void setLastActive(Date lastActive) {
		this.lastActive = lastActive;
	}

	public boolean isFileDownloaded() {
		return fileDownloaded;
	}

	public void setFileDownloaded(boolean fileDownloaded) {
		this.fileDownloaded = fileDownloaded;
	}

	public Exception getException() {
		return exception;
	}

	public void setException(Exception exception) {
		this.exception = exception;
	}

	public boolean isCancelled()
	{
		return cancelled;
	}

	public void setCancelled(boolean cancelled)
	{
		this.cancelled = cancelled;
	}

}
