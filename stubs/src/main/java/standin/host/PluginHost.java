// Part of the stand-in host: loads one part from its atlassian-plugin.xml and serves it over HTTP, as the plugin system would.
package standin.host;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.core.spi.component.ComponentContext;
import com.sun.jersey.core.spi.component.ComponentScope;
import com.sun.jersey.core.spi.component.ioc.IoCComponentProvider;
import com.sun.jersey.core.spi.component.ioc.IoCComponentProviderFactory;
import com.sun.jersey.core.spi.component.ioc.IoCManagedComponentProvider;
import com.sun.jersey.spi.container.WebApplication;
import com.sun.jersey.spi.container.servlet.ServletContainer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Path;
import javax.ws.rs.ext.Provider;
import javax.xml.parsers.DocumentBuilderFactory;
import org.codehaus.jackson.jaxrs.JacksonJsonProvider;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stands in for the plugin system for one plugin. It reads the plugin's atlassian-plugin.xml and
 * puts the in-memory Jira services, the host's own services, any Active Objects store and the
 * declared components into one Spring context, which also answers ComponentAccessor. It then
 * mounts a sign-in filter, a login page and the plugin's filters, servlets and REST packages in a
 * Jetty context at /jira on 127.0.0.1. Last, it calls onStart on each component that is
 * LifecycleAware. Tests call start, then send and getBean, and finally stop.
 */
public final class PluginHost {
    private static final ClassLoader LOADER = PluginHost.class.getClassLoader();
    private static final int AUTOWIRE = AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR;

    private final Descriptor descriptor;
    private final GenericApplicationContext context = new GenericApplicationContext();
    private final Server server = new Server();
    private HostActiveObjects activeObjects;
    private String baseUrl;

    private PluginHost(Descriptor descriptor) {
        this.descriptor = descriptor;
    }

    /** Starts the part described by atlassian-plugin.xml on the class path; port 0 takes a free port. */
    public static PluginHost start(int port, InputStream data) throws Exception {
        PluginHost host = new PluginHost(new Descriptor("atlassian-plugin.xml"));
        try {
            host.run(port, new InMemoryJira(data));
        } catch (Exception e) {
            host.stop();
            throw e;
        }
        System.out.println("Started " + host.descriptor.key + " at " + host.baseUrl);
        return host;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public <T> T getBean(Class<T> type) {
        return context.getBean(type);
    }

    /**
     * Sends one HTTP request to the part: path below the context (e.g. /rest/x/1.0/y), credentials
     * "name:password" or null, body sent as contentType when not null, headers as name/value pairs.
     */
    public Answer send(String method, String path, String credentials, String contentType, String body, String... headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(method);
        if (credentials != null) {
            connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        }
        for (int i = 0; i + 1 < headers.length; i += 2) {
            connection.setRequestProperty(headers[i], headers[i + 1]);
        }
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream stream = in) {
                byte[] buffer = new byte[8192];
                for (int n; (n = stream.read(buffer)) > 0;) {
                    bytes.write(buffer, 0, n);
                }
            }
        }
        return new Answer(status, new String(bytes.toByteArray(), StandardCharsets.UTF_8));
    }

    /** What the part answered to send(). */
    public static final class Answer {
        public final int status;
        public final String body;

        Answer(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    public void stop() throws Exception {
        server.stop();
        if (context.isActive()) {
            context.close();
        }
        if (activeObjects != null) {
            activeObjects.close();
        }
    }

    void join() throws InterruptedException {
        server.join();
    }

    private void run(int port, InMemoryJira jira) throws Exception {
        List<Object> services = new ArrayList<Object>(jira.services());
        services.addAll(PluginServices.all(this, descriptor));
        if (!descriptor.entities.isEmpty()) {
            List<Class<?>> entities = new ArrayList<Class<?>>();
            for (String name : descriptor.entities) {
                entities.add(LOADER.loadClass(name));
            }
            services.add(activeObjects = new HostActiveObjects(descriptor.key, entities));
        }
        for (int i = 0; i < services.size(); i++) {
            context.getBeanFactory().registerSingleton("host" + i + ":" + services.get(i).getClass().getName(), services.get(i));
        }
        for (String[] component : descriptor.components) {
            RootBeanDefinition bean = new RootBeanDefinition(LOADER.loadClass(component[1]));
            bean.setAutowireMode(AUTOWIRE);
            context.registerBeanDefinition(component[0], bean);
        }
        ComponentAccessor.initialiseWorker(new ComponentAccessor.Worker() {
            public <T> T getComponent(Class<T> type) {
                return context.getDefaultListableBeanFactory().getBeanProvider(type).getIfAvailable();
            }
        });
        context.refresh();

        ServletContextHandler web = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        web.setContextPath("/jira");
        web.setClassLoader(LOADER);
        EnumSet<DispatcherType> request = EnumSet.of(DispatcherType.REQUEST);
        // Only HTTP Basic sign-in against the data file's users is offered, and with NO_SESSIONS
        // no login survives between requests. Each call must therefore carry credentials, unlike
        // Jira, which also keeps a session cookie after login. A request without an Authorization
        // header goes on anonymously.
        web.addFilter(new FilterHolder(new SignIn(jira)), "/*", request);
        web.addServlet(new ServletHolder(new LoginPage()), "/login.jsp");
        // The location and weight attributes of servlet-filter modules are not read here, and each
        // filter sees only REQUEST dispatches. The plugin system orders filters by location and
        // weight and honours dispatcher elements. Here the plugin's filters run after SignIn, in
        // the order the descriptor lists them.
        for (Module filter : descriptor.filters) {
            FilterHolder holder = new FilterHolder((Filter) create(filter.type));
            for (String pattern : filter.patterns) {
                web.addFilter(holder, pattern, request);
            }
        }
        for (Module servlet : descriptor.servlets) {
            ServletHolder holder = new ServletHolder((Servlet) create(servlet.type));
            for (String pattern : servlet.patterns) {
                web.addServlet(holder, "/plugins/servlet" + pattern);
            }
        }
        // Each rest module gets its own Jersey 1 servlet, whose resources and providers come from
        // scanning the listed packages. Only classes annotated with @Path or @Provider are found.
        // JSON is always handled by Jackson 1, whatever the plugin configures.
        for (Module rest : descriptor.rests) {
            Set<Class<?>> classes = Rest.scan(rest.patterns);
            for (Class<?> c : classes) {
                create(c.getName());
            }
            ServletHolder holder = new ServletHolder(new Rest(classes, context.getBeanFactory()));
            holder.setInitOrder(0);
            web.addServlet(holder, "/rest" + rest.type + "/*");
        }
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        server.setHandler(web);
        server.start();
        baseUrl = "http://127.0.0.1:" + connector.getLocalPort() + "/jira";
        jira.data.properties.put("jira.baseurl", baseUrl);

        for (String[] component : descriptor.components) {
            Object bean = context.getBean(component[0]);
            if (bean instanceof LifecycleAware) {
                try {
                    ((LifecycleAware) bean).onStart();
                } catch (RuntimeException e) {
                    // The plugin system logs a failed start-up and keeps the plugin enabled.
                    System.err.println("onStart of " + component[0] + " failed");
                    e.printStackTrace();
                }
            }
        }
    }

    /** Builds a servlet, filter or REST class by constructor autowiring; kept as a bean so tests reach it. */
    private Object create(String className) throws ClassNotFoundException {
        Object module = context.getBeanFactory().createBean(LOADER.loadClass(className), AUTOWIRE, false);
        context.getBeanFactory().registerSingleton(className, module);
        return module;
    }

    /** HTTP Basic sign-in against the data file's users; that user is the current user for the request. */
    private static final class SignIn implements Filter {
        private final InMemoryJira jira;

        SignIn(InMemoryJira jira) {
            this.jira = jira;
        }

        public void init(FilterConfig filterConfig) {
        }

        public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
            String header = ((HttpServletRequest) req).getHeader("Authorization");
            if (header != null && header.regionMatches(true, 0, "Basic ", 0, 6)) {
                ApplicationUser user = null;
                try {
                    String[] np = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
                    user = np.length == 2 ? jira.authenticate(np[0], np[1]) : null;
                } catch (IllegalArgumentException e) {
                    // not Base64: a wrong sign-in
                }
                if (user == null) {
                    ((HttpServletResponse) res).setHeader("WWW-Authenticate", "Basic realm=\"jira\"");
                    ((HttpServletResponse) res).sendError(HttpServletResponse.SC_UNAUTHORIZED);
                    return;
                }
                CurrentUser.set(user);
            }
            try {
                chain.doFilter(req, res);
            } finally {
                CurrentUser.clear();
            }
        }

        public void destroy() {
        }
    }

    /** The target of login redirects. */
    private static final class LoginPage extends HttpServlet {
        private static final long serialVersionUID = 1L;

        protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
            res.setContentType("text/plain;charset=UTF-8");
            res.getWriter().println("Log in with HTTP Basic as a user of the data file, then open: " + req.getParameter("os_destination"));
        }
    }

    /** Jersey 1 for one <rest> module: its @Path and @Provider classes, built by Spring, JSON by Jackson 1. */
    private static final class Rest extends ServletContainer {
        private static final long serialVersionUID = 1L;
        private final transient AutowireCapableBeanFactory beans;
        private final transient Set<Class<?>> classes;

        Rest(Set<Class<?>> classes, AutowireCapableBeanFactory beans) {
            super(config(classes));
            this.classes = classes;
            this.beans = beans;
        }

        static Set<Class<?>> scan(List<String> packages) throws ClassNotFoundException {
            ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
            scanner.setResourceLoader(new DefaultResourceLoader(LOADER));
            scanner.addIncludeFilter(new AnnotationTypeFilter(Path.class));
            scanner.addIncludeFilter(new AnnotationTypeFilter(Provider.class));
            Set<Class<?>> classes = new HashSet<Class<?>>();
            for (String p : packages) {
                for (BeanDefinition found : scanner.findCandidateComponents(p)) {
                    classes.add(LOADER.loadClass(found.getBeanClassName()));
                }
            }
            return classes;
        }

        private static ResourceConfig config(Set<Class<?>> classes) {
            ResourceConfig config = new DefaultResourceConfig(classes);
            config.getSingletons().add(new JacksonJsonProvider());
            config.getFeatures().put(ResourceConfig.FEATURE_DISABLE_WADL, Boolean.TRUE);
            return config;
        }

        @Override
        protected void initiate(final ResourceConfig config, WebApplication app) {
            app.initiate(config, new IoCComponentProviderFactory() {
                public IoCComponentProvider getComponentProvider(Class<?> c) {
                    return getComponentProvider(null, c);
                }

                public IoCComponentProvider getComponentProvider(ComponentContext cc, final Class<?> c) {
                    if (!classes.contains(c)) {
                        return null;
                    }
                    return new IoCManagedComponentProvider() {
                        public ComponentScope getScope() {
                            return ComponentScope.Singleton;
                        }

                        public Object getInstance() {
                            return beans.getBean(c.getName());
                        }

                        public Object getInjectableInstance(Object o) {
                            return o;
                        }
                    };
                }
            });
        }
    }

    /** A servlet, filter or REST module: the class (for REST: its path and version) and its patterns (for REST: packages). */
    static final class Module {
        final String type;
        final List<String> patterns;

        Module(String type, List<String> patterns) {
            this.type = type;
            this.patterns = patterns;
        }
    }

    /** What the host reads of atlassian-plugin.xml. */
    static final class Descriptor {
        final String key;
        final String version;
        final List<String> i18n = new ArrayList<String>();
        final List<String[]> components = new ArrayList<String[]>();
        final List<Module> servlets = new ArrayList<Module>();
        final List<Module> filters = new ArrayList<Module>();
        final List<Module> rests = new ArrayList<Module>();
        final List<String> entities = new ArrayList<String>();

        /**
         * Only the module types read below are honoured: i18n resources, component, servlet,
         * servlet-filter, rest and ao. Any other module type or attribute in the descriptor, such
         * as component interfaces or the public flag, is ignored. In the plugin system those would
         * still take effect.
         */
        Descriptor(String resource) throws Exception {
            InputStream in = LOADER.getResourceAsStream(resource);
            if (in == null) {
                throw new IOException("No " + resource + " on the class path");
            }
            Element root;
            try {
                root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
            } finally {
                in.close();
            }
            key = root.getAttribute("key");
            List<Element> info = children(root, "plugin-info");
            version = info.isEmpty() ? "" : texts(info.get(0), "version").get(0);
            for (Element e : children(root, "resource")) {
                if ("i18n".equals(e.getAttribute("type"))) {
                    i18n.add(e.getAttribute("location"));
                }
            }
            for (Element e : children(root, "component")) {
                components.add(new String[] {e.getAttribute("key"), e.getAttribute("class")});
            }
            for (Element e : children(root, "servlet")) {
                servlets.add(new Module(e.getAttribute("class"), texts(e, "url-pattern")));
            }
            for (Element e : children(root, "servlet-filter")) {
                filters.add(new Module(e.getAttribute("class"), texts(e, "url-pattern")));
            }
            for (Element e : children(root, "rest")) {
                rests.add(new Module(e.getAttribute("path") + "/" + e.getAttribute("version"), texts(e, "package")));
            }
            for (Element e : children(root, "ao")) {
                entities.addAll(texts(e, "entity"));
            }
        }

        private static List<Element> children(Element parent, String tag) {
            List<Element> found = new ArrayList<Element>();
            for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element && tag.equals(n.getNodeName())) {
                    found.add((Element) n);
                }
            }
            return found;
        }

        private static List<String> texts(Element parent, String tag) {
            List<String> found = new ArrayList<String>();
            for (Element e : children(parent, tag)) {
                found.add(e.getTextContent().trim());
            }
            return found;
        }
    }
}
