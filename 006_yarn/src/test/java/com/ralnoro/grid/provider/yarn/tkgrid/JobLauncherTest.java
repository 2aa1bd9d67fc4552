package com.ralnoro.grid.provider.yarn.tkgrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.EnumSet;

import org.apache.hadoop.security.Credentials;
import org.apache.hadoop.yarn.api.records.ApplicationReport;
import org.apache.hadoop.yarn.api.records.ContainerId;
import org.apache.hadoop.yarn.api.records.FinalApplicationStatus;
import org.apache.hadoop.yarn.api.records.YarnApplicationState;
import org.apache.hadoop.yarn.conf.YarnConfiguration;
import org.apache.hadoop.yarn.security.AMRMTokenIdentifier;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ralnoro.grid.provider.yarn.LocalYarn;
import com.ralnoro.grid.provider.yarn.WebAppRunner;

public class JobLauncherTest {

    @ClassRule
    public static LocalYarn yarn = new LocalYarn("tkgrid");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    // a container on the listed host that runs a NodeManager (the unknown one is dropped),
    // READY, the AM's JSON, and the application's end when the launcher ends
    @Test
    public void reservesAContainerPerListedHostUntilTheLauncherEnds() throws Exception {
        String nodeHost = yarn.cluster.getNodeManager(0).getNMContext().getNodeId().getHost();
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        Thread launcher = launch(printed, "1", nodeHost, "nosuchhost");
        assertEquals("READY", printed.toString());

        // get(0) assumes only this test's application is running; the other test's application
        // ends killed.
        ApplicationReport app = yarn.client.getApplications(EnumSet.of(YarnApplicationState.RUNNING)).get(0);
        String json = WebAppRunner.get(app.getOriginalTrackingUrl() + "/json");
        assertTrue(json, json.contains("\"execHosts\":[\"" + nodeHost + "\"]"));
        assertTrue(json, json.contains("\"waitingHosts\":[]"));
        assertTrue(json, json.contains("\"appMemory\":256") && json.contains("\"appVCores\":1"));

        // the slave's container gets the AM's tokens, but not the AM-RM token
        File tokens = Paths.get(yarn.cluster.getNodeManager(0).getConfig().get(YarnConfiguration.NM_LOCAL_DIRS), "usercache", app.getUser(),
                "appcache", app.getApplicationId().toString(), ContainerId.newContainerId(app.getCurrentApplicationAttemptId(), 2).toString(),
                "container_tokens").toFile();
        Credentials credentials = Credentials.readTokenStorageFile(tokens, yarn.cluster.getConfig());
        assertFalse(credentials.getAllTokens().toString(),
                credentials.getAllTokens().stream().anyMatch(token -> token.getKind().equals(AMRMTokenIdentifier.KIND_NAME)));

        // end the launcher: it stops waiting and closes its socket to the AM
        launcher.interrupt();
        launcher.join(30000);
        app = yarn.waitForEnd(app.getApplicationId(), 60000);
        assertEquals(YarnApplicationState.FINISHED, app.getYarnApplicationState());
        assertEquals(FinalApplicationStatus.SUCCEEDED, app.getFinalApplicationStatus());
    }

    // -cores 0 leaves the cores to the AM's default; the launcher ends by itself when the AM's
    // connection ends without TERMINATING, as when the application is killed
    @Test
    public void leavesTheCoresToTheMasterAndEndsWhenTheApplicationIsKilled() throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        Thread launcher = launch(printed, "0", yarn.cluster.getNodeManager(0).getNMContext().getNodeId().getHost());
        assertEquals("READY", printed.toString());

        yarn.client.killApplication(yarn.client.getApplications(EnumSet.of(YarnApplicationState.RUNNING)).get(0).getApplicationId());
        launcher.join(60000);
        assertFalse(launcher.isAlive());
    }

    // JobLauncher.main with -cores, -memory 256 and a host list file, in a thread; returns once it has
    // printed (READY) or ended, or the time is up
    private Thread launch(ByteArrayOutputStream printed, String cores, String... hosts) throws Exception {
        // TemporaryFolder.newFile throws if "hosts" already exists, so launch can run only once
        // per test.
        File hostList = folder.newFile("hosts");
        Files.write(hostList.toPath(), Arrays.asList(hosts));
        String[] args = {"-hostlist", hostList.getPath(), "-cores", cores, "-memory", "256", "-timeout", "120"};
        Thread launcher = new Thread(() -> JobLauncher.main(args));

        // System.out is swapped for every thread while the launcher starts. It is put back in
        // finally even if the wait fails.
        PrintStream out = System.out;
        System.setOut(new PrintStream(printed, true));
        try {
            launcher.start();
            long deadline = System.currentTimeMillis() + 120000;
            // The loop ends on the first output, on the launcher's end, or after 120 s; the
            // caller's assertEquals then tells which.
            while (printed.size() == 0 && launcher.isAlive() && System.currentTimeMillis() < deadline) {
                Thread.sleep(250);
            }
        } finally {
            System.setOut(out);
        }
        return launcher;
    }
}
