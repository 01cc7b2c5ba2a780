// Stand-in for the host API (Jira 7.2): only the members the plugins call.
package com.atlassian.query.operand;

public final class EmptyOperand implements Operand {
    public static final EmptyOperand EMPTY = new EmptyOperand();

    private EmptyOperand() {
    }

    public String getDisplayString() {
        return "EMPTY";
    }
}
