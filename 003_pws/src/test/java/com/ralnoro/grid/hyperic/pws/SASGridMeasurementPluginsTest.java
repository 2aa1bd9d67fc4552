/*
 * Tests the cluster plug-in (SASGridServerMeasurementPlugin) and the host plug-in
 * (SASGridServiceMeasurementPlugin) against StandIns in "old" mode. value() builds a
 * sasgrid:Type=<template> metric with an optional host-name property and optional LSF admin
 * credentials, and returns its double value. cluster() and host() fix the plug-in and always pass
 * credentials. The GridAccumulator and GridAverage cluster metrics are taken over hosts the host
 * plug-in cached, so each host's Availability is read before they are checked.
 */
package com.ralnoro.grid.hyperic.pws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Properties;

import org.hyperic.hq.product.MeasurementPlugin;
import org.hyperic.hq.product.Metric;
import org.hyperic.hq.product.PluginException;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.StandIns;

public class SASGridMeasurementPluginsTest {

    @BeforeClass
    public static void startStandIns() throws Exception {
        StandIns.start("old");
    }

    private static double value(MeasurementPlugin plugin, String template, String host, boolean credentials)
            throws PluginException {
        Properties props = new Properties();
        // A null host leaves the host-name property out, which is how the cluster metrics are
        // asked for.
        if (host != null) {
            props.setProperty(SASGridConstants.HQ_GRID_OPT_HOSTNAME, host);
        }
        if (credentials) {
            props.setProperty(SASGridConstants.HQ_GRID_OPT_LSF_ADMIN_USER, "lsfadmin");
            props.setProperty(SASGridConstants.HQ_GRID_OPT_LSF_ADMIN_PWD, "lsfpass1");
        }
        return plugin.getValue(new Metric("sasgrid:Type=" + template, props)).getValue();
    }

    private static double cluster(String template) throws PluginException {
        return value(new SASGridServerMeasurementPlugin(), template, null, true);
    }

    private static double host(String metric, String host) throws PluginException {
        return value(new SASGridServiceMeasurementPlugin(), "GridHost:" + metric, host, true);
    }

    // cluster metrics from PWS, and sums and means over the hosts the host plugin has cached
    @Test
    public void collectsTheClusterMetrics() throws Exception {
        assertEquals(1, cluster("GridCluster:Availability"), 0);
        assertEquals(2, cluster("GridCluster:jobsRunning"), 0);
        assertEquals(1, cluster("GridCluster:jobsPending"), 0);
        assertEquals(2, cluster("GridCluster:jobsSuspended"), 0);
        assertEquals(3, cluster("GridCluster:jobsComplete"), 0);
        assertEquals(20, cluster("GridCluster:jobSlots"), 0);
        assertEquals(1, cluster("GridCluster:health"), 0);

        // Reading Availability for all three hosts fills the host cache that the accumulator and
        // average below are taken over; the host plug-in instances are new each time, so that
        // cache outlives them.
        for (String h : new String[] {"gridctl01", "gridnode01", "gridnode02"}) {
            assertEquals(1, host("Availability", h), 0);
        }
        // The sum of the hosts' one-minute loads is 0.6 + 1.9 + 0.8 = 3.3, and cpuUtilization is
        // their mean, (0.12 + 0.55 + 0.20) / 3 = 0.29.
        assertEquals(0.6 + 1.9 + 0.8, cluster("GridAccumulator:loadAvgR1m"), 1e-9);
        assertEquals((0.12 + 0.55 + 0.20) / 3, cluster("GridAverage:cpuUtilization"), 1e-9);
    }

    // a host's availability, master role and complete jobs from PWS, and its cached metrics
    @Test
    public void collectsTheHostMetrics() throws Exception {
        // A host unknown to PWS yields Availability 0 rather than an exception.
        assertEquals(0, host("Availability", "nosuchhost"), 0);
        assertEquals(1, host("Availability", "gridnode01"), 0);
        assertEquals(1, host("isMaster", "gridctl01"), 0);
        assertEquals(0, host("isMaster", "gridnode01"), 0);
        assertEquals(1, host("jobsComplete", "gridnode01"), 0);
        assertEquals(0.55, host("cpuUtilization", "gridnode01"), 0);
        assertEquals(12 * 60, host("interactiveIdleTime", "gridnode01"), 0);
    }

    @Test
    public void pluginsWithoutCredentials() throws Exception {
        SASGridServerMeasurementPlugin server = new SASGridServerMeasurementPlugin();
        try {
            value(server, "GridCluster:health", null, false);
            fail("cluster metric collected without credentials");
        } catch (PluginException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("credentials are required"));
        }
        // once the plug-in had them, it only logs their absence
        value(server, "GridCluster:health", null, true);
        // The same instance that threw above now returns NaN without credentials, so its outcome
        // depends on its earlier calls; a fresh instance would still throw.
        assertTrue(Double.isNaN(value(server, "GridCluster:health", null, false)));
        // the host plug-in gives no value
        assertTrue(Double.isNaN(value(new SASGridServiceMeasurementPlugin(), "GridHost:Availability", "gridnode01", false)));
    }
}
