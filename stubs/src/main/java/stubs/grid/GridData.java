/*
 * STAND-IN DATA, not part of the product: the made-up LSF grid that the stand-in servers report
 * (the PWS stand-in in XML, the SGMG stand-in in JSON). Read from one grid data file, e.g.
 *
 *   <grid cluster="sas_cluster" master="gridctl01">
 *     <host name="gridnode01" serverType="1" state="ok" slots="4">
 *       <loads r15s="0.5" r1m="0.6" ut="0.35" mem="9800" .../>
 *       <static maxMem="16384" cpuFactor="60.0" ncores="4" .../>
 *     </host>
 *     <queue name="normal" description="Default queue" priority="30" state="open"/>
 *     <job id="101" user="sasdemo" status="RUN" queue="normal" host="gridnode01"
 *          submitTime="2024-06-03T08:00:00Z" startTime="2024-06-03T08:00:30Z"/>
 *   </grid>
 *
 * serverType 0 is a client host (no batch server), 1 a server host. Job status is an LSF status
 * (PEND, RUN, PSUSP, SSUSP, USUSP, DONE, EXIT). Times are ISO-8601 with an offset (Z, +02:00 or
 * +0200). Loads and static resources are passed on as written. The job counts of hosts
 * and queues are not written in the file: they are counted from the jobs (countJobs).
 */
package stubs.grid;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GridData {

    public static class Host {
        public String name;
        /** 0: client host, 1: server host */
        public int serverType;
        /** e.g. ok, closed, unavail */
        public String state;
        public int slots;
        public final Map<String, String> loads = new LinkedHashMap<String, String>();
        public final Map<String, String> staticResources = new LinkedHashMap<String, String>();
    }

    public static class Queue {
        public String name, description, state;
        public int priority;
    }

    public static class Job {
        public String id, user, status, queue, host;
        /** milliseconds since the epoch; null when not (yet) there */
        public Long submitTime, startTime, endTime;
    }

    public String clusterName, masterHost;
    public final List<Host> hosts = new ArrayList<Host>();
    public final List<Queue> queues = new ArrayList<Queue>();
    public final List<Job> jobs = new ArrayList<Job>();

    /** Reads a grid data file. */
    public static GridData load(File file) throws IOException {
        Element root;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            root = dbf.newDocumentBuilder().parse(file).getDocumentElement();
        } catch (Exception e) {
            throw new IOException("Cannot read the grid data file " + file + ": " + e.getMessage(), e);
        }
        GridData d = new GridData();
        d.clusterName = root.getAttribute("cluster");
        d.masterHost = root.getAttribute("master");
        for (Element e : children(root, "host")) {
            Host h = new Host();
            h.name = required(e, "name");
            h.serverType = Integer.parseInt(attr(e, "serverType", "1"));
            h.state = attr(e, "state", "ok");
            h.slots = Integer.parseInt(attr(e, "slots", "0"));
            for (Element l : children(e, "loads")) {
                attributes(l, h.loads);
            }
            for (Element s : children(e, "static")) {
                attributes(s, h.staticResources);
            }
            d.hosts.add(h);
        }
        for (Element e : children(root, "queue")) {
            Queue q = new Queue();
            q.name = required(e, "name");
            q.description = attr(e, "description", "");
            q.state = attr(e, "state", "open");
            q.priority = Integer.parseInt(attr(e, "priority", "0"));
            d.queues.add(q);
        }
        for (Element e : children(root, "job")) {
            Job j = new Job();
            j.id = required(e, "id");
            j.user = required(e, "user");
            j.status = required(e, "status").toUpperCase();
            j.queue = attr(e, "queue", null);
            j.host = attr(e, "host", null);
            j.submitTime = time(e, "submitTime");
            j.startTime = time(e, "startTime");
            j.endTime = time(e, "endTime");
            d.jobs.add(j);
        }
        return d;
    }

    /** The host of that name (case ignored), or null. */
    public Host host(String name) {
        for (Host h : hosts) {
            if (h.name.equalsIgnoreCase(name)) {
                return h;
            }
        }
        return null;
    }

    /** The queue of that name, or null. */
    public Queue queue(String name) {
        for (Queue q : queues) {
            if (q.name.equals(name)) {
                return q;
            }
        }
        return null;
    }

    /**
     * The jobs that match every given filter; a null filter matches all.
     * @param statuses LSF statuses (RUN, PEND, ...)
     * @param host the execution host (case ignored)
     * @param queue the queue
     */
    public List<Job> jobs(Collection<String> statuses, String host, String queue) {
        List<Job> result = new ArrayList<Job>();
        for (Job j : jobs) {
            if ((statuses == null || statuses.contains(j.status))
                    && (host == null || host.equalsIgnoreCase(j.host))
                    && (queue == null || queue.equals(j.queue))) {
                result.add(j);
            }
        }
        return result;
    }

    /** Number of jobs with that status on that host and in that queue (null: any). */
    public int countJobs(String status, String host, String queue) {
        return jobs(Collections.singleton(status), host, queue).size();
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<Element>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            if (n instanceof Element && name.equals(n.getNodeName())) {
                result.add((Element) n);
            }
        }
        return result;
    }

    private static void attributes(Element e, Map<String, String> into) {
        NamedNodeMap attrs = e.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            into.put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
        }
    }

    private static String attr(Element e, String name, String dflt) {
        return e.hasAttribute(name) ? e.getAttribute(name) : dflt;
    }

    private static String required(Element e, String name) throws IOException {
        if (!e.hasAttribute(name)) {
            throw new IOException("Grid data: <" + e.getNodeName() + "> needs the attribute " + name);
        }
        return e.getAttribute(name);
    }

    private static Long time(Element e, String name) throws IOException {
        String s = attr(e, name, "").trim();
        if (s.isEmpty()) {
            return null;
        }
        // 2024-06-03T08:00:00Z, 2024-06-03T08:00:00+02:00 or 2024-06-03T08:00:00+0200
        String t = s.replaceFirst("Z$", "+0000").replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
        try {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(t).getTime();
        } catch (ParseException ex) {
            throw new IOException("Grid data: job " + e.getAttribute("id") + " has a bad " + name + ": " + s);
        }
    }
}
