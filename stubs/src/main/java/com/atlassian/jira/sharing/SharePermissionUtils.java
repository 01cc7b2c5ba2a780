// Stand-in for the host API (Jira 7.2): only the members the plugins call.
package com.atlassian.jira.sharing;

import com.atlassian.jira.sharing.SharedEntity.SharePermissions;
import com.atlassian.jira.util.json.JSONException;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Reads a JSON array of share objects such as [{type:global}] or [{"type":"group","param1":"devs"}]; keys and values may be unquoted.
public final class SharePermissionUtils {
    private static final Pattern OBJECT = Pattern.compile("\\{([^{}]*)\\}\\s*,?\\s*");

    private SharePermissionUtils() {
    }

    public static SharePermissions fromJsonArrayString(String json) throws JSONException {
        String s = json == null ? "" : json.trim();
        if (!s.startsWith("[") || !s.endsWith("]")) {
            throw new JSONException("A JSON array text must start with '[' and end with ']': " + json);
        }
        Set<SharePermission> permissions = new LinkedHashSet<SharePermission>();
        Matcher m = OBJECT.matcher(s.substring(1, s.length() - 1).trim());
        int end = 0;
        while (m.lookingAt()) {
            Map<String, String> values = new HashMap<String, String>();
            // Splitting on every comma means a quoted value holding a comma, such as "a,b", raises
            // JSONException here, though Jira's JSON parsing would accept it.
            for (String pair : m.group(1).split(",")) {
                String[] kv = pair.split(":", 2);
                if (kv.length != 2) {
                    throw new JSONException("Expected key:value in " + json);
                }
                values.put(unquote(kv[0]), unquote(kv[1]));
            }
            if (values.get("type") == null) {
                throw new JSONException("A share permission needs a type: " + json);
            }
            // Any param2 in the input is dropped, unlike Jira's SharePermission, which keeps it.
            permissions.add(new SharePermission(values.get("type"), values.get("param1")));
            end = m.end();
            m.region(end, m.regionEnd());
        }
        if (end != m.regionEnd()) {
            throw new JSONException("Malformed share permissions: " + json);
        }
        return new SharePermissions(permissions);
    }

    private static String unquote(String s) {
        s = s.trim();
        return s.length() > 1 && (s.charAt(0) == '"' || s.charAt(0) == '\'') ? s.substring(1, s.length() - 1) : s;
    }
}
