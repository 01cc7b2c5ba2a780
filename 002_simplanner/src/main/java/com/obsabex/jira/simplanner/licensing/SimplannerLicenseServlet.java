/*
 * Renders licenseState.vm for logged-in users, using the licenseInfo map that
 * SimplannerLicenseFilter leaves on the request as the template context; anonymous users are sent
 * to login first.
 */
package com.obsabex.jira.simplanner.licensing;

import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.google.common.collect.Maps;
import com.obsabex.jira.simplanner.BaseHttpServlet;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SimplannerLicenseServlet extends BaseHttpServlet {

    private static final long serialVersionUID = -3185438258355511997L;
    private static final String NO_LICENSE_INFO_KEY = "no_license_info";

    private final UserManager userManager;
    private final TemplateRenderer templateRenderer;

    public SimplannerLicenseServlet(final UserManager userManager,
                               final LoginUriProvider loginUriProvider,
                               final TemplateRenderer templateRenderer)
    {
        super(loginUriProvider);
        this.userManager = userManager;
        this.templateRenderer = templateRenderer;
    }

    public void doGet(final HttpServletRequest request, final HttpServletResponse response)
            throws IOException, ServletException
    {
        // SAL reports a null remote username when no user is logged in.
        if (userManager.getRemoteUsername() == null) {
            redirectToLogin(request, response);
            return;
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> context = (Map<String, Object>)request.getAttribute("licenseInfo");
        // Without the filter's attribute, as on a request the filter let through, the context gets
        // a single no_license_info entry mapped to its own name.
        if (context == null) {
            context = Maps.newHashMap();
            context.put(NO_LICENSE_INFO_KEY, NO_LICENSE_INFO_KEY);
        }
        // Writes the rendered page straight to the response writer.
        templateRenderer.render("licenseState.vm", context, response.getWriter());
    }
}
