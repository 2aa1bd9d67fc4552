/*
 * STAND-IN, not the real program: the XML answers of the PWS stand-in, built from the grid data.
 * Two layouts, as the plug-in versions expect them:
 *   old (001, 003): <hosts><pseudoHost>, <queues><pseudoQueue>, <jobs total="N"><pseudoJob>
 *   new (002):      <pseudoHosts><pseudoHost>, <pseudoQueues><pseudoQueue>,
 *                   <pseudoJobs total="N"><pseudoJob>
 * One host is <host> and one queue <queue>, and the cluster <cluster>, in both. Where nothing
 * matches the answer is 404 with a <message>.
 */
package stubs.pws;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import stubs.grid.GridData;
import stubs.grid.GridData.Host;
import stubs.grid.GridData.Job;
import stubs.grid.GridData.Queue;

class PwsXml {
    static final String NO_JOBS = "There are no jobs that match the specified parameters";
    static final String NO_HOSTS = "No hosts that match the specified criteria found";
    static final String NO_QUEUES = "No queues that match the specified criteria found";
    static final String NO_USERS = "No users that match the specified criteria found";
    static final String CLUSTER_ADMIN = "cluster_admin";

    /** PWS status filter of jobs?status= -> LSF statuses */
    private static final Map<String, Set<String>> STATUSES = new HashMap<String, Set<String>>();
    static {
        status("complete", "DONE", "EXIT");
        status("done", "DONE");
        status("exit", "EXIT");
        status("running", "RUN");
        status("pending", "PEND");
        status("suspended", "PSUSP", "SSUSP", "USUSP");
    }

    /** An answer: HTTP code and XML body */
    static class Answer {
        final int code;
        final String xml;

        Answer(int code, String xml) {
            this.code = code;
            this.xml = xml;
        }
    }

    private final boolean newLayout;
    private final Collection<String> users;
    private final Set<String> admins;

    PwsXml(boolean newLayout, Collection<String> users, Set<String> admins) {
        this.newLayout = newLayout;
        this.users = users;
        this.admins = admins;
    }

    /**
     * Answers one REST request.
     * @param resource the path after /ws/ (e.g. hosts/gridnode01)
     * @param query the decoded query parameters
     * @param user the logged-on user
     */
    Answer answer(String resource, Map<String, String> query, String user, GridData d) {
        String[] parts = resource.split("/", 2);
        String name = parts.length > 1 ? parts[1] : null;
        if (resource.equals("clusters/local")) {
            return ok(new StringBuilder("<cluster>").append(el("clusterName", d.clusterName))
                    .append(el("masterHost", d.masterHost)).append("</cluster>"));
        } else if (parts[0].equals("hosts")) {
            return hosts(d, name);
        } else if (parts[0].equals("queues")) {
            return queues(d, name);
        } else if (resource.equals("jobs")) {
            return jobs(d, query);
        } else if (resource.equals("users")) {
            return users(query, user);
        }
        return message(404, "Resource not found: " + resource);
    }

    static Answer message(int code, String message) {
        return new Answer(code, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<error>" + el("message", message)
                + "</error>\n");
    }

    private Answer hosts(GridData d, String name) {
        if (name != null) {
            Host h = d.host(name);
            return h == null ? message(404, NO_HOSTS) : ok(host("host", h, d, true));
        }
        if (d.hosts.isEmpty()) {
            return message(404, NO_HOSTS);
        }
        StringBuilder sb = open(newLayout ? "pseudoHosts" : "hosts", d.hosts.size());
        for (Host h : d.hosts) {
            sb.append(host("pseudoHost", h, d, false));
        }
        return ok(sb.append(newLayout ? "</pseudoHosts>" : "</hosts>"));
    }

    private static StringBuilder host(String tag, Host h, GridData d, boolean details) {
        int run = d.countJobs("RUN", h.name, null);
        int ssusp = d.countJobs("SSUSP", h.name, null);
        int ususp = d.countJobs("USUSP", h.name, null);
        StringBuilder sb = new StringBuilder("<").append(tag).append('>');
        sb.append(el("hostName", h.name)).append(el("serverType", h.serverType)).append(el("hostStatus", h.state))
                .append(el("numSlots", h.slots)).append(el("numJobs", run + ssusp + ususp)).append(el("numRun", run))
                .append(el("numSsusp", ssusp)).append(el("numUsusp", ususp));
        if (details) {
            sb.append("<currentLoadUsedForScheduling><total>");
            for (Map.Entry<String, String> load : h.loads.entrySet()) {
                sb.append(nameValue("load", load));
            }
            sb.append("</total></currentLoadUsedForScheduling>");
            for (Map.Entry<String, String> res : h.staticResources.entrySet()) {
                sb.append(nameValue("staticResources", res));
            }
        }
        return sb.append("</").append(tag).append('>');
    }

    private Answer queues(GridData d, String name) {
        if (name != null) {
            Queue q = d.queue(name);
            return q == null ? message(404, NO_QUEUES) : ok(queue("queue", q, d));
        }
        if (d.queues.isEmpty()) {
            return message(404, NO_QUEUES);
        }
        StringBuilder sb = open(newLayout ? "pseudoQueues" : "queues", d.queues.size());
        for (Queue q : d.queues) {
            sb.append(queue("pseudoQueue", q, d));
        }
        return ok(sb.append(newLayout ? "</pseudoQueues>" : "</queues>"));
    }

    private static StringBuilder queue(String tag, Queue q, GridData d) {
        int pend = d.countJobs("PEND", null, q.name);
        int run = d.countJobs("RUN", null, q.name);
        int psusp = d.countJobs("PSUSP", null, q.name);
        int ssusp = d.countJobs("SSUSP", null, q.name);
        int ususp = d.countJobs("USUSP", null, q.name);
        StringBuilder sb = new StringBuilder("<").append(tag).append('>').append(el("queueName", q.name));
        if (!q.description.isEmpty()) { // left out when empty: the callers read its text
            sb.append(el("queueDescription", q.description));
        }
        return sb.append(el("queueStatus", q.state))
                .append(el("priority", q.priority)).append(el("numJob", pend + run + psusp + ssusp + ususp))
                .append(el("numPend", pend)).append(el("numRun", run)).append(el("numSsusp", ssusp))
                .append(el("numUsusp", ususp)).append("</").append(tag).append('>');
    }

    private Answer jobs(GridData d, Map<String, String> query) {
        String status = query.get("status");
        Set<String> statuses = status == null || status.equals("all") ? null : STATUSES.get(status.toLowerCase());
        if (status != null && !status.equals("all") && statuses == null) {
            return message(400, "Invalid job status: " + status);
        }
        List<Job> jobs = d.jobs(statuses, query.get("hostname"), query.get("queuename"));
        if (jobs.isEmpty()) {
            return message(404, NO_JOBS);
        }
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        time.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder sb = open(newLayout ? "pseudoJobs" : "jobs", jobs.size());
        for (Job j : jobs) {
            sb.append("<pseudoJob>").append(el("jobId", j.id)).append(el("user", j.user))
                    .append(el("status", j.status)).append(el("queueName", j.queue));
            if (j.host != null) {
                sb.append(el("execHost", j.host));
            }
            // a time not there is left out: the callers read the text of <startTime>
            if (j.submitTime != null) {
                sb.append(el("submitTime", time.format(j.submitTime)));
            }
            if (j.startTime != null) {
                sb.append(el("startTime", time.format(j.startTime)));
            }
            if (j.endTime != null) {
                sb.append(el("endTime", time.format(j.endTime)));
            }
            sb.append("</pseudoJob>");
        }
        return ok(sb.append(newLayout ? "</pseudoJobs>" : "</jobs>"));
    }

    private Answer users(Map<String, String> query, String user) {
        if (!admins.contains(user)) {
            return message(403, "User " + user + " is not a cluster administrator");
        }
        String roles = query.get("rolenames");
        Set<String> wanted = roles == null ? null : new HashSet<String>(Arrays.asList(roles.split(",")));
        StringBuilder items = new StringBuilder();
        int n = 0;
        for (String u : users) {
            String role = admins.contains(u) ? CLUSTER_ADMIN : "normal_user";
            if (wanted == null || wanted.contains(role)) {
                items.append("<pseudoUser>").append(el("userName", u)).append(el("roleName", role))
                        .append("</pseudoUser>");
                n++;
            }
        }
        if (n == 0) {
            return message(404, NO_USERS);
        }
        return ok(open(newLayout ? "pseudoUsers" : "users", n).append(items)
                .append(newLayout ? "</pseudoUsers>" : "</users>"));
    }

    private static void status(String filter, String... lsf) {
        STATUSES.put(filter, new HashSet<String>(Arrays.asList(lsf)));
    }

    private static StringBuilder open(String tag, int total) {
        return new StringBuilder("<").append(tag).append(" total=\"").append(total).append("\">");
    }

    private static Answer ok(StringBuilder body) {
        return new Answer(200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + body + "\n");
    }

    private static String el(String name, Object value) {
        return "<" + name + ">" + esc(String.valueOf(value == null ? "" : value)) + "</" + name + ">";
    }

    private static String nameValue(String tag, Map.Entry<String, String> e) {
        return "<" + tag + " name=\"" + esc(e.getKey()) + "\" value=\"" + esc(e.getValue()) + "\"/>";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
