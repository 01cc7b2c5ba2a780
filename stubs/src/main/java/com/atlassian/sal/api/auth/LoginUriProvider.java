// Stand-in for the host API (Jira 7.2): only the members the plugins call.
package com.atlassian.sal.api.auth;

import java.net.URI;

public interface LoginUriProvider {
    URI getLoginUri(URI returnUri);
}
