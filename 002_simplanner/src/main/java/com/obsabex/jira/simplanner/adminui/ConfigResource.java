/*
 * Serves a REST endpoint at /globalconfig where a system administrator reads or writes the global
 * setting that controls the navbar menu. Both verbs reject any caller who is not logged in or is
 * not a system admin. The setting is kept in the global plugin settings as the string "true" or
 * "false". Access to it runs inside a SAL transaction, and it travels as the JSON-bound Config
 * class.
 */
package com.obsabex.jira.simplanner.adminui;

import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserManager;
import com.obsabex.jira.simplanner.BaseServlet;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@Path("/globalconfig")
public class ConfigResource extends BaseServlet {

	/**
	 * The same key is read by Launcher, which stores "true" under it at startup when no value
	 * exists yet.
	 */
	public static final String NAVBAR_MENU_PROP_NAME = "com.obsabex.plangle.global.showNavbarMenu";
	private final UserManager userManager;
	private final PluginSettingsFactory pluginSettingsFactory;
	private final TransactionTemplate transactionTemplate;

	public ConfigResource(UserManager userManager,
						  PluginSettingsFactory pluginSettingsFactory, TransactionTemplate transactionTemplate,
						  com.atlassian.jira.user.util.UserManager jiraUserManager, LoginUriProvider loginUriProvider) {
		super(loginUriProvider, userManager, jiraUserManager);
		this.userManager = userManager;
		this.pluginSettingsFactory = pluginSettingsFactory;
		this.transactionTemplate = transactionTemplate;
	}

	@GET
	@Produces({MediaType.APPLICATION_JSON})
	public Response get(@Context HttpServletRequest request) {
		String username = userManager.getRemoteUsername(request);
		// A null username (no one logged in) and a logged-in user without system admin rights both
		// get 401.
		if (username == null || !userManager.isSystemAdmin(username)) {
			return Response.status(Status.UNAUTHORIZED).build();
		}
		// The Config built in the callback becomes the response entity, serialized to JSON.
		return Response.ok(transactionTemplate.execute(new TransactionCallback() {
			public Object doInTransaction() {
				PluginSettings settings = pluginSettingsFactory.createGlobalSettings();
				Config config = new Config();
				// new Boolean(String) gives true only for "true", ignoring case. A missing key
				// (null) or any other text gives false.
				config.setShowNavbarMenu(new Boolean((String) settings.get(NAVBAR_MENU_PROP_NAME)));
				return config;
			}
		})).build();
	}

	@PUT
	@Consumes({MediaType.APPLICATION_JSON})
	public Response put(final Config config, @Context HttpServletRequest request) {
		String username = userManager.getRemoteUsername(request);
		if (username == null || !userManager.isSystemAdmin(username)) {
			return Response.status(Status.UNAUTHORIZED).build();
		}
		transactionTemplate.execute(new TransactionCallback() {
			public Object doInTransaction() {
				PluginSettings pluginSettings = pluginSettingsFactory.createGlobalSettings();
				// The boolean is saved as the text "true" or "false", which the GET handler parses
				// back.
				pluginSettings.put(NAVBAR_MENU_PROP_NAME, config.isShowNavbarMenu().toString());
				return null;
			}
		});
		// A successful write answers 204 with no body.
		return Response.noContent().build();
	}

	@XmlRootElement
	@XmlAccessorType(XmlAccessType.FIELD)
	public static final class Config {
		/**
		 * The field is a primitive, so a JSON body that omits it binds as false, and
		 * isShowNavbarMenu autoboxes it to a Boolean that is never null.
		 */
		@XmlElement
		private boolean showNavbarMenu;

		public Boolean isShowNavbarMenu() {
			return showNavbarMenu;
		}

		public void setShowNavbarMenu(boolean showNavbarMenu) {
			this.showNavbarMenu = showNavbarMenu;
		}
	}
}
