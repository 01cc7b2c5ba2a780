// Stand-in for the host API (Jira 7.2): only the members the plugins call.
package com.atlassian.activeobjects.external;

import com.atlassian.sal.api.transaction.TransactionCallback;
import net.java.ao.DBParam;
import net.java.ao.RawEntity;

/**
 * Declares only the ActiveObjects calls the plugins make, with no behavior behind them.
 */
public interface ActiveObjects {
    <T> T executeInTransaction(TransactionCallback<T> callback);

    <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params);

    <T extends RawEntity<K>, K> T get(Class<T> type, K key);

    <T extends RawEntity<K>, K> T[] find(Class<T> type);

    <T extends RawEntity<K>, K> T[] find(Class<T> type, String criteria, Object... parameters);

    void delete(RawEntity<?>... entities);
}
