// Stand-in for the host API (Jira 7.2): only the members the plugins call.
package org.ofbiz.core.entity;

import java.util.HashMap;
import java.util.Map;

public class GenericValue {
    private final Map<String, Object> fields;

    public GenericValue(Map<String, Object> fields) {
        this.fields = new HashMap<String, Object>(fields);
    }

    public String getString(String name) {
        Object value = fields.get(name);
        return value == null ? null : value.toString();
    }
}
