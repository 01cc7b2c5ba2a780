// Stand-in for the host API (Jira 7.2): only the members the plugins call.
package com.atlassian.cache;

public final class CacheSettings {
    private final Long expireAfterAccess;

    CacheSettings(Long expireAfterAccess) {
        this.expireAfterAccess = expireAfterAccess;
    }

    public Long getExpireAfterAccess() {
        return expireAfterAccess;
    }
}
