// Stand-in for the host API (Jira 7.2): only the members the plugins call.
package com.atlassian.greenhopper.model.rapid;

/**
 * lookup maps null to NONE, a known id to its type, and any other id to the field-based
 * JIRA_FIELD.
 */
public class StatisticsFieldConfig {
    public enum Type {
        NONE("none", false), ISSUE_COUNT("issueCount", false), JIRA_FIELD(null, true);

        private final String id;
        private final boolean fieldBased;

        Type(String id, boolean fieldBased) {
            this.id = id;
            this.fieldBased = fieldBased;
        }

        public boolean isFieldBased() {
            return fieldBased;
        }

        public static Type lookup(String typeId) {
            if (typeId == null) {
                return NONE;
            }
            for (Type type : values()) {
                if (typeId.equals(type.id)) {
                    return type;
                }
            }
            return JIRA_FIELD;
        }
    }
}
