// Stand-in for the host API (Jira 7.2): only the members the plugins call.
package com.atlassian.event.api;

public interface EventPublisher {
    void register(Object listener);

    void unregister(Object listener);
}
