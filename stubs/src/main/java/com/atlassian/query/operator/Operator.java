// Stand-in for the host API (Jira 7.2): only the members the plugins call.
package com.atlassian.query.operator;

public enum Operator {
    EQUALS("="), NOT_EQUALS("!="), LIKE("~"), IN("in"), NOT_IN("not in"), IS("is"), IS_NOT("is not");

    private final String displayString;

    Operator(String displayString) {
        this.displayString = displayString;
    }

    public String getDisplayString() {
        return displayString;
    }
}
