/*
 * Tests SASGridLSFDetector against StandIns started in "old" mode. Server discovery reads the
 * Platform Web Services entry from metadata and builds its service and CAS URLs on the port
 * StandIns returns. Service discovery needs the LSF administrator user and password in the config
 * and yields one host service per grid server host. Each test builds a fresh detector through
 * detector(), so the only shared state is what startStandIns sets up once for the class.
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
        // The returned port is the one the expected service and CAS URLs are built on in
        // discoversTheGridServerFromMetadata.
        port = StandIns.start("old");
        // discoversTheGridServerFromMetadata expects agent.host to equal the CAM IP set here, and
        // the host part of both expected URLs matches it.
        StandIns.setAgentProperty("agent.setup.camIP", "127.0.0.1");
    }

    private static SASGridLSFDetector detector() {
        SASGridLSFDetector detector = new SASGridLSFDetector();
        // Each detector is initialised with the grid cluster server type and a host name before
        // any discovery call is made on it.
        detector.init(SASGridConstants.HQ_SERVER_GRIDCLUSTER, "gridhost");
        return detector;
    }

    /**
     * Builds the product config that service discovery reads the LSF admin user and password from;
     * both keys are set even when the password is meant to be wrong.
     */
    private static ConfigResponse credentials(String user, String password) {
        ConfigResponse config = new ConfigResponse();
        config.setValue(SASGridConstants.HQ_GRID_OPT_LSF_ADMIN_USER, user);
        config.setValue(SASGridConstants.HQ_GRID_OPT_LSF_ADMIN_PWD, password);
        return config;
    }

    // the grid server, with the PWS found in metadata
    @Test
    public void discoversTheGridServerFromMetadata() throws Exception {
        List<ServerResource> servers = detector().getServerResources(new ConfigResponse());

        assertEquals(1, servers.size());
        ConfigResponse props = servers.get(0).getCustomProperties();
        assertEquals("Platform Web Services", props.getValue("pws.details"));
        assertEquals("A5XXXXXX.AT000001", props.getValue("pws.metaId"));
        assertEquals("http://127.0.0.1:" + port + "/platform", props.getValue("service.url"));
        assertEquals("http://127.0.0.1:" + port + "/SASLogon", props.getValue("cas.url"));
        assertEquals("127.0.0.1", props.getValue("agent.host"));
    }

    // one host service per grid server host (serverType 1), client hosts left out
    @Test
    public void discoversAHostServicePerGridServerHost() throws Exception {
        // Collects SASGridLSFDetector's debug log lines, so the checks at the end can see what
        // discovery logged about the config.
        List<String> logged = StandIns.debugLog(SASGridLSFDetector.class);
        List<ServiceResource> services = detector().getServiceResources(credentials("lsfadmin", "lsfpass1"));

        // Both count and order are fixed: index i must be hosts[i], named "<host> Grid Node -
        // sas_cluster", so gridnode01 gives "gridnode01 Grid Node - sas_cluster".
        assertEquals(3, services.size());
        String[] hosts = {"gridctl01", "gridnode01", "gridnode02"};
        for (int i = 0; i < hosts.length; i++) {
            assertEquals(hosts[i] + " Grid Node - sas_cluster", services.get(i).getName());
            assertEquals("SAS Grid Manager Host", services.get(i).getType());
            assertEquals(hosts[i], services.get(i).getProductConfig().getValue(SASGridConstants.HQ_GRID_OPT_HOSTNAME));
        }
        // the debug log names the password's key, not the password
        assertTrue(logged.toString(), logged.toString().contains(SASGridConstants.HQ_GRID_OPT_LSF_ADMIN_PWD));
        assertFalse(logged.toString(), logged.toString().contains("lsfpass1"));
    }

    @Test
    public void refusesServiceDiscoveryWithoutTheRightCredentials() {
        // Two cases run in one loop: an empty config must fail with "credentials are required",
        // and a wrong password must fail with a message mentioning Logon. The expected text is
        // chosen by whether the config has any keys.
        for (ConfigResponse config : new ConfigResponse[] {new ConfigResponse(), credentials("lsfadmin", "wrong")}) {
            try {
                detector().getServiceResources(config);
                fail("discovered services with " + config);
            } catch (PluginException e) {
                assertTrue(e.getMessage(), e.getMessage().contains(config.getKeys().isEmpty() ? "credentials are required" : "Logon"));
            }
        }
    }
}
