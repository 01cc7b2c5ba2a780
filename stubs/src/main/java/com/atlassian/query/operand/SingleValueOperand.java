// Stand-in for the host API (Jira 7.2): only the members the plugins call.
package com.atlassian.query.operand;

public class SingleValueOperand implements Operand {
    private final String stringValue;
    private final Long longValue;

    public SingleValueOperand(String stringValue) {
        this.stringValue = stringValue;
        this.longValue = null;
    }

    public SingleValueOperand(Long longValue) {
        this.stringValue = null;
        this.longValue = longValue;
    }

    public String getStringValue() {
        return stringValue;
    }

    public Long getLongValue() {
        return longValue;
    }

    public String getDisplayString() {
        return longValue != null ? longValue.toString()
                : "\"" + stringValue.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
