/*
 * Runs an embedded Jetty server whose settings come from system properties or defaults, overridden
 * by a constructor map, and deploys WAR files as web applications under context paths while it
 * runs. startup builds and starts the server with one HTTP connector, a request log handler and
 * JMX beans, then optionally deploys the root webapp. startWebapp and stopWebApp add and remove
 * gzip-wrapped contexts in the shared handler collection and in the webapps map keyed by context
 * path. startWebapp requires startup to have run first. shutdown stops every deployed webapp, then
 * the server, then unregisters the RMI connector MBean. Each constructor publishes the node in a
 * static field.
 */
package com.belnovik.kernel;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.management.ObjectName;
import javax.management.remote.JMXServiceURL;

import org.eclipse.jetty.jmx.ConnectorServer;
import org.eclipse.jetty.jmx.MBeanContainer;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.Slf4jRequestLog;
import org.eclipse.jetty.server.handler.AbstractHandlerContainer;
import org.eclipse.jetty.server.handler.AllowSymLinkAliasChecker;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.server.handler.RequestLogHandler;
import org.eclipse.jetty.server.handler.gzip.GzipHandler;
import org.eclipse.jetty.webapp.WebAppContext;

public class JettyNode implements Bootable {

    /**
     * Set by each constructor to the node being built, so the last one constructed wins; volatile
     * makes that write visible to other threads.
     */
    public static volatile JettyNode INSTANCE = null;

    public static final String JETTY_PORT = "jetty.port";
    public static final String JETTY_WEBAPP_HOME = "jetty.webapp.home";
    public static final String JETTY_WEBAPP_DEFAULT_PATH = "jetty.webapp.home.default.path";
    public static final String RMI_SERVER_PORT = "rmi.server.port";
    public static final String JMX_REMOTE_PORT = "jmx.remote.port";

    /**
     * Merged configuration: system properties or defaults, then the constructor map; every entry
     * also becomes a context init parameter in startWebapp.
     */
    private final Map<String, String> properties = new HashMap<>();
    /**
     * Deployed contexts by context path; a path already present here makes startWebapp return
     * false for it.
     */
    private final Map<String, WebAppContext> webapps = new HashMap<>();
    /**
     * Built mutable (true) so handlers can be added and removed while the server runs; startJetty
     * seeds it with the request log handler.
     */
    private final HandlerCollection handlers = new HandlerCollection(true);

    private Server jetty;

    /**
     * When true, startup deploys the WAR at jetty.webapp.home under the default path; it only has
     * an effect if set before startup.
     */
    private boolean startRootWebapp = true;

    public JettyNode() {
        properties.put(JETTY_PORT, System.getProperty(JETTY_PORT, "8888"));
        // jetty.webapp.home has no default and may be null; startup then passes null to
        // startWebapp, where new File(null) throws and startup fails.
        properties.put(JETTY_WEBAPP_HOME, System.getProperty(JETTY_WEBAPP_HOME));

        properties.put(RMI_SERVER_PORT, System.getProperty(RMI_SERVER_PORT, "9998"));
        properties.put(JMX_REMOTE_PORT, System.getProperty(JMX_REMOTE_PORT, "9999"));

        properties.put(JETTY_WEBAPP_DEFAULT_PATH, System.getProperty(JETTY_WEBAPP_DEFAULT_PATH, "/"));

        INSTANCE = this;
    }

    /**
     * Same defaults as the no-arg constructor, then props overrides any of them and may add extra
     * keys that flow into webapp init parameters.
     */
    public JettyNode(Map<String, String> props) {
        properties.put(JETTY_PORT, System.getProperty(JETTY_PORT, "8888"));
        properties.put(JETTY_WEBAPP_HOME, System.getProperty(JETTY_WEBAPP_HOME));

        properties.put(RMI_SERVER_PORT, System.getProperty(RMI_SERVER_PORT, "9998"));
        properties.put(JMX_REMOTE_PORT, System.getProperty(JMX_REMOTE_PORT, "9999"));

        properties.put(JETTY_WEBAPP_DEFAULT_PATH, System.getProperty(JETTY_WEBAPP_DEFAULT_PATH, "/"));

        properties.putAll(props);

        StringBuilder dump = new StringBuilder();
        props.forEach((k, v) -> dump.append('\t').append(k).append('=').append(v).append('\n'));
        // Only the caller's map is logged, not the merged defaults.
        log(String.format("Node created. Properties:\n%s", dump));

        INSTANCE = this;
    }

    public void setStartRootWebapp(boolean startRootWebapp) {
        this.startRootWebapp = startRootWebapp;
    }

    @Override
    public synchronized void startup() {
        log("Starting..");

        try {
            jetty = startJetty(properties);

            if (startRootWebapp) {
                startWebapp(properties.get(JETTY_WEBAPP_DEFAULT_PATH), properties.get(JETTY_WEBAPP_HOME));
            }
        } catch (Exception e) {
            // The server already runs when the root webapp fails, so it is shut down again.
            if (jetty != null) {
                // shutdown can itself throw, and its RuntimeException then propagates in place of
                // the one built below.
                shutdown();
            }
            throw new RuntimeException(e);
        }
        log("Startup success.");
    }

    @Override
    public synchronized void shutdown() {
        log("Shutting down..");

        try {
            shutdownWebApps();
            jetty.stop();

            int rmiPort = Integer.parseInt(properties.get(RMI_SERVER_PORT));
            ObjectName name = new ObjectName(connectorName(rmiPort));
            // Unregistering a name that is not registered throws InstanceNotFoundException, which
            // ends in the RuntimeException below.
            ManagementFactory.getPlatformMBeanServer().unregisterMBean(name);

        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        log("Shutdown success.");
    }

    /**
     * Deploys with no extra init parameters beyond the node properties.
     */
    public synchronized boolean startWebapp(String path, String warPath) throws Exception  {
        return startWebapp(path, warPath, new HashMap<>());
    }

    /**
     * Returns false without change when path is already deployed; otherwise builds a context for
     * the WAR, sets its init parameters, wraps it in gzip and starts it inside the running server.
     */
    public synchronized boolean startWebapp(String path, String warPath, Map<String, String> properties)
            throws Exception  {

        // Requires startup to have built the server.
        if (jetty == null) {
            throw new IllegalStateException("Jetty is not started");
        }

        if (webapps.containsKey(path)) {
            return false;
        }

        WebAppContext context = new WebAppContext();
        context.setContextPath(path);

        // A relative WAR path resolves against the process working directory, e.g. app.war becomes
        // that directory plus app.war.
        File warFile = new File(warPath);
        context.setWar(warFile.getAbsolutePath());
        context.addAliasCheck(new AllowSymLinkAliasChecker());

        // The parameter map shadows the field, so this.properties is the node configuration;
        // per-call values win on a clash, e.g. node jetty.port=8888 and passed jetty.port=80 give
        // the context 80.
        Map<String, String> props = new HashMap<>();
        props.putAll(this.properties);
        props.putAll(properties);
        props.forEach(context::setInitParameter);

        GzipHandler gzipHandler = new GzipHandler();
        // Responses under 150 bytes are sent uncompressed.
        gzipHandler.setMinGzipSize(150);
        // Adds POST and PUT to the request methods whose responses may be compressed.
        gzipHandler.addIncludedMethods("POST", "PUT");
        gzipHandler.setHandler(context);
        handlers.addHandler(gzipHandler);
        // The path is recorded in webapps only after start succeeds.
        gzipHandler.start();

        webapps.put(path, context);
        return true;
    }

    public synchronized boolean stopWebApp(String path) throws Exception {
        // Returns false for an unknown path; otherwise the context leaves the map, its gzip
        // wrapper leaves the handler collection, and then the context is stopped.
        WebAppContext webapp = webapps.remove(path);
        if (webapp == null) {
            return false;
        }
        // startWebapp added the GzipHandler wrapping the context, so that is what is removed.
        handlers.removeHandler(AbstractHandlerContainer.findContainerOf(handlers, GzipHandler.class, webapp));
        webapp.stop();
        return true;
    }

    /**
     * Used by shutdown; each stopWebApp call stops one context.
     */
    private synchronized void shutdownWebApps() throws Exception {
        // stopWebApp removes from webapps, so iterate over a copy of the keys
        for (String path: new ArrayList<>(webapps.keySet())) {
            stopWebApp(path);
        }
    }

    /**
     * Builds a server with one HTTP connector, platform MBean export, an RMI JMX connector and
     * request logging, starts it, and returns it only once started.
     */
    private Server startJetty(Map<String, String> properties) throws Exception {
        HttpConnectionFactory connFactory = new HttpConnectionFactory();
        HttpConfiguration httpConfig = connFactory.getHttpConfiguration();

        // Response headers leave out the server version, X-Powered-By and Date.
        httpConfig.setSendServerVersion(false);
        httpConfig.setSendXPoweredBy(false);
        httpConfig.setSendDateHeader(false);

        // A non-numeric port throws NumberFormatException here, which startup wraps.
        int port = Integer.parseInt(properties.get(JETTY_PORT));

        Server server = new Server();

        ServerConnector connector = new ServerConnector(server, connFactory);
        connector.setPort(port);
        server.addConnector(connector);

        MBeanContainer mbContainer = new MBeanContainer(ManagementFactory.getPlatformMBeanServer());
        // The domain carries the port, e.g. Jetty-8888, so nodes on different ports put their
        // MBeans under distinct domains in the one platform server.
        mbContainer.setDomain("Jetty-" + port);
        server.addBean(mbContainer);

        int rmiPort = Integer.parseInt(properties.get(RMI_SERVER_PORT));
        int jmxPort = Integer.parseInt(properties.get(JMX_REMOTE_PORT));
        String jmxPath = "/jndi/rmi://localhost:" + rmiPort + "/jmxrmi";
        JMXServiceURL jmxURL = new JMXServiceURL("rmi", "localhost", jmxPort, jmxPath);
        // The same name that shutdown and the failure path below unregister.
        String jmxName = connectorName(rmiPort);

        ConnectorServer jmxServer = new ConnectorServer(jmxURL, jmxName);
        server.addBean(jmxServer);

        RequestLogHandler logHandler = new RequestLogHandler();
        Slf4jRequestLog requestLog = new Slf4jRequestLog();
        // The extended format adds referrer and user agent to each logged line.
        requestLog.setExtended(true);
        logHandler.setRequestLog(requestLog);

        // Replaces any handlers from an earlier run, leaving only the log handler; startWebapp
        // adds webapps afterwards.
        handlers.setHandlers(new Handler[]{logHandler});
        server.setHandler(handlers);

        try {
            server.start();
        } catch (Exception e) {
            // A server that fails to start, for instance on a port in use, still runs the parts that
            // did start; they are stopped and the connector MBean is unregistered, as in shutdown.
            server.stop();
            ManagementFactory.getPlatformMBeanServer().unregisterMBean(new ObjectName(jmxName));
            throw e;
        }

        return server;
    }

    /**
     * For example, 9998 gives org.eclipse.jetty.jmx:name=rmiConnectorServer-9998.
     */
    private static String connectorName(int port) {
        return "org.eclipse.jetty.jmx:name=rmiConnectorServer-" + port;
    }

    private static void log(String message) {
        System.out.println(message);
    }
}
