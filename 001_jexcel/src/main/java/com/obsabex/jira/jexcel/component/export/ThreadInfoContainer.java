/*
 * Keeps a process-wide registry of export thread info keyed by thread name, in one static
 * concurrent map that every instance and the static clear share. getInstance lazily creates the
 * single container under the class lock. expireThreadInfo only marks an entry done;
 * maintainThreadInfo later removes entries that are done and whose last activity is older than ten
 * minutes, 600000 ms. createThreadInfo gives a fresh entry its own tracker and both names but sets
 * no id, owner or lastActive.
 */
package com.obsabex.jira.jexcel.component.export;

import com.atlassian.jira.user.ApplicationUser;
import com.obsabex.jira.jexcel.pojo.Workbook;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ThreadInfoContainer
{
	private static Map<String,JexcelThreadInfo> threadInfo = new ConcurrentHashMap<String,JexcelThreadInfo>();
	private static ThreadInfoContainer container = null;
	private static final long INFO_EXPIRE_PERIOD = 10 * 60 * 1000L;
	

	private ThreadInfoContainer() {

	};
	
	public synchronized static ThreadInfoContainer getInstance()
	{

		if (container == null)
		{
			container = new ThreadInfoContainer();
		}
		return container;
	}
	
	public synchronized void putThreadInfo(String threadName, JexcelThreadInfo info)
	{

		threadInfo.put(threadName, info);
		notify();
	}

	public JexcelThreadInfo getThreadInfo(String threadName)
	{

		return threadInfo.get(threadName);
	}
	
	public Map<String,JexcelThreadInfo> getThreadInfos()
	{
		return Collections.unmodifiableMap(threadInfo); 
	}
	public static void clear()
	{
		threadInfo.clear();
	}

	public void removeThreadInfo(String threadName)
	{
		threadInfo.remove(threadName);
	}

	public  synchronized void expireThreadInfo(String threadName)
	{

		JexcelThreadInfo info = threadInfo.get(threadName);
		if (info != null)
		{
			info.setDone(true);
		}
	}
	
	public void maintainThreadInfo()
	{
		// Removing while iterating the key set is allowed for ConcurrentHashMap, whose iteration
		// is weakly consistent.
		for (String infoKey:threadInfo.keySet())
		{
			JexcelThreadInfo info = threadInfo.get(infoKey);
			// Done entries need lastActive set before a maintenance pass, since its time is read
			// without a null check.
			if(info.isDone()&&(System.currentTimeMillis()-info.getLastActive().getTime())>INFO_EXPIRE_PERIOD)
			{
				threadInfo.remove(infoKey);
			}
			
		}
	}

	public static JexcelThreadInfo createThreadInfo(Workbook workbook, ApplicationUser user)
	{
		JexcelThreadInfo threadInfo = new JexcelThreadInfo();
		threadInfo.setProgressTracker(new JexcelProgressTracker());
		threadInfo.setWorkbookName(workbook.getName());
		threadInfo.setParsedWorkbookName(workbook.getName());
		return threadInfo;
	}
	


}
