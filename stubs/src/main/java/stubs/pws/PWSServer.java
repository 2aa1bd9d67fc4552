/*
 * STAND-IN, not the real program: a loopback HTTP server (127.0.0.1) playing LSF Platform Web
 * Services (PWS, REST + XML) and the CAS sign-in service (see CasLogon) for the plug-ins
 * 001_hyperic, 002_hyperic and 003_pws.
 *
 * PWS answers, under {pws.path}/ws/ (so the PWS service URL is http://127.0.0.1:PORT/platform):
 *   clusters/local, hosts, hosts/{h}, queues, queues/{q},
 *   jobs?username=all[&status=complete|done|exit|running|pending|suspended][&hostname=H][&queuename=Q],
 *   users?rolenames=cluster_admin (403 unless the logged-on user is a cluster admin)
 * in XML (see PwsXml) built from the grid data file, which is read again when it changes.
 * A request needs a service ticket of this server's CAS (query parameter "ticket"); a good ticket
 * opens a session (cookie JSESSIONID) that later requests may use instead; with neither -> 401.
 *
 * Settings (a properties file; see stubs/example/pws.properties):
 *   port            port to listen on (18080)
 *   layout          old (hosts/pseudoHost, jobs/@total: 001, 003) or new (pseudoHosts, pseudoJobs: 002)
 *   grid.data       the grid data file, relative to the settings file (grid.xml)
 *   pws.path        context root of PWS (/platform)
 *   cas.path        context root of CAS (/SASLogon)
 *   cas.user.NAME   password of the CAS user NAME
 *   cluster.admins  the users who are LSF cluster admins, comma separated
 *
 * Run: java -cp stubs/target/classes stubs.pws.PWSServer stubs/example/pws.properties [old|new]
 */
package stubs.pws;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import stubs.grid.GridData;

public class PWSServer {
    private static final String XML = "application/xml";
    private static final String SESSION_COOKIE = "JSESSIONID";

    private final Properties settings;
    private final File gridFile;
    private final String pwsPath;
    private final CasLogon cas;
    private final PwsXml xml;
    /** session id -> user */
    private final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;
    private ExecutorService pool;
    private GridData data;
    private long dataStamp;

    /**
     * @param settings the server's settings (keys above)
     * @param baseDir the folder a relative grid.data path is taken from
     */
    public PWSServer(Properties settings, File baseDir) {
        this.settings = settings;
        File grid = new File(settings.getProperty("grid.data", "grid.xml"));
        this.gridFile = grid.isAbsolute() ? grid : new File(baseDir, grid.getPath());
        this.pwsPath = settings.getProperty("pws.path", "/platform");
        Map<String, String> passwords = new LinkedHashMap<String, String>();
        for (String key : settings.stringPropertyNames()) {
            if (key.startsWith("cas.user.")) {
                passwords.put(key.substring("cas.user.".length()), settings.getProperty(key));
            }
        }
        Set<String> admins = new HashSet<String>();
        for (String admin : settings.getProperty("cluster.admins", "").split(",")) {
            admins.add(admin.trim());
        }
        this.cas = new CasLogon(settings.getProperty("cas.path", "/SASLogon"), passwords);
        String layout = settings.getProperty("layout", "new").trim();
        if (!layout.equals("old") && !layout.equals("new")) {
            throw new IllegalArgumentException("layout must be old or new, not " + layout);
        }
        this.xml = new PwsXml(layout.equals("new"), new ArrayList<String>(passwords.keySet()), admins);
    }

    /** A server with the settings of that properties file, and the layout given in place of its own (unless null). */
    public static PWSServer fromFile(File settingsFile, String layout) throws IOException {
        Properties p = new Properties();
        InputStream in = new FileInputStream(settingsFile);
        try {
            p.load(in);
        } finally {
            in.close();
        }
        if (layout != null) {
            p.setProperty("layout", layout);
        }
        return new PWSServer(p, settingsFile.getAbsoluteFile().getParentFile());
    }

    /** Starts on the port of the settings. */
    public int start() throws IOException {
        return start(Integer.parseInt(settings.getProperty("port", "18080").trim()));
    }

    /**
     * Starts on 127.0.0.1.
     * @param port the port, 0 for any free one
     * @return the port bound
     */
    public synchronized int start(int port) throws IOException {
        data(); // a bad grid data file is told at once
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(settings.getProperty("cas.path", "/SASLogon") + "/", cas);
        server.createContext(pwsPath + "/ws/", this::handle);
        pool = Executors.newCachedThreadPool();
        server.setExecutor(pool);
        server.start();
        return getPort();
    }

    public synchronized int getPort() {
        return server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            pool.shutdownNow();
            server = null;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        PwsXml.Answer answer;
        try {
            URI uri = ex.getRequestURI();
            Map<String, String> query = Http.params(uri.getRawQuery());
            String user = logonUser(ex, uri, query);
            if (!ex.getRequestMethod().equals("GET")) {
                answer = PwsXml.message(405, "Only GET is served");
            } else if (user == null) {
                answer = PwsXml.message(401, "A valid service ticket or session is required");
            } else {
                String resource = uri.getPath().substring((pwsPath + "/ws/").length());
                answer = xml.answer(resource, query, user, data());
            }
        } catch (Exception e) {
            answer = PwsXml.message(500, String.valueOf(e));
        }
        Http.send(ex, answer.code, XML, answer.xml);
    }

    /** The user of the request's service ticket (opening a session) or of its session, or null. */
    private String logonUser(HttpExchange ex, URI uri, Map<String, String> query) {
        String ticket = query.get("ticket");
        if (ticket != null) {
            // the service the ticket was asked for: this URL without the ticket parameter
            StringBuilder service = new StringBuilder(uri.getRawPath());
            char sep = '?';
            for (String param : uri.getRawQuery().split("&")) {
                if (!param.startsWith("ticket=")) {
                    service.append(sep).append(param);
                    sep = '&';
                }
            }
            String user = cas.validate(ticket, service.toString());
            if (user != null) {
                byte[] b = new byte[16];
                random.nextBytes(b);
                String id = String.format("%032x", new BigInteger(1, b));
                // A session here lasts until the server stops; a servlet container ends an idle
                // JSESSIONID session after its timeout.
                sessions.put(id, user);
                ex.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + id + "; Path=" + pwsPath + "; HttpOnly");
            }
            return user;
        }
        String session = Http.cookie(ex, SESSION_COOKIE);
        return session == null ? null : sessions.get(session);
    }

    /** The grid data, read again when the file has changed. */
    private synchronized GridData data() throws IOException {
        long stamp = gridFile.lastModified();
        if (data == null || stamp != dataStamp) {
            data = GridData.load(gridFile);
            dataStamp = stamp;
        }
        return data;
    }

    /** Starts the server: args[0] is the settings file, args[1] (optional) the layout, old or new, overriding it. */
    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("Usage: PWSServer <settings.properties> [old|new]");
            System.exit(2);
        }
        final PWSServer s = fromFile(new File(args[0]), args.length > 1 ? args[1] : null);
        int port = s.start();
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("PWS stand-in (" + s.settings.getProperty("layout", "new") + " layout) on http://127.0.0.1:"
                + port + s.pwsPath + ", CAS on http://127.0.0.1:" + port
                + s.settings.getProperty("cas.path", "/SASLogon") + ", grid data " + s.gridFile);
    }
}
