/*
 * Tests the SGMG tier against StandIns in "new" mode. SASGridSGMGDetector finds the server from
 * metadata and host and queue services over the SGMG REST API. The server, host and queue plug-ins
 * read metrics under sasgridmanagergrid:Type=<type>:<attribute>. Each metric call builds a fresh
 * plug-in, and value() passes it the admin user and password plus the resource key. Cluster
 * accumulator and average metrics use hosts already cached, so collectsClusterMetrics reads every
 * host first. The last test calls SASGridSGMGUtil.getHTTPRequest directly to check master host
 * fail-over.
 */
package com.ralnoro.grid.hyperic.sgmg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.http.message.BasicHeader;
import org.hyperic.hq.product.MeasurementPlugin;
import org.hyperic.hq.product.Metric;
import org.hyperic.hq.product.PluginException;
import org.hyperic.hq.product.ServerResource;
import org.hyperic.hq.product.ServiceResource;
import org.hyperic.util.config.ConfigResponse;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.StandIns;

public class SASWorkloadOrchestratorTest {

    /**
     * SWO is the grid cluster server type; the host and queue plug-ins are initialised with it
     * plus " Host" or " Queue".
     */
    private static final String SWO = SASGridConstants.HQ_SERVER_GRIDCLUSTER;
    private static int port;

    @BeforeClass
    public static void startStandIns() throws Exception {
        StandIns.start("new");
        StandIns.setAgentProperty("agent.setup.camIP", "127.0.0.1");
        // The SGMG port is read after start and is used for the expected sgmg.uri and for the
        // fail-over connections.
        port = StandIns.sgmgPort();
    }

    private static SASGridSGMGDetector detector() {
        SASGridSGMGDetector detector = new SASGridSGMGDetector();
        detector.init(SWO, "gridhost");
        return detector;
    }

    /**
     * Builds the admin config used for service discovery and, copied into properties, for every
     * metric request.
     */
    private static ConfigResponse admin(String password) {
        ConfigResponse config = new ConfigResponse();
        config.setValue(SASGridConstants.HQ_GRID_OPT_ADMIN_USER, "sgmgadmin");
        config.setValue(SASGridConstants.HQ_GRID_OPT_ADMIN_PWD, password);
        return config;
    }

    /** The value of metric Type=type:attribute of the plug-in, for the resource key=name (unless key is null). */
    private static double value(MeasurementPlugin plugin, String type, String attribute, String key, String name) throws PluginException {
        Properties properties = new Properties();
        // toMap copies the config's values into the metric properties, so every metric is asked
        // for with the admin user and password.
        properties.putAll(admin("sgmgpass1").toMap());
        // Cluster metrics pass a null key, so no host or queue property is set for them.
        if (key != null) {
            properties.setProperty(key, name);
        }
        return plugin.getValue(new Metric("sasgridmanagergrid:Type=" + type + ":" + attribute, properties)).getValue();
    }

    private static double host(String host, String attribute) throws PluginException {
        SASGridHostsServiceMeasurementPlugin plugin = new SASGridHostsServiceMeasurementPlugin();
        // Each call makes and initialises a new plug-in, so the host data the cluster metrics
        // later draw on is kept beyond any single instance.
        plugin.init(SWO + " Host", "gridhost");
        return value(plugin, "GridHost", attribute, SASGridConstants.HQ_GRID_OPT_HOSTNAME, host);
    }

    private static double queue(String queue, String attribute) throws PluginException {
        SASGridQueuesServiceMeasurementPlugin plugin = new SASGridQueuesServiceMeasurementPlugin();
        plugin.init(SWO + " Queue", "gridhost");
        return value(plugin, "GridQueue", attribute, SASGridConstants.HQ_GRID_OPT_QUEUENAME, queue);
    }

    private static SASGridServerMeasurementPlugin server() {
        SASGridServerMeasurementPlugin plugin = new SASGridServerMeasurementPlugin();
        plugin.init(SWO, "gridhost");
        return plugin;
    }

    // the server, with the SGMG connection and master hosts found in metadata
    @Test
    public void discoversTheServerFromMetadata() throws Exception {
        List<ServerResource> servers = detector().getServerResources(new ConfigResponse());

        assertEquals(1, servers.size());
        ConfigResponse props = servers.get(0).getCustomProperties();
        assertEquals("A5XXXXXX.AT000002", props.getValue("sgmg.metaId"));
        // The expected URI is built on the SGMG port and ends in /sasgrid/api/; masterhosts holds
        // the single loopback host.
        assertEquals("http://127.0.0.1:" + port + "/sasgrid/api/", props.getValue("sgmg.uri"));
        assertEquals("127.0.0.1", props.getValue("sgmg.masterhosts"));
    }

    // a Host service per grid host, a Queue service per queue with its description
    @Test
    public void discoversHostAndQueueServices() throws Exception {
        List<String> logged = StandIns.debugLog(SASGridSGMGDetector.class);
        List<ServiceResource> services = detector().getServiceResources(admin("sgmgpass1"));

        List<String> names = new ArrayList<String>();
        for (ServiceResource service : services) {
            names.add(service.getName());
        }
        // Names are "<name> (Host)" or "<name> (Queue)", with hosts first and then queues, so
        // "night (Queue)" sits at index 5.
        assertEquals(Arrays.asList("gridctl01 (Host)", "gridnode01 (Host)", "gridnode02 (Host)",
                "normal (Queue)", "priority (Queue)", "night (Queue)"), names);
        assertEquals("gridnode02", services.get(2).getProductConfig().getValue(SASGridConstants.HQ_GRID_OPT_HOSTNAME));
        ServiceResource night = services.get(5);
        assertEquals(SWO + " Queue", night.getType());
        assertEquals("night", night.getProductConfig().getValue(SASGridConstants.HQ_GRID_OPT_QUEUENAME));
        assertEquals("Long batch jobs, run overnight", night.getCustomProperties().getValue("queue.description"));
        // the debug log names the password's key, not the password
        assertTrue(logged.toString(), logged.toString().contains(SASGridConstants.HQ_GRID_OPT_ADMIN_PWD));
        assertFalse(logged.toString(), logged.toString().contains("sgmgpass1"));
    }

    // cluster metrics from the master, and over the open hosts the host plug-in has cached
    @Test
    public void collectsClusterMetrics() throws Exception {
        // Reading Availability for all three hosts fills the cache the accumulator and average
        // checks use; the returned values are not checked.
        for (String host : new String[] {"gridctl01", "gridnode01", "gridnode02"}) {
            host(host, "Availability");
        }
        SASGridServerMeasurementPlugin server = server();

        assertEquals(1, value(server, "GridCluster", "Availability", null, null), 0);
        // The total of 5 matches 2 running + 1 pending + 2 suspended, while jobsFinished is a
        // separate count of 3.
        assertEquals(5, value(server, "GridCluster", "numjobs", null, null), 0);
        assertEquals(2, value(server, "GridCluster", "jobsRunning", null, null), 0);
        assertEquals(1, value(server, "GridCluster", "jobsPending", null, null), 0);
        assertEquals(2, value(server, "GridCluster", "jobsSuspended", null, null), 0);
        assertEquals(3, value(server, "GridCluster", "jobsFinished", null, null), 0);
        // gridctl01 and gridnode01; gridnode02 is closed
        assertEquals(4 + 8, value(server, "GridAccumulator", "maxJobsAllowed", null, null), 0);
        // Used memory is summed over the two open hosts: 4284 + 12288 = 16572. cpuUtilization is
        // their mean, (0.12 + 0.55) / 2 = 0.335.
        assertEquals(4284 + 12288, value(server, "GridAccumulator", "usedPhysicalMem", null, null), 0);
        assertEquals((0.12 + 0.55) / 2, value(server, "GridAverage", "cpuUtilization", null, null), 1e-9);
    }

    // an open and a closed host, from the host's own cached metrics
    @Test
    public void collectsHostMetrics() throws Exception {
        assertEquals(1, host("gridnode01", "Availability"), 0);
        assertEquals(0, host("gridnode01", "isMaster"), 0);
        assertEquals(1, host("gridctl01", "isMaster"), 0);
        assertEquals(1, host("gridnode01", "jobsFinished"), 0);
        assertEquals(8, host("gridnode01", "maxJobsAllowed"), 0);
        assertEquals(0.55, host("gridnode01", "cpuUtilization"), 0);

        // The closed host is still available but reports maxJobsAllowed 0, and its used memory
        // comes to 32768 - 28000 = 4720.
        assertEquals(1, host("gridnode02", "Availability"), 0);
        assertEquals(0, host("gridnode02", "maxJobsAllowed"), 0);
        assertEquals(1, host("gridnode02", "jobsSuspended"), 0);
        assertEquals(32768 - 28000, host("gridnode02", "usedPhysicalMem"), 0);
        assertEquals(1, host("gridnode02", "jobsFinished"), 0);
    }

    // a queue's jobs, and the mean pending time of its jobs
    @Test
    public void collectsQueueMetrics() throws Exception {
        assertEquals(1, queue("normal", "Availability"), 0);
        assertEquals(1, queue("normal", "jobsPending"), 0);
        assertEquals(1, queue("normal", "jobsRunning"), 0);
        assertEquals(1, queue("normal", "jobsSuspended"), 0);
        assertEquals(1, queue("normal", "jobsFinished"), 0);
        assertEquals(1, queue("priority", "Availability"), 0);
        // The expected value uses integer arithmetic, (10 + 20) / 2 = 15, which is exact here
        // because the sum is even.
        assertEquals((10 + 20) / 2, queue("priority", "pendTime"), 0);
    }

    @Test
    public void refusesMissingOrWrongCredentials() throws Exception {
        try {
            detector().getServiceResources(new ConfigResponse());
            fail("discovered services without credentials");
        } catch (PluginException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("credentials are required"));
        }
        // The wrong password is sent with a metric request, not discovery, so the failure comes
        // from the SGMG 401 answer and its error message.
        Properties wrong = new Properties();
        wrong.putAll(admin("wrong").toMap());
        try {
            server().getValue(new Metric("sasgridmanagergrid:Type=GridCluster:jobsFinished", wrong));
            fail("collected a metric with a wrong password");
        } catch (PluginException e) {
            // the message of the SGMG error JSON
            assertTrue(e.getMessage(), e.getMessage().endsWith("HTTP Response [401]: Bad user name or password"));
        }
    }

    @Test
    public void unknownHostIsUnavailableWithoutMetrics() throws Exception {
        assertEquals(0, host("nosuchhost", "Availability"), 0);
        // An unknown host gives Availability 0, and NaN rather than an exception for a cached
        // metric such as cpuUtilization.
        assertTrue(Double.isNaN(host("nosuchhost", "cpuUtilization")));
    }

    @Test
    public void failsOverToTheNextMasterHostWhenTheFirstDoesNotAnswer() throws Exception {
        RestParms master = new RestParms();
        master.urlPath = "master";
        // The Accept header asks for the master info media type, version 1. RestParms carries both
        // the path and this header into getHTTPRequest.
        master.acceptHdr = new BasicHeader("Accept", "application/vnd.sas.sasgrid.master.info;version=1;charset=utf-8");
        // nothing listens on 127.0.0.2
        SGMGConnection sgmg = new SGMGConnection(SWO, "id", "http", "127.0.0.2", Integer.toString(port), "127.0.0.2, 127.0.0.1");

        // The first master host does not answer, so the request succeeds on the second. The
        // connection's base URI is then switched to that host, which the next assertion checks.
        assertTrue(SASGridSGMGUtil.getHTTPRequest(master, sgmg, "sgmgadmin", "sgmgpass1", null, null).success);
        assertEquals("http://127.0.0.1:" + port + "/sasgrid/api/", sgmg.getBaseURI());

        // When no listed master host answers, getHTTPRequest throws a PluginException asking to
        // check the configuration URLs.
        sgmg = new SGMGConnection(SWO, "id", "http", "127.0.0.2", Integer.toString(port), "127.0.0.2, 127.0.0.3");
        try {
            SASGridSGMGUtil.getHTTPRequest(master, sgmg, "sgmgadmin", "sgmgpass1", null, null);
            fail("no master host answers");
        } catch (PluginException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Please check configuration URLs"));
        }
    }
}
