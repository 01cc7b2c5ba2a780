/*
 * REST resource that starts a user's export and follows it through to the download. A
 * ThreadInfoContainer entry keyed by the user's key is shared by every endpoint: export refuses to
 * start while that entry is still running, trackexport streams its progress as server-sent events,
 * cancelexport interrupts its thread, download serves its zip once, and cleanexport removes it.
 * trackexport ends with a link built by createZipName, the same name download later checks.
 * Progress and cancellation travel through the entry's done, cancelled and exception fields and
 * its progress tracker.
 */
package com.obsabex.jira.jexcel.servlet;

import com.atlassian.jira.issue.fields.layout.column.ColumnLayoutException;
import com.atlassian.jira.issue.fields.layout.column.ColumnLayoutStorageException;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.obsabex.jira.jexcel.component.PropertyService;
import com.obsabex.jira.jexcel.component.WorkbookService;
import com.obsabex.jira.jexcel.component.export.ExportService;
import com.obsabex.jira.jexcel.component.export.ExportServiceImpl;
import com.obsabex.jira.jexcel.component.export.JexcelProgressTracker;
import com.obsabex.jira.jexcel.component.export.JexcelThreadInfo;
import com.obsabex.jira.jexcel.component.export.ThreadInfoContainer;
import com.obsabex.jira.jexcel.exception.ValidationException;
import com.obsabex.jira.jexcel.pojo.ExportForm;
import com.obsabex.jira.jexcel.pojo.JexcelProgressWrapper;
import com.obsabex.jira.jexcel.pojo.MessageResolver;
import com.obsabex.jira.jexcel.pojo.Workbook;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.ObjectWriter;

/**
 * Exportálás folyamatát kezelő resource.
 */
@Path("/export")
public class JexcelExportServlet extends BaseServlet
{
	private final ExportService exportService;
	private final WorkbookService workbookService;
	private Object downloadLock = new Object();
	private final MessageResolver messageResolver;
    public JexcelExportServlet(LoginUriProvider loginUriProvider, UserManager userManager, com.atlassian.jira.user.util.UserManager jiraUserManager, PropertyService propertyService, ExportService exportService, WorkbookService workbookService, MessageResolver messageResolver)
    {
        super(loginUriProvider, userManager, jiraUserManager, propertyService);
        this.exportService = exportService;
		this.workbookService = workbookService;
		this.messageResolver = messageResolver;
    }

	@POST
	@AnonymousAllowed
	@Produces({ MediaType.APPLICATION_JSON })
	@Consumes(MediaType.APPLICATION_JSON)
	@Path("/export/{id}")
	public Response export(@PathParam("id") int id, ExportForm options, @Context HttpServletRequest request, @Context HttpServletResponse response) throws IOException
	{
		ApplicationUser user = checkLogin(request, response);
		// Only an entry that is not yet done blocks a new export; a finished, failed or cancelled
		// one does not.
		validateExportRequest(user);

		try
		{
			Workbook wb = workbookService.findWorkbookWithoutData(user, id);
			// The plugin name is set on the posted options before they are handed to createZip.
			options.setPluginName("JExcel");
			exportService.createZip(wb, options, user, messageResolver);
		}
		catch (ColumnLayoutStorageException | ColumnLayoutException e)
		{
			// Column layout failures are turned into a ValidationException that carries the
			// original message.
			throw new ValidationException("An exception occured: " + e.getMessage());
		}

		// The answer has no body; the client follows progress through trackexport.
		return Response.ok().build();
	}

	private void validateExportRequest(ApplicationUser user)
	{
		if(getActiveUserRelatedThreadInfo(user) != null)
		{
			throw new ValidationException("User has an export in progress!");
		}
	}

	@GET
	@AnonymousAllowed
	@Path("/trackexport")
	public Response trackExport(@Context HttpServletRequest request, @Context HttpServletResponse response) throws IOException
	{
		ApplicationUser user = checkLogin(request, response);
		String closeMessage = null;
		// The event-stream type and the keep-alive header let the client read each "id/data" block
		// as a separate event while the loop below keeps the response open.
		response.setContentType("text/event-stream;charset=UTF-8");
		PrintWriter out = response.getWriter();
	    response.setHeader("Cache-Control", "no-cache");
	    response.setHeader("Connection", "keep-alive");
	    
	    JexcelThreadInfo info = getUserRelatedThreadInfoForDownload(user);
	    JexcelProgressWrapper progress = new JexcelProgressWrapper();
	    
	    ObjectMapper mapper = new ObjectMapper();
		ObjectWriter writer = mapper.writer();
	    // With no entry, or once the file has been downloaded, no events are sent and the stream
	    // ends with a null close message.
	    if(info != null && !info.isFileDownloaded())
	    {
	    	progress.setWorkbookName(info.getWorkbookName());
		    if(!info.isDone())
		    {
		    	JexcelProgressTracker progressTracker = info.getProgressTracker();
			    // Polls until the tracker reports at least 100 or the entry is marked done, which
			    // is what cancelExport does.
			    while(progress.getProgress() < 100 && !info.isDone())
			    {
			    	progress.setProgress(progressTracker.getProgress());
			    	
			    	// A failed export ends the stream at once with the stack trace, or with a
			    	// fixed text when it was cancelled, and no download link is sent.
			    	if(info.getException() != null)
			    	{
			    		if(info.isCancelled())
			    		{
			    			endStream(out, "Export has been cancelled!");
			    		}
			    		else
			    		{
				    		endStream(out, ExceptionUtils.getStackTrace(info.getException()));
			    		}
			    		return Response.ok().build();
			    	}
			    	
			    	// The writer's error flag turns on once the client has gone away; the running
			    	// export is then cancelled and polling stops.
			    	if(out.checkError())
			    	{
			    		cancelExport(user);
			    		break;
			    	}
			    	else 
					{
						out.print("id: chunk\n");
						// Each event is "id: chunk" plus the progress JSON (workbook name and
						// percent), ended by a blank line as the event-stream format requires.
						out.print("data: " + writer.writeValueAsString(progress) + "\n\n");
						out.flush();
					}
			    }
		    }
		    
	    	// A finished, uncancelled export closes the stream with a link such as
	    	// "/export/download/" plus the zip name built from the parsed workbook name and the
	    	// user name.
	    	if(!info.isCancelled())
	    	{
		    	closeMessage = createDownloadLink(info.getParsedWorkbookName(), user.getName());
	    	}
	    	else
	    	{
	    		closeMessage = "Cancelled";
	    	}
	    }
	    
	    endStream(out, closeMessage);
		return Response.ok().build();
	}
	
	@GET
	@AnonymousAllowed
	@Path("/cancelexport")
	public Response cancelExport(@Context HttpServletRequest request, @Context HttpServletResponse response) throws IOException
	{
		ApplicationUser user = checkLogin(request, response);
		cancelExport(user);
		return Response.ok().build();
	}
	
	/**
	 * Looks through all live threads for the one whose id is stored in the running entry,
	 * interrupts it, and marks the entry cancelled, done and at 100 percent. Being done makes
	 * trackexport's loop stop and lets validateExportRequest accept a new export.
	 */
	private void cancelExport(ApplicationUser user)
	{
		JexcelThreadInfo threadInfo = getActiveUserRelatedThreadInfo(user);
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
	
	@GET
	@AnonymousAllowed
	@Path("/cleanexport")
	public Response cleanExport(@Context HttpServletRequest request, @Context HttpServletResponse response) throws IOException
	{
		ApplicationUser user = checkLogin(request, response);
		// After the entry is removed, trackexport sends nothing and download answers 404 for this
		// user.
		ThreadInfoContainer.getInstance().removeThreadInfo(user.getKey());
		return Response.ok().build();
	}
	
	/**
	 * Returns the user's entry only while it is not done, otherwise null.
	 */
	private JexcelThreadInfo getActiveUserRelatedThreadInfo(ApplicationUser user)
	{
		JexcelThreadInfo info = ThreadInfoContainer.getInstance().getThreadInfo(user.getKey());
		if(info != null && !info.isDone())
		{
			return info;
		}
		return null;
	}
	
	/**
	 * Unlike the method above, returns the entry whether or not it is done, so a finished export
	 * can still produce its link.
	 */
	private JexcelThreadInfo getUserRelatedThreadInfoForDownload(ApplicationUser user)
	{
		return ThreadInfoContainer.getInstance().getThreadInfo(user.getKey());
	}
	
	private String createDownloadLink(String workbookName, String username)
	{
		return "/export/download/" + ExportServiceImpl.createZipName(workbookName, username);
	}
	
	@GET
	@AnonymousAllowed
	@Path("/download/{file}")
	public Response download(@PathParam("file") String fileName, @Context HttpServletRequest request, @Context HttpServletResponse response) throws IOException {
		ApplicationUser user = checkLogin(request, response);
		JexcelThreadInfo info = ThreadInfoContainer.getInstance().getThreadInfo(user.getKey());
		// only the file of the user's own export is served
		if(info == null || !fileName.equals(ExportServiceImpl.createZipName(info.getParsedWorkbookName(), user.getName())))
		{
			return Response.status(Response.Status.NOT_FOUND).build();
		}
		if(!info.isFileDownloaded())
		{
			// The flag is set before any bytes are written, so a second request gets the text
			// answer even if this transfer fails.
			info.setFileDownloaded(true);

		    response.setHeader("Pragma", "public");
		    response.setIntHeader("Expires", 0);
		    response.setHeader("Cache-Control", "must-revalidate, post-check=0, pre-check=0");
		    // setHeader replaces the earlier Cache-Control value, so only "private" is sent.
		    response.setHeader("Cache-Control", "private");
		    response.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
		    response.setHeader("Content-Type", "application/octet-stream");
		    readFileAndWriteToResponse(fileName, response.getOutputStream());
		}
		else
		{
			response.getWriter().write("File has been already downloaded!");
		}
	    
		return Response.ok().build();
	}
	
	private void readFileAndWriteToResponse(String fileName, OutputStream out) throws IOException
	{
		//csak a temp könyvtárban lévő fájl olvasható, útvonal-részek nélkül
		File file = new File(System.getProperty("java.io.tmpdir") + "/" + new File(fileName).getName());
		// When the file is absent nothing is written and the response is still 200 with an empty
		// body.
		if(file.exists())
		{
			InputStream fis = new FileInputStream(file);
			try
			{
				// Copies the file in 1024-byte chunks until read returns -1 at end of file.
				byte[] bytes = new byte[1024];
				int bytesRead;
				while ((bytesRead = fis.read(bytes)) != -1)
				{
					out.write(bytes, 0, bytesRead);
				}
			}
			finally
			{
				fis.close();
				// The temp file is deleted after copying, or after a failed copy, so each export's
				// zip can be served only once.
				file.delete();
			}
		}
	}
}
