// Stand-in for the host API (Jira 7.2): only the members the plugins call.
package com.atlassian.jira.sharing;

public final class SharePermission {
    private final String type;
    private final String param1;

    public SharePermission(String type, String param1) {
        this.type = type;
        this.param1 = param1;
    }

    public String getType() {
        return type;
    }

    public String getParam1() {
        return param1;
    }
}
