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

    // job 18: a container on the listed host that runs a NodeManager (the unknown one is dropped),
    // READY, the AM's JSON, and the application's end when the launcher ends
    @Test
    public void reservesAContainerPerListedHostUntilTheLauncherEnds() throws Exception {
        String nodeHost = yarn.cluster.getNodeManager(0).getNMContext().getNodeId().getHost();
        File hosts = folder.newFile("hosts");
        Files.write(hosts.toPath(), Arrays.asList(nodeHost, "nosuchhost"));
        String[] args = {"-hostlist", hosts.getPath(), "-cores", "1", "-memory", "256", "-timeout", "120"};
        Thread launcher = new Thread(() -> JobLauncher.main(args));

        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(printed, true));
        try {
            launcher.start();
            long deadline = System.currentTimeMillis() + 120000;
            while (printed.size() == 0 && launcher.isAlive() && System.currentTimeMillis() < deadline) {
                Thread.sleep(250);
            }
        } finally {
            System.setOut(out);
        }
        assertEquals("READY", printed.toString());

        ApplicationReport app = yarn.client.getApplications().get(0);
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
}
