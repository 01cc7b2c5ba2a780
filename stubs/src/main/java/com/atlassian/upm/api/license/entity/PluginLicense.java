// Stand-in for the host API (Jira 7.2): only the members the plugins call.
package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;
import org.joda.time.DateTime;

public interface PluginLicense {
    Option<LicenseError> getError();

    LicenseType getLicenseType();

    Option<DateTime> getExpiryDate();

    Option<DateTime> getMaintenanceExpiryDate();

    Option<Integer> getMaximumNumberOfUsers();

    Organization getOrganization();
}
