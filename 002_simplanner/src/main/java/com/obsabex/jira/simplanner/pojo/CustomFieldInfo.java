package com.obsabex.jira.simplanner.pojo;

import java.io.Serializable;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;

/**
 * A custom field offered as a planner column. type is the short type key (select, float,
 * multiselect, textfield); values maps option id to option value.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class CustomFieldInfo implements Serializable {
    private static final long serialVersionUID = -2871450395524096853L;

    private String id;
    private String name;
    private String type;
    private boolean visible;
    private Map<Long, String> values;

    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public void setType(String type) {
        this.type = type;
    }
    public void setVisible(boolean visible) {
        this.visible = visible;
    }
    public void setValues(Map<Long, String> values) {
        this.values = values;
    }
}
