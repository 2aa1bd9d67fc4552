/*
 * Checks the tkgrid master's web app without YARN. A fresh AppMaster's webInfo gets two execution
 * hosts, one of them waiting, plus memory, cores and a client host and port. WebAppRunner then
 * starts the master's web thread, and the HTML page and its /json view are read from the tracking
 * URL. The runner is stopped in finally.
 */
package com.ralnoro.grid.provider.yarn.tkgrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

import com.ralnoro.grid.provider.yarn.WebAppRunner;

public class SASGridWebAppTest {

    // the tkgrid AM's page and JSON show what the AM set on webInfo
    @Test
    public void pageAndJsonShowTheReservation() throws Exception {
        AppMaster master = new AppMaster();
        master.webInfo.setAppMemory(2048);
        master.webInfo.setAppVCores(3);
        master.webInfo.setExecHosts(new String[] {"node2", "node1"});
        master.webInfo.setWaitingHosts(Collections.singleton("node2"));
        master.webInfo.setGeneralHost("sasclient");
        master.webInfo.setGeneralPort(17555);

        WebAppRunner runner = new WebAppRunner(master);
        try {
            String page = WebAppRunner.get(runner.trackingUrl);
            assertTrue(page, page.contains("SAS&reg; High Performance Grid Application Master"));
            // Hosts set as node2, node1 must appear sorted on the page, and the executing row must
            // leave out the waiting node2, leaving only node1.
            assertTrue(page, page.replaceAll("\\s+", "").contains("<b>Requiredhosts</b></td><td>node1,node2</td>"));
            assertTrue(page, page.replaceAll("\\s+", "").contains("<b>Executinghosts</b></td><td>node1</td>"));
            assertTrue(page, page.contains("2048") && page.contains("17555") && page.contains("sasclient"));

            String json = WebAppRunner.get(runner.trackingUrl + "/json");
            assertTrue(json, json.contains("\"appMemory\":2048"));
            assertTrue(json, json.contains("\"appVCores\":3"));
            // Unlike the page, the JSON keeps the hosts in the order they were set.
            assertTrue(json, json.contains("\"execHosts\":[\"node2\",\"node1\"]"));
            assertTrue(json, json.contains("\"waitingHosts\":[\"node2\"]"));
            // The test never sets masterHost; the pattern extracts the JSON's value, so
            // {"masterHost":"h1",...} gives h1, which must equal the getter.
            assertEquals(master.webInfo.getMasterHost(), json.replaceAll(".*\"masterHost\":\"([^\"]*)\".*", "$1"));
        } finally {
            runner.stop();
        }
    }
}
