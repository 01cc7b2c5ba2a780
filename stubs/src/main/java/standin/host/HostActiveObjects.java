// Part of the stand-in host: ActiveObjects on the real net.java.ao EntityManager over an in-memory H2 database.
package standin.host;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.transaction.TransactionCallback;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import net.java.ao.DBParam;
import net.java.ao.EntityManager;
import net.java.ao.RawEntity;
import net.java.ao.Transaction;
import net.java.ao.atlassian.AtlassianFieldNameConverter;
import net.java.ao.atlassian.AtlassianIndexNameConverter;
import net.java.ao.atlassian.AtlassianSequenceNameConverter;
import net.java.ao.atlassian.AtlassianTableNameConverter;
import net.java.ao.atlassian.AtlassianTriggerNameConverter;
import net.java.ao.atlassian.AtlassianUniqueNameConverter;
import net.java.ao.atlassian.TablePrefix;
import net.java.ao.builder.EntityManagerBuilder;

/**
 * Each instance gets its own in-memory H2 database, which DB_CLOSE_DELAY=-1 keeps open until
 * close() issues SHUTDOWN. The constructor migrates the entity tables and names them with an AO_
 * prefix taken from the plugin key's hash. executeInTransaction marks the thread, so a nested call
 * runs its callback inside the outer transaction.
 */
final class HostActiveObjects implements ActiveObjects {
    private static final AtomicInteger DATABASES = new AtomicInteger();

    private final EntityManager em;
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();

    /** A fresh database with the tables of the entities, named the way the plugin system names them. */
    @SuppressWarnings("unchecked")
    HostActiveObjects(String pluginKey, List<Class<?>> entities) throws SQLException {
        final String prefix = String.format("AO_%06X_", pluginKey.hashCode() & 0xFFFFFF);
        em = EntityManagerBuilder.url("jdbc:h2:mem:ao" + DATABASES.incrementAndGet() + ";DB_CLOSE_DELAY=-1")
                .username("sa").password("").none()
                .tableNameConverter(new AtlassianTableNameConverter(new TablePrefix() {
                    public String prepend(String name) {
                        return prefix + name;
                    }
                }))
                .fieldNameConverter(new AtlassianFieldNameConverter())
                .sequenceNameConverter(new AtlassianSequenceNameConverter())
                .triggerNameConverter(new AtlassianTriggerNameConverter())
                .indexNameConverter(new AtlassianIndexNameConverter())
                .uniqueNameConverter(new AtlassianUniqueNameConverter())
                .build();
        em.migrate(entities.toArray(new Class[0]));
    }

    public <T> T executeInTransaction(final TransactionCallback<T> callback) {
        if (Boolean.TRUE.equals(inTransaction.get())) {
            return callback.doInTransaction();
        }
        inTransaction.set(Boolean.TRUE);
        try {
            return new Transaction<T>(em) {
                protected T run() {
                    return callback.doInTransaction();
                }
            }.execute();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        } finally {
            inTransaction.remove();
        }
    }

    public <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params) {
        return sql(() -> em.create(type, params));
    }

    public <T extends RawEntity<K>, K> T get(Class<T> type, K key) {
        return sql(() -> em.get(type, key));
    }

    public <T extends RawEntity<K>, K> T[] find(Class<T> type) {
        return sql(() -> em.find(type));
    }

    public <T extends RawEntity<K>, K> T[] find(Class<T> type, String criteria, Object... parameters) {
        return sql(() -> em.find(type, criteria, parameters));
    }

    public void delete(RawEntity<?>... entities) {
        sql(() -> {
            em.delete(entities);
            return null;
        });
    }

    /** An Active Objects call whose SQLException becomes unchecked, as the ActiveObjects interface declares none. */
    private interface Sql<T> {
        T run() throws SQLException;
    }

    private static <T> T sql(Sql<T> call) {
        try {
            return call.run();
        } catch (SQLException e) {
            // SQL failures come out as IllegalStateException here, where the plugin system's
            // ActiveObjects throws ActiveObjectsSqlException.
            throw new IllegalStateException(e);
        }
    }

    /** Drops the database. */
    void close() {
        try {
            Connection c = em.getProvider().getConnection();
            try {
                c.createStatement().execute("SHUTDOWN");
            } finally {
                c.close();
            }
        } catch (SQLException e) {
            // already gone
        }
        em.getProvider().dispose();
    }
}
