/*
 * Checks that SASGridLocalServerDetector, initialised as the grid platform type, creates the PWS
 * tier platform in HQ only when the agent's CAM IP is the loopback address. The platform is looked
 * up through the HQ API by its fqdn.
 */
package com.ralnoro.grid.hyperic.pws;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.hyperic.hq.hqapi1.HQApi;
import org.hyperic.hq.hqapi1.ResourceApi;
import org.hyperic.util.config.ConfigResponse;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.StandIns;

public class SASGridLocalServerDetectorTest {

    @BeforeClass
    public static void startStandIns() throws Exception {
        StandIns.start("old");
    }

    // the PWS tier platform is created in HQ, from the Environment Manager host only
    @Test
    public void createsThePlatformOnTheEnvironmentManagerHostOnly() throws Exception {
        ResourceApi hq = new HQApi("127.0.0.1", 7080, false, "hqadmin", "hqpass1").getResourceApi();
        SASGridLocalServerDetector detector = new SASGridLocalServerDetector();
        detector.init(SASGridConstants.HQ_GRID_PLATFORM, "gridhost");

        StandIns.setAgentProperty("agent.setup.camIP", "192.0.2.10");
        // With another CAM IP, discovery returns null and no platform with that fqdn exists. This
        // check must come before the loopback call, since that call creates the platform.
        assertNull(detector.getServerResources(new ConfigResponse()));
        assertNull(hq.getPlatformResourceByFqdn("A5XXXXXX.AT000001", false, false).getResource());

        StandIns.setAgentProperty("agent.setup.camIP", "127.0.0.1");
        detector.getServerResources(new ConfigResponse());
        assertNotNull(hq.getPlatformResourceByFqdn("A5XXXXXX.AT000001", false, false).getResource());
    }
}
