/*
 * Drives the host and queue measurement plug-ins against StandIns in "new" mode. value() builds a
 * Metric named sasgrid:Type=<type>:<attribute>, whose properties hold the resource name and the
 * LSF admin user and password, and returns the plug-in's value. Host tests read the same host's
 * attributes one after another once its Availability has been read. The 401 test reaches the
 * static HTTP client of SASGridPwsUtil by reflection to clear its cookies.
 */
package com.ralnoro.grid.hyperic.pws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Field;
import java.util.Properties;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.AbstractHttpClient;
import org.hyperic.hq.product.MeasurementPlugin;
import org.hyperic.hq.product.Metric;
import org.hyperic.hq.product.MetricValue;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.StandIns;

/** The host and queue metrics, as the agent collects them: Availability first, which caches the rest. */
public class SASGridServiceMeasurementPluginsTest {

    @BeforeClass
    public static void startStandIns() throws Exception {
        StandIns.start("new");
    }

    private static MetricValue host(String host, String attribute) throws Exception {
        // Host metrics are keyed by GridHostname. For example, host("gridnode01", "jobSlots") asks
        // for sasgrid:Type=GridHost:jobSlots with GridHostname=gridnode01.
        return value(new SASGridHostsServiceMeasurementPlugin(), "GridHost", attribute, "GridHostname", host);
    }

    private static MetricValue queue(String queue, String attribute) throws Exception {
        // Queue metrics use the GridQueue type and are keyed by GridQueuename instead.
        return value(new SASGridQueuesServiceMeasurementPlugin(), "GridQueue", attribute, "GridQueuename", queue);
    }

    private static MetricValue value(MeasurementPlugin plugin, String type, String attribute, String key, String name)
            throws Exception {
        Properties props = new Properties();
        props.setProperty(key, name);
        props.setProperty("lsf.admin.user", "lsfadmin");
        props.setProperty("lsf.admin.pwd", "lsfpass1");
        return plugin.getValue(new Metric("sasgrid:Type=" + type + ":" + attribute, props));
    }

    @Test
    public void collectsHostMetrics() throws Exception {
        assertEquals(1.0, host("gridnode01", "Availability").getValue(), 0);
        assertEquals(0.0, host("gridnode01", "isMaster").getValue(), 0);
        assertEquals(1.0, host("gridctl01", "isMaster").getValue(), 0);
        assertEquals(1.0, host("gridnode01", "jobsComplete").getValue(), 0);
        assertEquals(8.0, host("gridnode01", "jobSlots").getValue(), 0);
        assertEquals(1.0, host("gridnode01", "jobsRunning").getValue(), 0);
        assertEquals(1.0, host("gridnode01", "jobsUserSuspended").getValue(), 0);
        assertEquals(1.9, host("gridnode01", "loadAvgR1m").getValue(), 0);
        assertEquals(20480.0, host("gridnode01", "physicalMemory").getValue(), 0);
        assertEquals(32768.0, host("gridnode01", "maxPhysicalMemory").getValue(), 0);
        assertEquals(75.0, host("gridnode01", "cpuFactor").getValue(), 0);
        assertEquals(12 * 60.0, host("gridnode01", "interactiveIdleTime").getValue(), 0);
    }

    @Test
    public void collectsQueueMetrics() throws Exception {
        assertEquals(1.0, queue("normal", "Availability").getValue(), 0);
        assertEquals(1.0, queue("normal", "jobsComplete").getValue(), 0);
        assertEquals(1.0, queue("normal", "jobsDone").getValue(), 0);
        assertEquals(0.0, queue("normal", "jobsExited").getValue(), 0); // PWS: 404, no jobs match
        assertEquals(3.0, queue("normal", "jobsNjobs").getValue(), 0);
        assertEquals(1.0, queue("normal", "jobsPending").getValue(), 0);
        assertEquals(1.0, queue("normal", "jobsRunning").getValue(), 0);
        // jobs 101, 105 and 106 waited 30, 60 and 60 seconds; 103 has not started
        assertEquals(50000.0, queue("normal", "pendTime").getValue(), 0);
    }

    @Test
    public void hostUnknownToPWSIsUnavailableWithNoJobs() throws Exception {
        // A host PWS does not know reports Availability 0 and MetricValue.NONE for an attribute
        // such as jobSlots. Its jobsComplete still reads 0, not NONE.
        assertEquals(0.0, host("gridnode99", "Availability").getValue(), 0);
        assertEquals(MetricValue.NONE, host("gridnode99", "jobSlots"));
        assertEquals(0.0, host("gridnode99", "jobsComplete").getValue(), 0); // PWS: 404, no jobs match
    }

    // PWS no longer knows the session (it answers 401): a service ticket is asked for and the request made again
    @Test
    public void asksForATicketWhenPWSAnswers401() throws Exception {
        assertEquals(1.0, host("gridctl01", "Availability").getValue(), 0);
        // The private httpClient field is read by reflection; client.get(null) works because the
        // field is static, so every plug-in instance shares this client and its cookie store.
        Field client = SASGridPwsUtil.class.getDeclaredField("httpClient");
        client.setAccessible(true);
        CookieStore cookies = ((AbstractHttpClient) client.get(null)).getCookieStore();
        // Clearing the cookie store drops the session, so the next request is answered with 401.
        // The store holding cookies again after the second call shows a new session was obtained
        // through a service ticket.
        cookies.clear();

        assertEquals(1.0, host("gridctl01", "Availability").getValue(), 0);
        assertFalse(cookies.getCookies().isEmpty());
    }
}
