/*
 * Tests an embedded Jetty node started either as a boot class configured through system properties
 * or through a property map. The constructor reserves three free ports that every test shares
 * through props. Tests add their own keys before calling start or the boot-class constructor, and
 * the @After hook shuts down whatever node is still held. The tests cover gzip responses, hidden
 * headers, the request log on stderr, JMX access over RMI, and mounting and unmounting webapps at
 * runtime.
 */
package com.belnovik.kernel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JettyNodeTest {

    /**
     * Resolved against the working directory of the test run, so the webapp folder must sit beside
     * the build root.
     */
    private static final String WEBAPP = new File("webapp").getAbsolutePath();
    private static final MBeanServer MBEANS = ManagementFactory.getPlatformMBeanServer();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Holds the three port keys from the constructor plus any keys a test adds, and is handed to
     * the node as its configuration.
     */
    private final Map<String, String> props = new HashMap<>();
    private JettyNode node;

    /** Free ports for the node, in the map that the embedding tests pass to it. */
    public JettyNodeTest() throws IOException {
        for (String key : Arrays.asList(JettyNode.JETTY_PORT, JettyNode.RMI_SERVER_PORT, JettyNode.JMX_REMOTE_PORT)) {
            // Binding port 0 lets the operating system choose a free port, and try-with-resources
            // closes the socket so the node can bind that port later.
            try (ServerSocket socket = new ServerSocket(0)) {
                props.put(key, String.valueOf(socket.getLocalPort()));
            }
        }
    }

    /** Answers with the context init parameters that startWebapp set. */
    public static class InitParams extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            ServletContext context = getServletContext();
            response.getWriter().print(context.getInitParameter("owner") + " " + context.getInitParameter("shared")
                    + " " + context.getInitParameter(JettyNode.JETTY_PORT));
        }
    }

    @After
    public void shutDown() {
        // Null when no node was started, or when a test has already shut its node down and cleared
        // the field.
        if (node != null) {
            node.shutdown();
        }
    }

    @Test
    public void bootClassServesRootWebappGzippedAndShutsDown() throws Exception {
        props.put(JettyNode.JETTY_WEBAPP_HOME, WEBAPP);
        // The no-argument constructor takes its settings from system properties, so each entry is
        // copied there and cleared again in the finally block to keep other tests unaffected.
        props.forEach(System::setProperty);
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream err = System.err;
        // The request log is expected on stderr, so stderr is swapped for an autoflushing buffer
        // until the finally block restores it.
        System.setErr(new PrintStream(log, true));
        try {
            node = new JettyNode();
            node.startup();
            for (String method : Arrays.asList("GET", "POST")) {
                HttpURLConnection http = open("/");
                http.setRequestMethod(method);
                http.setRequestProperty("Accept-Encoding", "gzip");
                assertEquals(200, http.getResponseCode());
                assertEquals("gzip", http.getHeaderField("Content-Encoding"));
                assertTrue(read(new GZIPInputStream(http.getInputStream())).contains("<h1>Belnovik Kernel</h1>"));
                for (String header : Arrays.asList("Server", "X-Powered-By", "Date")) {
                    assertNull(header, http.getHeaderField(header));
                }
            }
            // Polls at most 50 times at 100 ms, about five seconds, until the line for the POST
            // request, the last one sent, appears in the log.
            for (int i = 0; i < 50 && !log.toString().contains("\"POST "); i++) {
                Thread.sleep(100);
            }
            // (?s) lets .* span newlines; the pattern expects the loopback address, status 200, a
            // byte count, no referer and a user agent beginning with Java.
            assertTrue(log.toString(), log.toString().matches("(?s).*RequestLog - 127\\.0\\.0\\.1 - - \\[.*\\] \"GET [^\"]*/ HTTP/1\\.1\" 200 \\d+ \"-\" \"Java.*"));

            node.shutdown();
            // Cleared so the @After hook does not shut the node down a second time.
            node = null;
            assertFalse(MBEANS.isRegistered(new ObjectName("org.eclipse.jetty.jmx:name=rmiConnectorServer-" + props.get(JettyNode.RMI_SERVER_PORT))));
        } finally {
            System.setErr(err);
            props.keySet().forEach(System::clearProperty);
        }
    }

    @Test
    public void jmxConnectorShowsJettyMBeans() throws Exception {
        start(false);
        // The connector is served on the JMX remote port and looked up through the RMI registry on
        // the RMI server port.
        JMXServiceURL url = new JMXServiceURL("service:jmx:rmi://localhost:" + props.get(JettyNode.JMX_REMOTE_PORT)
                + "/jndi/rmi://localhost:" + props.get(JettyNode.RMI_SERVER_PORT) + "/jmxrmi");
        try (JMXConnector connector = JMXConnectorFactory.connect(url)) {
            // Matches every MBean in the domain named after the HTTP port.
            assertFalse(connector.getMBeanServerConnection().queryNames(new ObjectName("Jetty-" + props.get(JettyNode.JETTY_PORT) + ":*"), null).isEmpty());
        }
    }

    @Test
    public void mapConstructorMountsRootWebappFromItsWebappHome() throws Exception {
        props.put(JettyNode.JETTY_WEBAPP_HOME, WEBAPP);
        start(true);
        assertTrue(read(open("/").getInputStream()).contains("<h1>Belnovik Kernel</h1>"));
    }

    @Test
    public void startWebappRules() throws Exception {
        try {
            // This node is never started or stored in the field, so the @After hook has nothing to
            // shut down when the exception is thrown.
            new JettyNode(props).startWebapp("/app", WEBAPP);
            fail("started a webapp before startup");
        } catch (IllegalStateException expected) {
        }
        props.put("owner", "node");
        props.put("shared", "node");
        start(false);
        Map<String, String> call = new HashMap<>();
        call.put("shared", "call");
        File webapp = tmp.newFolder();
        new File(webapp, "WEB-INF").mkdir();
        Files.write(new File(webapp, "WEB-INF/web.xml").toPath(), ("<web-app><servlet><servlet-name>p</servlet-name>"
                + "<servlet-class>" + InitParams.class.getName() + "</servlet-class></servlet><servlet-mapping>"
                + "<servlet-name>p</servlet-name><url-pattern>/</url-pattern></servlet-mapping></web-app>").getBytes("UTF-8"));
        assertTrue(node.startWebapp("/params", webapp.getPath(), call));
        assertFalse(node.startWebapp("/params", WEBAPP));

        // The expected text shows three things: owner comes from the node properties, shared is
        // overridden by the per-call map, and the node's own port key is visible as an init
        // parameter.
        assertEquals("node call " + props.get(JettyNode.JETTY_PORT), read(open("/params/").getInputStream()));

        // Stopping a path that was never mounted reports false instead of throwing.
        assertFalse(node.stopWebApp("/nothing"));
    }

    @Test
    public void stopWebAppUnmountsItsHandlersAndFreesThePath() throws Exception {
        start(false);
        File other = tmp.newFolder();
        Files.write(new File(other, "index.html").toPath(), "other webapp".getBytes("UTF-8"));
        ObjectName collection = new ObjectName("Jetty-" + props.get(JettyNode.JETTY_PORT) + ":type=handlercollection,id=0");

        assertTrue(node.startWebapp("/two", WEBAPP));
        // The handler count rises to 2 with the extra webapp and falls back to 1 after it is
        // stopped.
        assertEquals(2, ((Object[]) MBEANS.getAttribute(collection, "handlers")).length);
        assertTrue(node.stopWebApp("/two"));
        assertEquals(1, ((Object[]) MBEANS.getAttribute(collection, "handlers")).length);
        assertEquals(404, open("/two/").getResponseCode());

        // Reusing the path after stopWebApp succeeds and serves the new content instead of the old
        // webapp.
        assertTrue(node.startWebapp("/two", other.getPath()));
        assertEquals("other webapp", read(open("/two/").getInputStream()));
    }

    private void start(boolean rootWebapp) {
        node = new JettyNode(props);
        node.setStartRootWebapp(rootWebapp);
        node.startup();
    }

    private HttpURLConnection open(String path) throws IOException {
        return (HttpURLConnection) new URL("http://localhost:" + props.get(JettyNode.JETTY_PORT) + path).openConnection();
    }

    static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // The loop ends at -1 (end of stream) and also at a 0-byte read; the stream is closed
            // by try-with-resources either way.
            for (int n; (n = stream.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
