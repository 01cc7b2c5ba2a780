/*
 * REST resource that loads a workbook's rows in a background thread and streams them to the
 * client. startload registers the thread info under the thread id and puts the workbook into the
 * static ContentServiceImpl.workbookContainer before starting the thread. trackload reads both by
 * that id and sends each newly added slice of rows as a server-sent event until every issue is
 * present or the load fails. It then removes the workbook from the container. cancelload
 * interrupts the thread, but only for the user who started it.
 */
package com.obsabex.jira.jexcel.servlet;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.obsabex.jira.jexcel.component.ContentService;
import com.obsabex.jira.jexcel.component.PropertyService;
import com.obsabex.jira.jexcel.component.ContentServiceImpl;
import com.obsabex.jira.jexcel.component.WorkbookLoaderRunnable;
import com.obsabex.jira.jexcel.component.WorkbookService;
import com.obsabex.jira.jexcel.component.export.JexcelProgressTracker;
import com.obsabex.jira.jexcel.component.export.JexcelThreadInfo;
import com.obsabex.jira.jexcel.component.export.ThreadInfoContainer;
import com.obsabex.jira.jexcel.pojo.JexcelProgressWrapper;
import com.obsabex.jira.jexcel.pojo.RowSublistWrapper;
import com.obsabex.jira.jexcel.pojo.Workbook;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.ObjectWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Betöltést kezelő resource.
 */
@Path("/loader")
public class JexcelLoaderServlet extends BaseServlet
{
	private static final String KNOWN_JIRA_BUG_MESSAGE = "Please upgrade to JIRA 7.2 or later, because a known JIRA bug prevents JExcel from working properly!";
	private static final Logger LOG = LoggerFactory.getLogger(JexcelLoaderServlet.class);
	private final WorkbookService workbookService;
	private final ContentService contentService;
    public JexcelLoaderServlet(LoginUriProvider loginUriProvider, UserManager userManager, com.atlassian.jira.user.util.UserManager jiraUserManager, PropertyService propertyService, WorkbookService workbookService, ContentService contentService)
    {
        super(loginUriProvider, userManager, jiraUserManager, propertyService);
        this.workbookService = workbookService;
        this.contentService = contentService;
    }

	/**
	 * Starts loading the workbook's rows in a new thread and answers that thread's id, which
	 * trackload and cancelload take.
	 */
	@GET
	@AnonymousAllowed
	@Produces({ MediaType.APPLICATION_JSON })
	@Path("/startload/{workbookId}")
	public long startLoad(@PathParam("workbookId") int workbookId, @Context HttpServletRequest request, @Context HttpServletResponse response) throws Exception
	{
		ApplicationUser user = checkLogin(request, response);
		// The workbook is fetched without data and passed to maintain before the loader thread
		// receives it.
		Workbook wb = workbookService.findWorkbookWithoutData(user, workbookId);
		workbookService.maintain(user, wb);
		Thread thread = new Thread(new WorkbookLoaderRunnable(contentService, user, wb));
		// A thread's id is known once it is constructed, so both entries are stored before start
		// and a trackload call that follows at once finds them.
		ThreadInfoContainer.getInstance().putThreadInfo(String.valueOf(thread.getId()), ThreadInfoContainer.createThreadInfo(wb, user));
		ContentServiceImpl.workbookContainer.put(thread.getId(), wb);
		thread.start();
		return thread.getId();
	}

	@GET
	@AnonymousAllowed
	@Path("/trackload/{id}")
	public Response trackLoad(@PathParam("id") long threadId, @Context HttpServletRequest request, @Context HttpServletResponse response) throws IOException
	{
		try
		{
			checkLogin(request, response);
			String closeMessage = null;
			response.setContentType("text/event-stream;charset=UTF-8");
			PrintWriter out = response.getWriter();
			response.setHeader("Cache-Control", "no-cache");
			response.setHeader("Connection", "keep-alive");

			JexcelThreadInfo info = ThreadInfoContainer.getInstance().getThreadInfo(String.valueOf(threadId));
			JexcelProgressWrapper progress = new JexcelProgressWrapper();

			ObjectMapper mapper = new ObjectMapper();
			ObjectWriter writer = mapper.writer();

			int sublistStart = 0;
			int sublistEnd = 0;
			Workbook result;

			if (info != null)
			{
				progress.setWorkbookName(info.getWorkbookName());
				result = ContentServiceImpl.workbookContainer.get(threadId);
				if (!info.isDone())
				{
					JexcelProgressTracker progressTracker = info.getProgressTracker();
					// Ends once the workbook is marked touched and the rows sent reach the issue
					// count. For example, with 250 issues and polls that see 100 and then 250
					// rows, the slices sent are [0,100) and [100,250).
					while (!(result.isTouched() && sublistEnd >= result.getIssueCount()))
					{
						progress.setProgress(progressTracker.getProgress());
						// A failure ends the loop with either the cancel text or the stack trace
						// as the close message.
						if (info.getException() != null)
						{
							if (info.isCancelled())
							{
								closeMessage = "Loader has been cancelled!";
							}
							else
							{
								closeMessage = ExceptionUtils.getStackTrace(info.getException());
								// A stack trace from a NullPointerException in
								// DefaultInstrumentationListenerManager.getCurrentTraceId is
								// replaced by the upgrade message.
								if(closeMessage.contains("NullPointerException") && closeMessage.contains("DefaultInstrumentationListenerManager.getCurrentTraceId"))
								{
									closeMessage = KNOWN_JIRA_BUG_MESSAGE;
								}
							}
							break;
						}

						// The writer's error flag means the client has gone away, so the load is
						// cancelled and the loop stops.
						if (out.checkError())
						{
							cancelLoad(String.valueOf(threadId));
							break;
						}
						else
						{
							// The slice runs from the previous end to the current row count; when
							// no rows were added it is empty but is still sent.
							sublistEnd = result.getRows().size();
							RowSublistWrapper rows = createRowSublistWrapper(sublistStart, sublistEnd, result);
							flushData(out, writer, rows);
							sublistStart = sublistEnd;
						}
					}
				}
				else
				{
					// The load was already done before tracking began: a failure reports its
					// trace, a success sends every row in one event, and a cancel sends
					// "Cancelled".
					if(info.getException() != null)
					{
						closeMessage = ExceptionUtils.getStackTrace(info.getException());
						if(closeMessage.contains("NullPointerException") && closeMessage.contains("DefaultInstrumentationListenerManager.getCurrentTraceId"))
						{
							closeMessage = KNOWN_JIRA_BUG_MESSAGE;
						}
					}
					else if (!info.isCancelled())
					{
						//a betöltés már befejeződött, minden sor egyben kerül kiküldésre
						RowSublistWrapper rows = createRowSublistWrapper(0, result.getIssueCount(), result);
						// subList needs the rows list to hold at least getIssueCount() rows at
						// this point.
						flushData(out, writer, rows);
					}
					else
					{
						closeMessage = "Cancelled";
					}
				}
			}

			endStream(out, closeMessage);
		}
		catch (Exception e)
		{
			// Any failure while streaming is logged and the load is cancelled; the removal below
			// still runs.
			LOG.error("An error occured: ", e);
			cancelLoad(String.valueOf(threadId));
		}
		// The workbook stays in the static container only until one tracking stream for this
		// thread id has ended.
		ContentServiceImpl.workbookContainer.remove(threadId);
		return Response.ok().build();
	}

	private void flushData(PrintWriter out, ObjectWriter writer, RowSublistWrapper rows) throws IOException, JsonGenerationException, JsonMappingException
	{
		// Uses the same event framing as the progress events: an id line, a data line with the
		// JSON, and a blank line.
		out.print("id: chunk\n");
		out.print("data: " +  writer.writeValueAsString(rows) + "\n\n");
		out.flush();
	}

	@GET
	@AnonymousAllowed
	@Path("/cancelload/{id}")
	public Response cancelLoad(@PathParam("id") long threadId, @Context HttpServletRequest request, @Context HttpServletResponse response) throws IOException
	{
		ApplicationUser user = checkLogin(request, response);
		JexcelThreadInfo info = ThreadInfoContainer.getInstance().getThreadInfo(String.valueOf(threadId));
		// only the user who started the load may cancel it
		if (info != null && user.getKey().equals(info.getOwnerKey()))
		{
			cancelLoad(String.valueOf(threadId));
		}
		return Response.ok().build();
	}

	private RowSublistWrapper createRowSublistWrapper(int sublistStart, int sublistEnd, Workbook result)
	{
		RowSublistWrapper rows = new RowSublistWrapper();
		rows.setIssueCount(result.getIssueCount());
		// subList is only a view of the rows list that the loader keeps adding to, so the slice is
		// copied before it is serialized.
		rows.setRows(new ArrayList<>(result.getRows().subList(sublistStart, sublistEnd)));
		return rows;
	}

	private void cancelLoad(String threadId)
	{
		// Only an entry that is not yet done is cancelled; cancelling marks it done, so repeated
		// cancels do nothing.
		JexcelThreadInfo threadInfo = getActiveThreadInfo(threadId);
	    if(threadInfo != null)
		{
	    	for(Thread thread : Thread.getAllStackTraces().keySet())
			{
				if(threadInfo.getThreadId() == thread.getId())
				{
					thread.interrupt();
					threadInfo.setCancelled(true);
					threadInfo.setDone(true);
					threadInfo.getProgressTracker().setProgress(100);
				}
			}
		}
	}

	/**
	 * Returns the entry for this thread id only while it is not done, otherwise null.
	 */
	private JexcelThreadInfo getActiveThreadInfo(String threadId)
	{
		JexcelThreadInfo info = ThreadInfoContainer.getInstance().getThreadInfo(threadId);
		if(info != null && !info.isDone())
		{
			return info;
		}
		return null;
	}
}
