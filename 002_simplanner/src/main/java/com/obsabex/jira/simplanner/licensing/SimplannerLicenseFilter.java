/*
 * Servlet filter that lets a request through only when the plugin key is the fixed value checked
 * below or the plugin holds a license without errors. Otherwise it stores a licenseInfo map on the
 * request, holding the license details plus the error, or a not_licensed state. It then answers
 * AJAX calls with a bare 401 or forwards page requests to the relative path planglelicense.
 * SimplannerLicenseServlet reads that same request attribute as its template context.
 * extractLicenseInfo fills the map only with the optional license fields that are present.
 */
package com.obsabex.jira.simplanner.licensing;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.LicenseType;
import com.atlassian.upm.api.license.entity.Organization;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class SimplannerLicenseFilter implements Filter {

    /**
     * Keys of the licenseInfo map that SimplannerLicenseServlet hands to licenseState.vm.
     */
    private static final String LICENSE_STATE_KEY = "license_state";
    private static final String EXPIRY_DATE_KEY = "expiry_date";
    private static final String MAINTENANCE_EXPIRY_DATE_KEY = "maintenance_expiry_date";
    private static final String MAX_USERS_KEY = "max_users";
    private static final String ORGANIZATION_KEY = "organization";
    private static final String LICENSE_ERROR_KEY = "license_error";
    /**
     * Joda formatters are immutable and thread-safe, so one static instance serves every request;
     * both expiry dates are rendered with it.
     */
    private static final DateTimeFormatter dtf = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");

    private PluginLicenseManager pluginLicenseManager;

    public SimplannerLicenseFilter(final PluginLicenseManager pluginLicenseManager) {
        this.pluginLicenseManager = pluginLicenseManager;
    }

    public void init(final FilterConfig filterConfig) throws ServletException {
    }

    public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain) throws IOException, ServletException {
        final Map<String, Object> licenseInfo = new HashMap<String, Object>();

        // When the plugin key equals this value, requests pass straight through with no license
        // lookup and no licenseInfo attribute.
        final boolean freeVersion = "com.obsabex.plangle.free".equals(pluginLicenseManager.getPluginKey());

        if(freeVersion) {
            chain.doFilter(request, response);
            return;
        }

        if (pluginLicenseManager.getLicense().isDefined()) {
            final PluginLicense license = pluginLicenseManager.getLicense().get();
            extractLicenseInfo(licenseInfo, license);
            if (!license.getError().isDefined()) {
                chain.doFilter(request, response);
                request.setAttribute("licenseInfo", licenseInfo);
                return;
            }
            final LicenseError licenseError = license.getError().get();
            // An errored license keeps its extracted details and adds the error's text, so both
            // reach the license page.
            licenseInfo.put(LICENSE_ERROR_KEY, licenseError.toString());
        } else {
            licenseInfo.put(LICENSE_STATE_KEY, "not_licensed");
        }
        request.setAttribute("licenseInfo", licenseInfo);
        // The header X-Requested-With: XMLHttpRequest marks scripted requests, which get a bare
        // 401 instead of the forwarded HTML page.
        if (request instanceof HttpServletRequest && response instanceof HttpServletResponse &&
                "XMLHttpRequest".equals(((HttpServletRequest) request).getHeader("X-Requested-With"))) {
            ((HttpServletResponse) response).setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        } else {
            // A relative dispatcher path resolves against the current request's path.
            request.getRequestDispatcher("planglelicense").forward(request, response);
        }
    }

    /**
     * The state entry holds the LicenseType object itself, while the unlicensed branch stores a
     * plain string under the same key.
     */
    private void extractLicenseInfo(final Map<String, Object> licenseInfo, final PluginLicense license) {
        final LicenseType licenseType = license.getLicenseType();
        final Option<DateTime> expiryDate = license.getExpiryDate();
        final Option<DateTime> maintenanceExpiryDate = license.getMaintenanceExpiryDate();
        final Option<Integer> maxUsers = license.getMaximumNumberOfUsers();
        final Organization organization = license.getOrganization();

        licenseInfo.put(LICENSE_STATE_KEY, licenseType);
        if (expiryDate.isDefined()) {
            licenseInfo.put(EXPIRY_DATE_KEY, expiryDate.get().toString(dtf));
        }
        if (maintenanceExpiryDate.isDefined()) {
            licenseInfo.put(MAINTENANCE_EXPIRY_DATE_KEY, maintenanceExpiryDate.get().toString(dtf));
        }
        if (maxUsers.isDefined()) {
            licenseInfo.put(MAX_USERS_KEY, maxUsers.get());
        }
        if (organization != null && organization.getName() != null) {
            licenseInfo.put(ORGANIZATION_KEY, organization.getName());
        }
    }

    public void destroy() {
    }
}
