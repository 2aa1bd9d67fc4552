/*
 * STAND-IN, not the real program: a loopback HTTP server (127.0.0.1) playing the SAS Workload
 * Orchestrator's SGMG REST API (JSON, Basic authorization) for the plug-in 004_sgmg.
 *
 * Answers GET requests under /sasgrid/api/ from the grid data file (see GridData), read at each request:
 *   grid                 the cluster's name and master host
 *   hosts, hosts/{h}     the server hosts (serverType 1): staticInfo, dynamicInfo, configInfo
 *   queues, queues/{q}   the queues, with the counts of their jobs (processingInfo)
 *   jobs[?state=pending|running|suspended|finished][&host=H][&queue=Q]   with each job's totalTimePending (s)
 *   master               the master host and the counts of the grid's unfinished jobs
 * Host state: LSF ok is OPEN-OK, closed (closed_Adm, ...) CLOSED-OK, any other its name in capitals (UNAVAIL).
 * From the host's static resources and loads: cpuRating cpuFactor, cores ncores, memory/swap/temp
 * maxMem/maxSwap/maxTmp, utilization ut, runQueue15s/1m/15m r15s/r1m/r15m, diskIORate io, netIORate netio,
 * ioRate io + netio, pgRate pg, usedMemory/Swap/Temp the maximum less the free mem/swp/tmp; maxJobsAllowed slots.
 * A request needs Basic authorization of a user of the settings. An error is answered with its HTTP status
 * as application/vnd.sas.error;version=1;charset=utf-8, body {"error": status, "status": status, "message": ..}.
 *
 * Settings (a properties file; see stubs/example/sgmg.properties):
 *   port        port to listen on (18081)
 *   grid.data   the grid data file, relative to the settings file (grid.xml)
 *   user.NAME   password of the user NAME
 *
 * Run: java -cp stubs/target/classes:$(cat stubs/target/classpath.txt) stubs.sgmg.SGMGServer stubs/example/sgmg.properties
 */
package stubs.sgmg;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import stubs.grid.GridData;
import stubs.pws.Http;

public class SGMGServer {
    private static final String API = "/sasgrid/api/";
    private static final String ERROR_TYPE = "application/vnd.sas.error;version=1;charset=utf-8";
    private static final Map<String, List<String>> STATES = new LinkedHashMap<String, List<String>>();
    static {
        STATES.put("pending", Arrays.asList("PEND"));
        STATES.put("running", Arrays.asList("RUN"));
        STATES.put("suspended", Arrays.asList("PSUSP", "SSUSP", "USUSP"));
        STATES.put("finished", Arrays.asList("DONE", "EXIT"));
    }

    private final Properties settings = new Properties();
    private final File gridFile;
    private final ObjectMapper mapper = new ObjectMapper();
    private HttpServer server;

    /** An error answer: its HTTP status and message. */
    private static class Failure extends Exception {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public SGMGServer(File settingsFile) throws IOException {
        InputStream in = new FileInputStream(settingsFile);
        try {
            settings.load(in);
        } finally {
            in.close();
        }
        gridFile = new File(settingsFile.getAbsoluteFile().getParentFile(), settings.getProperty("grid.data", "grid.xml"));
    }

    /**
     * Starts on 127.0.0.1.
     * @param port the port, 0 for any free one
     * @return the port bound
     */
    public int start(int port) throws IOException {
        GridData.load(gridFile); // a bad grid data file is told at once
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(API, this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        Object body;
        try {
            body = answer(ex);
        } catch (Failure f) {
            status = f.status;
            body = map("error", status, "status", status, "message", f.getMessage());
        } catch (Exception e) {
            status = 500;
            body = map("error", status, "status", status, "message", String.valueOf(e));
        }
        byte[] bytes = mapper.writeValueAsBytes(body);
        ex.getResponseHeaders().set("Content-Type", status == 200 ? "application/json;charset=utf-8" : ERROR_TYPE);
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    private Object answer(HttpExchange ex) throws Exception {
        if (!ex.getRequestMethod().equals("GET")) {
            throw new Failure(405, "Only GET is served");
        }
        if (!authorized(ex.getRequestHeaders().getFirst("Authorization"))) {
            throw new Failure(401, "Bad user name or password");
        }
        GridData d = GridData.load(gridFile);
        String[] path = ex.getRequestURI().getPath().substring(API.length()).split("/", 2);
        String name = path.length > 1 ? path[1] : null;
        Map<String, String> query = Http.params(ex.getRequestURI().getRawQuery());
        List<Object> list = new ArrayList<Object>();
        switch (path[0]) {
        case "grid":
            return map("clusterName", d.clusterName, "master", d.masterHost);
        case "master":
            int pending = count(d, "pending", null, null), running = count(d, "running", null, null);
            int suspended = count(d, "suspended", null, null);
            return map("currentMaster", d.masterHost, "numJobs", pending + running + suspended, "numRunningJobs", running,
                    "numPendingJobs", pending, "numSuspendedJobs", suspended);
        case "hosts":
            for (GridData.Host h : d.hosts) {
                if (h.serverType == 1 && (name == null || h.name.equalsIgnoreCase(name))) {
                    list.add(host(d, h));
                }
            }
            return listOrOne("hosts", list, name);
        case "queues":
            for (GridData.Queue q : d.queues) {
                if (name == null || q.name.equals(name)) {
                    list.add(map("name", q.name, "description", q.description, "processingInfo",
                            map("jobsPending", count(d, "pending", null, q.name), "jobsRunning", count(d, "running", null, q.name),
                                    "jobsSuspended", count(d, "suspended", null, q.name))));
                }
            }
            return listOrOne("queues", list, name);
        case "jobs":
            for (GridData.Job j : d.jobs(STATES.get(query.get("state")), query.get("host"), query.get("queue"))) {
                long end = j.startTime != null ? j.startTime : System.currentTimeMillis();
                list.add(map("id", j.id, "user", j.user, "state", j.status, "queue", j.queue, "host", j.host, "processingInfo",
                        map("totalTimePending", j.submitTime == null ? 0 : (end - j.submitTime) / 1000)));
            }
            return map("jobs", list);
        default:
            throw new Failure(404, "No resource " + ex.getRequestURI().getPath());
        }
    }

    private boolean authorized(String header) {
        if (header == null || !header.startsWith("Basic ")) {
            return false;
        }
        String[] userAndPassword = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
        return userAndPassword.length == 2 && userAndPassword[1].equals(settings.getProperty("user." + userAndPassword[0]));
    }

    private static Map<String, Object> host(GridData d, GridData.Host h) {
        Map<String, String> s = h.staticResources, l = h.loads;
        String state = h.state.equals("ok") ? "OPEN-OK" : h.state.startsWith("closed") ? "CLOSED-OK" : h.state.toUpperCase();
        return map("name", h.name,
                "staticInfo", map("cpuRating", num(s, "cpuFactor"), "cores", num(s, "ncores"), "memory", num(s, "maxMem"),
                        "swap", num(s, "maxSwap"), "temp", num(s, "maxTmp")),
                "dynamicInfo", map("state", state, "jobsRunning", count(d, "running", h.name, null),
                        "jobsSuspended", count(d, "suspended", h.name, null), "utilization", num(l, "ut"),
                        "runQueue15s", num(l, "r15s"), "runQueue1m", num(l, "r1m"), "runQueue15m", num(l, "r15m"),
                        "diskIORate", num(l, "io"), "netIORate", num(l, "netio"), "ioRate", num(l, "io") + num(l, "netio"),
                        "pgRate", num(l, "pg"), "usedMemory", num(s, "maxMem") - num(l, "mem"),
                        "usedSwap", num(s, "maxSwap") - num(l, "swp"), "usedTemp", num(s, "maxTmp") - num(l, "tmp")),
                "configInfo", map("maxJobsAllowed", h.slots));
    }

    /** The whole collection, or its one item of that name. */
    private static Object listOrOne(String collection, List<Object> items, String name) throws Failure {
        if (name == null) {
            return map(collection, items);
        }
        if (items.isEmpty()) {
            throw new Failure(404, "No " + collection.substring(0, collection.length() - 1) + " named " + name);
        }
        return items.get(0);
    }

    private static int count(GridData d, String state, String host, String queue) {
        return d.jobs(STATES.get(state), host, queue).size();
    }

    private static double num(Map<String, String> values, String key) {
        return values.containsKey(key) ? Double.parseDouble(values.get(key)) : 0;
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }

    /** Starts the server: args[0] is the settings file. */
    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("Usage: SGMGServer <settings.properties>");
            System.exit(2);
        }
        SGMGServer s = new SGMGServer(new File(args[0]));
        int port = s.start(Integer.parseInt(s.settings.getProperty("port", "18081").trim()));
        System.out.println("SGMG stand-in on http://127.0.0.1:" + port + API + ", grid data " + s.gridFile);
    }
}
