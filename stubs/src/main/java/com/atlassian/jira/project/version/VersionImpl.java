// Stand-in for the host API (Jira 7.2): only the members the plugins call.
package com.atlassian.jira.project.version;

public class VersionImpl implements Version {
    private final Long id;
    private final String name;
    private final Long sequence;

    public VersionImpl(Long id, String name, Long sequence) {
        this.id = id;
        this.name = name;
        this.sequence = sequence;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Long getSequence() {
        return sequence;
    }
}
