/*
 * Tests SASGridLSFDetector against StandIns in "new" mode. The server is named "SAS Grid Manager
 * for Platform" and carries the PWS metadata id and URLs on the returned port. Service discovery
 * with LSF admin credentials returns host services followed by queue services. Without credentials
 * it throws a PluginException with a fixed message.
 */
package com.ralnoro.grid.hyperic.pws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;

import org.hyperic.hq.product.PluginException;
import org.hyperic.hq.product.ServerResource;
import org.hyperic.hq.product.ServiceResource;
import org.hyperic.util.config.ConfigResponse;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.StandIns;

public class SASGridLSFDetectorTest {

    private static int port;

    @BeforeClass
    public static void startStandIns() throws Exception {
        // The port is kept for building the expected service and CAS URLs.
        port = StandIns.start("new");
    }

    private static SASGridLSFDetector detector() {
        SASGridLSFDetector detector = new SASGridLSFDetector();
        detector.init(SASGridConstants.HQ_SERVER_GRIDCLUSTER, "gridhost");
        return detector;
    }

    // the "for Platform" server, with the PWS found in metadata
    @Test
    public void discoversTheServerForPlatform() throws Exception {
        List<ServerResource> servers = detector().getServerResources(new ConfigResponse());

        assertEquals(1, servers.size());
        assertEquals("SAS Grid Manager for Platform", servers.get(0).getName());
        ConfigResponse props = servers.get(0).getCustomProperties();
        assertEquals("A5XXXXXX.AT000001", props.getValue("pws.metaId"));
        assertEquals("http://127.0.0.1:" + port + "/platform", props.getValue("service.url"));
        assertEquals("http://127.0.0.1:" + port + "/SASLogon", props.getValue("cas.url"));
    }

    // a host service per server host (the client host left out), then a queue service per queue
    @Test
    public void discoversHostAndQueueServices() throws Exception {
        List<String> logged = StandIns.debugLog(SASGridLSFDetector.class);
        ConfigResponse config = new ConfigResponse();
        config.setValue(SASGridConstants.HQ_GRID_OPT_LSF_ADMIN_USER, "lsfadmin");
        config.setValue(SASGridConstants.HQ_GRID_OPT_LSF_ADMIN_PWD, "lsfpass1");
        List<ServiceResource> services = detector().getServiceResources(config);

        // The first three names are hosts and the last three are queues, and i < 3 picks the kind.
        // The kind decides the name, the type suffix (Host or Queue) and the product config key
        // (GridHostname or GridQueuename). For i = 4, "priority" must be named "priority Grid
        // Queue - sas_cluster".
        String[] names = {"gridctl01", "gridnode01", "gridnode02", "normal", "priority", "night"};
        assertEquals(names.length, services.size());
        for (int i = 0; i < names.length; i++) {
            ServiceResource service = services.get(i);
            boolean host = i < 3;
            assertEquals(names[i] + (host ? " Grid Node" : " Grid Queue") + " - sas_cluster", service.getName());
            assertEquals("SAS Grid Manager " + (host ? "Host" : "Queue"), service.getType());
            assertEquals(names[i], service.getProductConfig().getValue(host ? "GridHostname" : "GridQueuename"));
        }
        // Index 5 is the night queue; its description is carried as a custom property, not in the
        // product config.
        assertEquals("Long batch jobs, run overnight", services.get(5).getCustomProperties().getValue("queue.description"));
        // the debug log names the password's key, not the password
        assertTrue(logged.toString(), logged.toString().contains("lsf.admin.pwd"));
        assertFalse(logged.toString(), logged.toString().contains("lsfpass1"));
    }

    @Test
    public void refusesServiceDiscoveryWithoutCredentials() {
        try {
            detector().getServiceResources(new ConfigResponse());
            fail("discovered services without credentials");
        } catch (PluginException e) {
            // The whole message is compared, so the detector's class name prefix and the wording
            // must both stay exactly as written.
            assertEquals("SASGridLSFDetector: LSF Administrator credentials are required to enable monitoring of LSF.", e.getMessage());
        }
    }
}
