package com.ralnoro.grid.provider.yarn;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.EnumSet;

import org.apache.hadoop.yarn.api.records.ApplicationId;
import org.apache.hadoop.yarn.api.records.ApplicationReport;
import org.apache.hadoop.yarn.api.records.YarnApplicationState;
import org.apache.hadoop.yarn.client.api.YarnClient;
import org.apache.hadoop.yarn.conf.YarnConfiguration;
import org.apache.hadoop.yarn.server.MiniYARNCluster;
import org.junit.rules.ExternalResource;

/**
 * Hadoop's own MiniYARNCluster on file:///, set up as the README's local YARN: the
 * NodeManager passes JAVA_HOME and JAVA_TOOL_OPTIONS (set by Surefire) on to the
 * containers and gives them the test classpath; the client configuration is written
 * to yarn-site.xml in the test classes, where the launchers and the AppMasters read it.
 * A test class holds one as its @ClassRule.
 */
public class LocalYarn extends ExternalResource {

    private final String name;
    private File site;
    public MiniYARNCluster cluster;
    public final YarnClient client = YarnClient.createYarnClient();

    public LocalYarn(String name) {
        this.name = name;
    }

    @Override
    protected void before() throws Exception {
        // The file goes in the test classes folder, which is on the classpath where
        // YarnConfiguration loads yarn-site.xml. It is deleted first so the configuration below
        // doesn't load a leftover from an earlier run.
        site = new File(new File(LocalYarn.class.getProtectionDomain().getCodeSource().getLocation().toURI()), "yarn-site.xml");
        site.delete();
        YarnConfiguration conf = new YarnConfiguration();
        conf.set(YarnConfiguration.NM_ENV_WHITELIST, YarnConfiguration.DEFAULT_NM_ENV_WHITELIST + ",JAVA_TOOL_OPTIONS");
        String classpath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        // The property is comma-separated, so on Unix "a.jar:classes" becomes "a.jar,classes".
        conf.set(YarnConfiguration.YARN_APPLICATION_CLASSPATH, classpath.replace(File.pathSeparatorChar, ','));
        // container logs go when their application ends, so that the NodeManager stops without waiting
        conf.setLong(YarnConfiguration.NM_LOG_RETAIN_SECONDS, 0);
        // One NodeManager with one local and one log folder. The tests use getNodeManager(0) and
        // its single local folder.
        cluster = new MiniYARNCluster(name, 1, 1, 1);
        cluster.init(conf);
        cluster.start();
        // written whole, then moved in place: the running cluster reads yarn-site.xml too
        File written = new File(site.getPath() + ".new");
        try (OutputStream out = new FileOutputStream(written)) {
            // Written after start, so the file holds the addresses the started cluster uses.
            cluster.getConfig().writeXml(out);
        }
        // The .new file sits in the same folder, so the move stays on one filesystem. ATOMIC_MOVE
        // throws rather than copies when the move can't be atomic.
        Files.move(written.toPath(), site.toPath(), StandardCopyOption.ATOMIC_MOVE);
        client.init(cluster.getConfig());
        client.start();
    }

    /** The application's report once it has ended, or when the time is up. */
    public ApplicationReport waitForEnd(ApplicationId id, long millis) throws Exception {
        long deadline = System.currentTimeMillis() + millis;
        ApplicationReport report = client.getApplicationReport(id);
        // A report that is still running at the deadline is returned as it is; callers check its
        // state.
        while (!EnumSet.of(YarnApplicationState.FINISHED, YarnApplicationState.FAILED, YarnApplicationState.KILLED)
                .contains(report.getYarnApplicationState()) && System.currentTimeMillis() < deadline) {
            Thread.sleep(250);
            report = client.getApplicationReport(id);
        }
        return report;
    }

    @Override
    protected void after() {
        client.stop();
        cluster.stop();
        site.delete();
    }
}
