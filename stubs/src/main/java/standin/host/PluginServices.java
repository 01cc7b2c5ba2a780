// Part of the stand-in host: the plugin system's services (SAL, UPM, templates, cache, events) for one part.
package standin.host;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheLoader;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettings;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.atlassian.velocity.VelocityManager;
import com.google.common.cache.CacheBuilder;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URI;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

/**
 * Builds, through all, one in-memory instance of each service the host hands to a part, taking the
 * i18n locations, key and version from the descriptor and the base URL from the host; the
 * instances share no state with one another, so each call to all gives fresh, empty settings,
 * caches and listener sets.
 */
final class PluginServices {
    private PluginServices() {
    }

    /** Every service of the plugin system for the part described by the descriptor. */
    static List<Object> all(PluginHost host, PluginHost.Descriptor d) throws IOException {
        List<Object> all = new ArrayList<Object>();
        all.add(new Templates());
        all.add(new I18n(d.i18n));
        all.add(new Settings());
        all.add(new Caches());
        all.add(new Events());
        all.add(new Login(host));
        all.add(new Transactions());
        all.add(new Licences(d.key));
        all.add(new Plugins(d.key, d.version));
        return all;
    }

    /** TemplateRenderer and VelocityManager on Velocity 1.7, templates from the class path. */
    static final class Templates implements TemplateRenderer, VelocityManager {
        private final VelocityEngine engine = new VelocityEngine();

        Templates() {
            Properties p = new Properties();
            p.setProperty("resource.loader", "class");
            p.setProperty("class.resource.loader.class", "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
            p.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.NullLogChute");
            p.setProperty("input.encoding", "UTF-8");
            engine.init(p);
        }

        public void render(String templateName, Map<String, Object> context, Writer writer) throws IOException {
            engine.getTemplate(templateName, "UTF-8").merge(new VelocityContext(context), writer);
            writer.flush();
        }

        public String getEncodedBody(String templateDirectory, String template, String baseurl, String encoding, Map<String, Object> contextParameters) {
            VelocityContext context = new VelocityContext(contextParameters);
            context.put("baseurl", baseurl);
            StringWriter out = new StringWriter();
            engine.getTemplate(templateDirectory + template, encoding).merge(context, out);
            return out.toString();
        }
    }

    /** The part's i18n properties; the key itself when no text exists. */
    static final class I18n implements I18nResolver {
        private final Properties texts = new Properties();

        I18n(List<String> locations) throws IOException {
            for (String location : locations) {
                InputStream in = PluginServices.class.getClassLoader().getResourceAsStream(location.replace('.', '/') + ".properties");
                if (in != null) {
                    try {
                        texts.load(in);
                    } finally {
                        in.close();
                    }
                }
            }
        }

        public String getText(String key) {
            return texts.getProperty(key, key);
        }

        public String getText(String key, Serializable... arguments) {
            String text = texts.getProperty(key);
            return text == null ? key : MessageFormat.format(text, (Object[]) arguments);
        }
    }

    /** Plugin settings kept in memory: one map for the global settings and one per key. */
    static final class Settings implements PluginSettingsFactory {
        private final Map<String, Map<String, Object>> namespaces = new ConcurrentHashMap<String, Map<String, Object>>();

        public PluginSettings createSettingsForKey(String key) {
            return settings(key == null ? "" : "key:" + key);
        }

        public PluginSettings createGlobalSettings() {
            return settings("");
        }

        private PluginSettings settings(String namespace) {
            final Map<String, Object> values = namespaces.computeIfAbsent(namespace, k -> new ConcurrentHashMap<String, Object>());
            return new PluginSettings() {
                public Object get(String key) {
                    return copy(values.get(key));
                }

                // Any value type is stored here, unlike SAL, whose plugin settings accept only
                // String, List, Map and Properties values and reject others with
                // IllegalArgumentException.
                public Object put(String key, Object value) {
                    return value == null ? values.remove(key) : values.put(key, copy(value));
                }

                public Object remove(String key) {
                    return values.remove(key);
                }
            };
        }

        // Stored values are copies, as a stored setting does not follow later changes of the caller's object.
        @SuppressWarnings({"unchecked", "rawtypes"})
        private static Object copy(Object value) {
            if (value instanceof List) {
                return new ArrayList((List) value);
            }
            if (value instanceof Properties) {
                Properties p = new Properties();
                p.putAll((Properties) value);
                return p;
            }
            if (value instanceof Map) {
                return new java.util.HashMap((Map) value);
            }
            return value;
        }
    }

    /** Caches by name on Guava, with the expiry of the settings. */
    static final class Caches implements CacheManager {
        private final Map<String, Cache<?, ?>> caches = new ConcurrentHashMap<String, Cache<?, ?>>();

        @SuppressWarnings("unchecked")
        public synchronized <K, V> Cache<K, V> getCache(String name, CacheLoader<K, V> loader, CacheSettings settings) {
            Cache<K, V> cache = (Cache<K, V>) caches.get(name);
            if (cache == null) {
                CacheBuilder<Object, Object> b = CacheBuilder.newBuilder();
                if (settings != null && settings.getExpireAfterAccess() != null) {
                    b.expireAfterAccess(settings.getExpireAfterAccess(), TimeUnit.MILLISECONDS);
                }
                final com.google.common.cache.Cache<K, V> g = b.build();
                // Only getIfPresent backs get, so the loader passed to getCache is never called
                // and a missing key gives null, unlike Atlassian Cache, which loads missing values
                // through its loader; settings other than expire-after-access are ignored as well.
                cache = new Cache<K, V>() {
                    public V get(K key) {
                        return g.getIfPresent(key);
                    }

                    public void put(K key, V value) {
                        g.put(key, value);
                    }
                };
                caches.put(name, cache);
            }
            return cache;
        }
    }

    /** Keeps the registered listeners. */
    static final class Events implements EventPublisher {
        private final Set<Object> listeners = ConcurrentHashMap.newKeySet();

        public void register(Object listener) {
            listeners.add(listener);
        }

        public void unregister(Object listener) {
            listeners.remove(listener);
        }
    }

    /** The host's login page, returning to the given address. */
    static final class Login implements LoginUriProvider {
        private final PluginHost host;

        Login(PluginHost host) {
            this.host = host;
        }

        public URI getLoginUri(URI returnUri) {
            try {
                return URI.create(host.getBaseUrl() + "/login.jsp?os_destination=" + URLEncoder.encode(returnUri.toString(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Runs the callback; the data it touches keeps its own transactions. */
    static final class Transactions implements TransactionTemplate {
        public <T> T execute(TransactionCallback<T> action) {
            return action.doInTransaction();
        }
    }

    /** No licence is ever installed; the plugin key is the descriptor's. */
    static final class Licences implements PluginLicenseManager {
        private final String key;

        Licences(String key) {
            this.key = key;
        }

        public Option<PluginLicense> getLicense() {
            return Option.none();
        }

        public String getPluginKey() {
            return key;
        }
    }

    /** Knows the one plugin the host runs. */
    static final class Plugins implements PluginAccessor {
        private final String key;
        private final String version;

        Plugins(String key, String version) {
            this.key = key;
            this.version = version;
        }

        public Plugin getPlugin(String pluginKey) {
            if (!key.equals(pluginKey)) {
                return null;
            }
            return new Plugin() {
                public PluginInformation getPluginInformation() {
                    return new PluginInformation() {
                        public String getVersion() {
                            return version;
                        }
                    };
                }
            };
        }
    }
}
