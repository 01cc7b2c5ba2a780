// Stand-in for the host API (Jira 7.2): only the members the plugins call.
package com.atlassian.greenhopper.service.sprint;

public interface Sprint {
    Long getId();

    String getName();

    State getState();

    enum State {
        FUTURE, ACTIVE, CLOSED
    }
}
