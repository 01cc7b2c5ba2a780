// Stand-in for the host API (Jira 7.2): only the members the plugins call.
package com.atlassian.jira.util.json;

public class JSONException extends Exception {
    public JSONException(String message) {
        super(message);
    }
}
