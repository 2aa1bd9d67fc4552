/*
 * Tests the grid detectors against StandIns in "old" mode. The platform detector builds the grid
 * platform from the platform.* values of the config. SASGridLSFDetector finds the grid server and
 * then its host services. SASGridLSFHostServerDetector returns one server per grid host,
 * identified under the platform fqdn. The last test hides conf/sas.properties and clears the
 * loaded properties to check the fallback to system properties and defaults, then restores both.
 */
package com.ralnoro.grid.hyperic.pws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import org.hyperic.hq.product.PlatformResource;
import org.hyperic.hq.product.PluginException;
import org.hyperic.hq.product.ServerResource;
import org.hyperic.hq.product.ServiceResource;
import org.hyperic.util.config.ConfigResponse;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.StandIns;

public class SASGridDetectorsTest {

    /**
     * The expected grid server hosts in discovery order; both the service list and the server list
     * are checked against it index by index.
     */
    private static final String[] HOSTS = {"gridctl01", "gridnode01", "gridnode02"};

    @BeforeClass
    public static void startStandIns() throws Exception {
        StandIns.start("old");
    }

    static ConfigResponse credentials() {
        ConfigResponse config = new ConfigResponse();
        config.setValue(SASGridConstants.HQ_GRID_OPT_LSF_ADMIN_USER, "lsfadmin");
        config.setValue(SASGridConstants.HQ_GRID_OPT_LSF_ADMIN_PWD, "lsfpass1");
        // The fqdn is what host server identifiers are built under: discoversAServerPerGridHost
        // expects "<fqdn>.H_<host>".
        config.setValue("platform.fqdn", "A5XXXXXX.AT000001");
        return config;
    }

    // the grid platform from the platform config, naming the PWS found in metadata
    @Test
    public void detectsTheGridPlatform() throws Exception {
        ConfigResponse config = credentials();
        config.setValue("platform.name", "SAS Grid Manager");
        config.setValue("platform.ip", "127.0.0.1");
        config.setValue("platform.type", SASGridConstants.HQ_GRID_PLATFORM);
        SASGridPlatformDetector detector = new SASGridPlatformDetector();
        detector.init(SASGridConstants.HQ_GRID_PLATFORM, "gridhost");

        PlatformResource platform = detector.getPlatformResource(config);

        assertEquals("SAS Grid Manager", platform.getName());
        assertEquals(SASGridConstants.HQ_GRID_PLATFORM, platform.getType());
        assertEquals("Platform Web Services", platform.getCustomProperties().getValue("pws.details"));
        // The fqdn is checked only as a substring of toString, since no getter for it is used
        // here.
        assertTrue(platform.toString(), platform.toString().contains("fqdn=A5XXXXXX.AT000001"));
    }

    // the grid server, then one host service per grid server host (lsfAdmin_* credentials)
    @Test
    public void discoversTheGridServerAndItsHostServices() throws Exception {
        SASGridLSFDetector detector = new SASGridLSFDetector();
        detector.init(SASGridConstants.HQ_SERVER_GRIDCLUSTER, "gridhost");

        List<ServerResource> servers = detector.getServerResources(new ConfigResponse());
        assertEquals(1, servers.size());
        assertEquals("A5XXXXXX.AT000001", servers.get(0).getCustomProperties().getValue("pws.metaId"));

        // The same detector instance serves both calls: server discovery gets an empty config,
        // while service discovery needs the credentials.
        List<ServiceResource> services = detector.getServiceResources(credentials());
        assertEquals(HOSTS.length, services.size());
        for (int i = 0; i < HOSTS.length; i++) {
            assertEquals(HOSTS[i] + " Grid Node - sas_cluster", services.get(i).getName());
            assertEquals(HOSTS[i], services.get(i).getProductConfig().getValue(SASGridConstants.HQ_GRID_OPT_HOSTNAME));
        }
    }

    // one server per grid host, identified under the platform's fqdn
    @Test
    public void discoversAServerPerGridHost() throws Exception {
        SASGridLSFHostServerDetector detector = new SASGridLSFHostServerDetector();
        detector.init(SASGridConstants.HQ_SERVICE_HOST_SUFFIX, "gridhost");

        List<ServerResource> servers = detector.getServerResources(credentials());

        assertEquals(HOSTS.length, servers.size());
        for (int i = 0; i < HOSTS.length; i++) {
            ServerResource server = servers.get(i);
            assertEquals(HOSTS[i] + " Grid Node - sas_cluster", server.getName());
            // The identifier is the platform fqdn, ".H_" and the host name, so gridctl01 gives
            // "<fqdn>.H_gridctl01", closed by "]" in toString.
            assertTrue(server.toString(), server.toString().contains("identifier=A5XXXXXX.AT000001.H_" + HOSTS[i] + "]"));
            assertEquals(HOSTS[i], server.getProductConfig().getValue(SASGridConstants.HQ_GRID_OPT_HOSTNAME));
        }
    }

    @Test
    public void detectorsWithoutCredentials() throws Exception {
        // This config holds only the fqdn. With it the cluster detector throws "credentials are
        // required", while the host server detector returns null instead of throwing.
        ConfigResponse none = new ConfigResponse();
        none.setValue("platform.fqdn", "A5XXXXXX.AT000001");
        SASGridLSFDetector detector = new SASGridLSFDetector();
        detector.init(SASGridConstants.HQ_SERVER_GRIDCLUSTER, "gridhost");
        try {
            detector.getServiceResources(none);
            fail("host services discovered without credentials");
        } catch (PluginException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("credentials are required"));
        }
        SASGridLSFHostServerDetector hosts = new SASGridLSFHostServerDetector();
        hosts.init(SASGridConstants.HQ_SERVICE_HOST_SUFFIX, "gridhost");
        assertNull(hosts.getServerResources(none));
    }

    // the agent has not read conf/sas.properties and it is not there: system properties and defaults
    @Test
    public void readsTheMetadataConnectionFromTheSystemWithoutSasProperties() throws Exception {
        // Moves sas.properties aside and sets the static sasProps to null, so
        // getMetadataConnectionInfo can use neither. The loaded value is saved first, so that the
        // finally block can put it and the file back for later tests.
        File file = new File(SASGridPwsUtil.getHQAgentDir(), SASGridPwsUtil.SAS_PROPERTIES);
        File away = new File(file.getPath() + ".away");
        Field sasProps = SASGridPwsUtil.class.getDeclaredField("sasProps");
        sasProps.setAccessible(true);
        Object loaded = sasProps.get(null);
        Files.move(file.toPath(), away.toPath());
        // Only the metadata password is given as a system property; the host and user assertions
        // then show the defaults, and the property is cleared in finally.
        System.setProperty(SASGridPwsUtil.PROP_META_PWD, "fromSystem");
        try {
            sasProps.set(null, null);
            ServerConnectionInfo info = SASGridPwsUtil.getMetadataConnectionInfo();
            assertEquals("localhost", info.getHost());
            assertEquals("sasadm@saspw", info.getUser());
            assertEquals("fromSystem", info.getPassword());
        } finally {
            System.clearProperty(SASGridPwsUtil.PROP_META_PWD);
            sasProps.set(null, loaded);
            Files.move(away.toPath(), file.toPath());
        }
    }
}
