// Stand-in for the host API (Jira 7.2): only the members the plugins call.
package com.atlassian.sal.api.transaction;

public interface TransactionTemplate {
    <T> T execute(TransactionCallback<T> action);
}
