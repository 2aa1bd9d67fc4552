/*
 * Checks the tkegrid master's web app without YARN. Values are set on a fresh AppMaster's webInfo,
 * WebAppRunner starts the master's web thread, and the HTML page and its /json view are fetched
 * from the tracking URL. The runner is stopped in finally, so a failed assertion still stops the
 * web thread.
 */
package com.ralnoro.grid.provider.yarn.tkegrid;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ralnoro.grid.provider.yarn.WebAppRunner;

public class SASGridWebAppTest {

    // the tkegrid AM's page and JSON show what the AM set on webInfo
    @Test
    public void pageAndJsonShowTheJob() throws Exception {
        AppMaster master = new AppMaster();
        master.webInfo.setAppMemory(1536);
        master.webInfo.setAppVCores(2);
        master.webInfo.setPossibleHosts(new String[] {"node1", "node2"});
        master.webInfo.setRunlimit(45);
        master.webInfo.setRetries(4);
        master.webInfo.setExecutionHost("node2");
        master.webInfo.setCommandLine("/bin/sas -sysin job.sas");

        WebAppRunner runner = new WebAppRunner(master);
        try {
            // All whitespace is stripped so that the HTML layout does not matter, which is why the
            // expected text is written without spaces, such as /bin/sas-sysinjob.sas.
            String page = WebAppRunner.get(runner.trackingUrl).replaceAll("\\s+", "");
            assertTrue(page, page.contains("SAS&reg;GridManagerApplicationMaster"));
            assertTrue(page, page.contains("node1,node2") && page.contains("1536") && page.contains("/bin/sas-sysinjob.sas"));
            // The angle brackets tie each value to a whole cell, so 4 cannot match inside 45 or
            // 1536.
            assertTrue(page, page.contains(">45<") && page.contains(">4<") && page.contains(">node2<"));

            String json = WebAppRunner.get(runner.trackingUrl + "/json");
            assertTrue(json, json.contains("\"runlimit\":45"));
            assertTrue(json, json.contains("\"retries\":4"));
            assertTrue(json, json.contains("\"executionHost\":\"node2\""));
            assertTrue(json, json.contains("\"commandLine\":\"/bin/sas -sysin job.sas\""));
            assertTrue(json, json.contains("\"possibleHosts\":[\"node1\",\"node2\"]"));
        } finally {
            runner.stop();
        }
    }
}
