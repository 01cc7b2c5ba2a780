/*
 * Exposes per-user endpoints under /user: workbook collaboration, campaign survey answers and
 * visibility, issue panel state and mail settings. Every method starts with checkLogin, sometimes
 * inside an argument expression that Java evaluates before the call. So each service call runs
 * only for a logged-in user with access and works on the resolved user or its key. The write
 * endpoints answer an empty 200 response.
 */
package com.obsabex.jira.jexcel.servlet;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.obsabex.jira.jexcel.component.CampaignService;
import com.obsabex.jira.jexcel.component.CollaborationManager;
import com.obsabex.jira.jexcel.component.PropertyService;
import com.obsabex.jira.jexcel.component.UserPropertyService;
import com.obsabex.jira.jexcel.exception.ValidationException;
import com.obsabex.jira.jexcel.pojo.CampaignQuestion;
import com.obsabex.jira.jexcel.pojo.CampaignQuestionInfo;
import com.obsabex.jira.jexcel.pojo.CollaborationProfile;
import com.obsabex.jira.jexcel.pojo.JExcelPropertyKey;
import com.obsabex.jira.jexcel.pojo.PropertySetup;

import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Per-user state: who else has a workbook open, the campaign survey, the issue panel state and the notification settings.
 */
@Path("/user")
@Produces({ MediaType.APPLICATION_JSON })
@Consumes(MediaType.APPLICATION_JSON)
public class JexcelUserServlet extends BaseServlet
{
	private final CollaborationManager collaborationManager;
	private final CampaignService campaignService;
	private final UserPropertyService userPropertyService;

	public JexcelUserServlet(LoginUriProvider loginUriProvider, UserManager userManager, com.atlassian.jira.user.util.UserManager jiraUserManager, PropertyService propertyService,
			CollaborationManager collaborationManager, CampaignService campaignService, UserPropertyService userPropertyService)
	{
		super(loginUriProvider, userManager, jiraUserManager, propertyService);
		this.collaborationManager = collaborationManager;
		this.campaignService = campaignService;
		this.userPropertyService = userPropertyService;
	}

	/**
	 * Marks the user active in the workbook and answers the other users active in it.
	 */
	@GET
	@AnonymousAllowed
	@Path("/collaboration/{workbookId}")
	public Set<CollaborationProfile> collaborate(@PathParam("workbookId") int workbookId, @Context HttpServletRequest request, @Context HttpServletResponse response)
	{
		ApplicationUser user = checkLogin(request, response);
		// On each call the caller is registered first, then maintainContainerForWorkbook runs, and
		// only then is the profile set read, so the caller is already recorded when the set is
		// built.
		collaborationManager.addProfile(workbookId, user);
		collaborationManager.maintainContainerForWorkbook(workbookId);
		return collaborationManager.getProfilesForWorkbook(workbookId, user);
	}

	@DELETE
	@AnonymousAllowed
	@Path("/collaboration")
	public Response leave(@Context HttpServletRequest request, @Context HttpServletResponse response)
	{
		// The profile is removed by user alone, since the path carries no workbook id.
		collaborationManager.removeProfile(checkLogin(request, response));
		return Response.ok().build();
	}

	@DELETE
	@AnonymousAllowed
	@Path("/collaboration/{workbookId}")
	public Response closeWorkbook(@PathParam("workbookId") int workbookId, @Context HttpServletRequest request, @Context HttpServletResponse response)
	{
		checkLogin(request, response);
		// The user resolved by checkLogin isn't passed on; removeWorkbook receives only the
		// workbook id from the path.
		collaborationManager.removeWorkbook(workbookId);
		return Response.ok().build();
	}

	@GET
	@AnonymousAllowed
	@Path("/campaign")
	public List<CampaignQuestionInfo> questions(@Context HttpServletRequest request, @Context HttpServletResponse response)
	{
		// Questions are looked up by the caller's key, so the returned infos carry this user's
		// answers.
		return campaignService.getQuestionInfosForUser(checkLogin(request, response).getKey());
	}

	@GET
	@AnonymousAllowed
	@Path("/campaign/visible")
	public boolean campaignVisible(@Context HttpServletRequest request, @Context HttpServletResponse response)
	{
		return campaignService.checkCampaignVisibilityAndMaintainProperty(checkLogin(request, response));
	}

	/**
	 * Hides the survey for the user until the plugin's version changes.
	 */
	@DELETE
	@AnonymousAllowed
	@Path("/campaign/visible")
	public Response hideCampaign(@Context HttpServletRequest request, @Context HttpServletResponse response)
	{
		campaignService.hideCampaign(checkLogin(request, response));
		return Response.ok().build();
	}

	/**
	 * Stores the user's answer to one question; body {"questionId":5,"answer":2} (answer: 0 not interested, 1 don't like,
	 * 2 like) or {"questionId":13,"stringAnswer":"..."}.
	 */
	@POST
	@AnonymousAllowed
	@Path("/campaign")
	public Response answer(CampaignQuestion question, @Context HttpServletRequest request, @Context HttpServletResponse response)
	{
		ApplicationUser user = checkLogin(request, response);
		// An unknown question id is refused with ValidationException before anything is stored.
		if (!campaignService.validateQuestionId(question.getQuestionId()))
		{
			throw new ValidationException("No such question: " + question.getQuestionId());
		}
		// The user key and action date are set on the server, replacing whatever the body held for
		// them, so the stored answer belongs to the caller and carries the server's time.
		question.setUserKey(user.getKey());
		question.setActionDate(new Date());
		campaignService.saveAnsweredUniqueQuestion(question);
		return Response.ok().build();
	}

	@DELETE
	@AnonymousAllowed
	@Path("/campaign")
	public Response deleteAnswers(@Context HttpServletRequest request, @Context HttpServletResponse response)
	{
		campaignService.deleteAnswersForUser(checkLogin(request, response).getKey());
		return Response.ok().build();
	}

	@GET
	@AnonymousAllowed
	@Path("/issuepanel")
	public boolean issuePanelState(@Context HttpServletRequest request, @Context HttpServletResponse response)
	{
		return userPropertyService.getIssuePanelState(checkLogin(request, response));
	}

	@PUT
	@AnonymousAllowed
	@Path("/issuepanel/{state}")
	public Response setIssuePanelState(@PathParam("state") boolean state, @Context HttpServletRequest request, @Context HttpServletResponse response)
	{
		// JAX-RS converts the path text with Boolean.valueOf, so "true" in any letter case gives
		// true and any other text, such as "yes", gives false.
		userPropertyService.setIssuePanelState(checkLogin(request, response), state);
		return Response.ok().build();
	}

	/**
	 * The user's notification settings: whether the mail of grid updates and deletes is suppressed.
	 */
	@GET
	@AnonymousAllowed
	@Path("/notification")
	public PropertySetup notificationSettings(@Context HttpServletRequest request, @Context HttpServletResponse response)
	{
		// Reads back the per-user properties that setNotification writes through the same property
		// service.
		return propertyService.getCustomPropertiesForUser(checkLogin(request, response), null);
	}

	/**
	 * Suppresses (true) or sends (false) the mail of the user's grid updates or deletes.
	 */
	@PUT
	@AnonymousAllowed
	@Path("/notification/{action:update|delete}/{suppress}")
	public Response setNotification(@PathParam("action") String action, @PathParam("suppress") boolean suppress, @Context HttpServletRequest request,
			@Context HttpServletResponse response)
	{
		// The path pattern admits only update or delete, so any value other than "update" means
		// delete; for example, PUT /notification/delete/true stores under SEND_EMAIL_ON_DELETE.
		JExcelPropertyKey key = "update".equals(action) ? JExcelPropertyKey.SEND_EMAIL_ON_UPDATE : JExcelPropertyKey.SEND_EMAIL_ON_DELETE;
		// The flag is stored as the text "true" or "false" under the key's toString, owned by the
		// caller's user key.
		propertyService.createOrUpdateUniqueOwnerProperty(key.toString(), String.valueOf(suppress), checkLogin(request, response).getKey(), null);
		return Response.ok().build();
	}
}
