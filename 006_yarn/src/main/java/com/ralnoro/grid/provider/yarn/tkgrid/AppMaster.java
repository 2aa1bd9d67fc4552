/*
 * Runs a YARN application master that asks for one slave container on each host named on the
 * command line, reports to a remote "general" over a socket once all of them have started, and
 * tears everything down when that connection ends or a container finishes. main calls init, which
 * parses options, connects to the general, opens a listen socket for slaves and fills the web
 * info; run then starts the ResourceManager and NodeManager async clients and the web app,
 * registers, and requests the containers. RMCallbackHandler keeps only allocations on a
 * still-wanted host and hands each one to a LaunchContainerRunnable thread, and NMCallbackHandler
 * counts the starts. The callbacks and the main thread share state only through atomic counters
 * and volatile flags, which run polls once a second. After READY is sent, run waits for the
 * general's connection to end or for any container to complete, closes both sockets, waits
 * briefly, and unregisters with a status worked out from the counters.
 */
package com.ralnoro.grid.provider.yarn.tkgrid;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.web.WebHdfsFileSystem;
import org.apache.hadoop.io.DataOutputBuffer;
import org.apache.hadoop.security.Credentials;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.security.token.Token;
import org.apache.hadoop.util.VersionInfo;
import org.apache.hadoop.yarn.api.ApplicationConstants;
import org.apache.hadoop.yarn.api.protocolrecords.RegisterApplicationMasterResponse;
import org.apache.hadoop.yarn.api.records.ApplicationAttemptId;
import org.apache.hadoop.yarn.api.records.Container;
import org.apache.hadoop.yarn.api.records.ContainerExitStatus;
import org.apache.hadoop.yarn.api.records.ContainerId;
import org.apache.hadoop.yarn.api.records.ContainerLaunchContext;
import org.apache.hadoop.yarn.api.records.ContainerState;
import org.apache.hadoop.yarn.api.records.ContainerStatus;
import org.apache.hadoop.yarn.api.records.FinalApplicationStatus;
import org.apache.hadoop.yarn.api.records.LocalResource;
import org.apache.hadoop.yarn.api.records.LocalResourceType;
import org.apache.hadoop.yarn.api.records.LocalResourceVisibility;
import org.apache.hadoop.yarn.api.records.NodeReport;
import org.apache.hadoop.yarn.api.records.Priority;
import org.apache.hadoop.yarn.api.records.Resource;
import org.apache.hadoop.yarn.client.api.AMRMClient;
import org.apache.hadoop.yarn.client.api.async.AMRMClientAsync;
import org.apache.hadoop.yarn.client.api.async.NMClientAsync;
import org.apache.hadoop.yarn.client.api.async.impl.NMClientAsyncImpl;
import org.apache.hadoop.yarn.conf.YarnConfiguration;
import org.apache.hadoop.yarn.exceptions.YarnException;
import org.apache.hadoop.yarn.security.AMRMTokenIdentifier;
import org.apache.hadoop.yarn.util.ConverterUtils;
import org.apache.hadoop.yarn.util.Records;
import org.apache.hadoop.yarn.webapp.WebApp;
import org.apache.hadoop.yarn.webapp.WebApps;


  /**
   * Holds all state for one application attempt; fields are written by the main thread, the RM and
   * NM callback threads, the per-container launch threads, the socket threads and the web app
   * thread.
   */
  public class AppMaster {

    private static final Log LOG = LogFactory.getLog(AppMaster.class);
    PrintStream dbgOut = null;

    private Configuration conf;
    /**
     * Created in run; its heartbeat thread calls RMCallbackHandler, including getProgress, once
     * per heartbeat interval. finish stops it, as does RMCallbackHandler.onError.
     */
    private AMRMClientAsync<AMRMClient.ContainerRequest> amRMClient;
    /**
     * Used by launch threads to start containers and by NMCallbackHandler to query status; finish
     * stops it after the launch threads have been joined.
     */
    private NMClientAsync  nmClientAsync;
    /**
     * One handler shared by every launch thread, so its container map covers all containers being
     * started.
     */
    private NMCallbackHandler containerListener;
    /**
     * Replaced in init by the attempt ID taken from the CONTAINER_ID environment variable.
     */
    private ApplicationAttemptId appAttemptID;
    // Hostname of the container
    private String appMasterHostname = "";
    // Port on which the app master listens for status updates from clients
    private int appMasterRpcPort = 0;
    // Tracking url to which app master publishes info for clients to monitor
    private String appMasterTrackingUrl = "";
    // Connection to the general
    private String generalHost;
    /**
     * Parsed from --port with a default of 0; a non-numeric value makes Integer.parseInt throw in
     * init.
     */
    private int    generalPort;
    /**
     * Opened once in init; run writes READY on it, stopGeneralThread writes TERMINATING and closes
     * it, and GeneralThread reads it until it ends, so the end of that thread stands for a lost
     * general.
     */
    private Socket generalSocket;
    /**
     * run's wait loops poll isAlive on this thread to detect that the general connection has
     * ended.
     */
    private GeneralThread generalThread;
    // Listen socket for the slaves
    private int masterPort;
    private ServerSocket masterSocket;
    /**
     * Accepts slave connections until masterSocket is closed, then tells each slave to exit.
     */
    private ServerThread serverThread;
    // Application Jar file - contains both master and slave code
    // If HDFS, set to HDFS location else local file.
    private String appJarFile;
    // HDFS Path
    private  Path appJarPath;
    //Timestamp needed for creating a local resource
    private  FileStatus appJarStatus;
    // Set to true if files are stored in hdfs
    private boolean useHDFS;
    // Hosts to assign for container ask, one container on each.
    private String[]      containerHosts;
    /**
     * One entry per outstanding container ask, added in setupContainerAskForRM and removed one
     * occurrence at a time when an allocation on that host is accepted. A host named twice on the
     * command line has two entries, so two containers can be accepted there. Copy-on-write because
     * the main thread adds while the RM callback thread removes.
     */
    private List<String> containerHostList = new CopyOnWriteArrayList<>();
    // Cores and memory to request per container
    private int containerCores;
    /**
     * May be lowered to the cluster maximum by setupContainerAskForRM, and that lowered value then
     * holds for every later ask.
     */
    private int containerMemory;


    // Total number of containers
    private int numTotalContainers;

    /**
     * Filled from the register response in run; setupContainerAskForRM compares against these, so
     * asks made before registration would see 0.
     */
    private int maxMemory;
    private int maxCores;


    // Count of containers requested from the RM
    private AtomicInteger numRequestedContainers = new AtomicInteger();
    // Allocated container count so that we know how many containers has the RM
    // allocated to us
    private AtomicInteger numAllocatedContainers = new AtomicInteger();
    // Count of containers that have been started
    private AtomicInteger numStartedContainers = new AtomicInteger();
    // Count of containers that are reported as failed
    private AtomicInteger numFailedContainers = new AtomicInteger();
    // Count of completed containers ( either success or failed )
    private AtomicInteger numCompletedContainers = new AtomicInteger();

    // Buffer to store all tokens to be passed to the containers
    private ByteBuffer allTokens;

    /**
     * Every launch thread started in onContainersAllocated; finish joins each for up to 10 seconds
     * before stopping the NM client.
     */
    private List<Thread> launchThreads   = new CopyOnWriteArrayList<>();

    /**
     * Set when all containers completed, on an RM shutdown request, or on an RM client error; once
     * set, onContainersAllocated releases every further allocation.
     */
    private volatile boolean done = false;
    /**
     * Written only by finish and returned by run, which main turns into exit code 0 or 2.
     */
    private volatile boolean success;
    /**
     * Set by an RM shutdown request or by an ABORTED container that cannot be explained as a
     * released surplus allocation; finish then reports KILLED unless every container succeeded.
     */
    private volatile boolean killed;
    /**
     * Overwritten by each failed container, so only the latest failure's state, exit status and
     * diagnostics reach the unregister message.
     */
    private String failedDiagnostics;

    // web app stuff
    private WebApp     webApp;
    /**
     * Started in run before registration and stopped after finish.
     */
    private WebAppThread webAppThread;
    /**
     * Bound on port 0, so the real port is only known once WebAppThread has read it back from the
     * listener.
     */
    private int        webAppPort;

    /**
     * Filled by init, run and the callbacks; the web app reads it through the master handed to it
     * in WebAppThread.run.
     */
    protected WebInfo webInfo = new WebInfo();



    // Options for the command line  (normal startup and running and arg parser)
    private static final String CMD_OPTS_JARFILE    = "jarFile";
    /**
     * CMD_OPTS_HOST may appear several times; each occurrence becomes one container request.
     */
    private static final String CMD_OPTS_GENERAL    = "general";
    private static final String CMD_OPTS_PORT       = "port";
    private static final String CMD_OPTS_HOST       = "host";
    private static final String CMD_OPTS_CORES      = "cores";
    private static final String CMD_OPTS_MEMORY     = "memory";
    private static final String CMD_OPTS_USEHDFS    = "usehdfs";
    private static final String CMD_OPTS_HELP       = "help";

    /**
     * @param args Command line args
     */
    public static void main(String[] args) {
        // Exit codes: 0 for success or a help request, 1 for anything thrown by construction, init
        // or run, and 2 when run reports failure.
        boolean result = false;
        System.out.println("(OUT) main: Initializing SAS TKGrid ApplicationMaster"); 
        System.out.println("(OUT) main: log.dir="   + System.getProperty("yarn.app.container.log.dir"));
        System.out.println("(OUT) main: log.level=" + System.getProperty("hadoop.root.logger"));
        LOG.info("(LOG) main: Initializing SAS TKGrid ApplicationMaster");
        try {
            AppMaster appMaster = new AppMaster();


            LOG.info("main: Initializing TkgridAppMaster");
            // init returns false only when help was requested, which exits with code 0 rather than
            // as an error.
            boolean doRun = appMaster.init(args);
            if (!doRun) {
                LOG.info("main: Error initializing TkgridAppMaster");
                System.exit(0);
            }
            result = appMaster.run();
        }
        catch( Throwable t ) {
            // Catches Throwable, so a missing argument, a failed connection to the general or an
            // unreadable jar all end with exit code 1.
            LOG.error("main: Error running TkgridAppMaster" + t.getMessage());
            System.exit(1);
        }
        if (result) {
            LOG.info("main: Application Master completed successfully. exiting");
            System.exit(0);
        }
        else {
            LOG.error("main: Application Master failed. exiting");
            System.exit(2);
        }
    }

    /**
     * Dump out the environment and contents of $CWD
     */
    private void dumpOutDebugInfo() {

        Map<String, String> envs = System.getenv();
        // Copying into a TreeMap sorts the variables by name, so the debug listing comes out in
        // alphabetical order.
        Map<String, String> sortedEnvVars = new TreeMap<> (envs);
        for (Map.Entry<String, String> env : sortedEnvVars.entrySet() ) {
            LOG.debug("dumpOutDebugInfo: System env: key=" + env.getKey() + ", val=" + env.getValue());
        }

        String cmd;
        // The directory listing command depends on the OS; the output is only written to the debug
        // log.
        if (System.getProperty("os.name").startsWith("Windows")) {
            cmd = "dir /On";
        }
        else {
            cmd = "ls -al";
        }
        Runtime run = Runtime.getRuntime();
        Process pr = null;

        try {
            pr = run.exec(cmd);
            // The listing is read only after the process has exited, then copied line by line into
            // the log.
            pr.waitFor();
            BufferedReader buf = new BufferedReader( new InputStreamReader( pr.getInputStream() ) );
            String line = "";
            while ((line=buf.readLine())!=null) {
                LOG.debug("dumpOutDebugInfo: System CWD content: " + line);
            }
            buf.close();
        }
        catch( IOException e) {
            e.printStackTrace();
        }
        catch( InterruptedException e) {
            e.printStackTrace();
        }
    }

    public AppMaster() 
    throws Exception {
        // Set up the configuration
        LOG.info("Appmaster.Appmaster: Creating YARN config object");
        conf = new YarnConfiguration();
        // Layers the two site files on top of the YARN defaults so that RM, NM and HDFS addresses
        // come from the cluster's configuration.
        conf.addResource("yarn-site.xml");
        conf.addResource("hdfs-site.xml");
        LOG.info("Appmaster.Appmaster: Back from creating YARN config object");
    }

    /**
     * Parse command line options
     *
     * @param args Command line args
     * @return Whether init successful and run should be invoked
     * @throws ParseException
     * @throws IOException
     */
    public boolean init(String[] args) throws ParseException, IOException {

        for (String arg : args) {
            LOG.info("Appmaster.init: arg=" + arg);
        }

        Options opts = new Options();
        opts.addOption(CMD_OPTS_JARFILE,           true, "Path to AppMaster & AppSlave jar file.");
        opts.addOption(CMD_OPTS_GENERAL,           true, "Host that is waiting for the response when all containers are allocated.");
        opts.addOption(CMD_OPTS_PORT,              true, "Port on general to connect to.");
        opts.addOption(CMD_OPTS_HOST,              true, "Host that should have a container running on it");
        opts.addOption(CMD_OPTS_CORES,             true, "Number of cores to allocate per container");
        opts.addOption(CMD_OPTS_MEMORY,            true, "Amount of physical memory to allocate per container");
        opts.addOption(CMD_OPTS_USEHDFS,           false,"Files are stored in HDFS");
        opts.addOption(CMD_OPTS_HELP,              false,"Print usage");

        // Parsing happens before the empty-args check, so an unknown option fails here with
        // ParseException even when help was asked for.
        CommandLine cliParser   = new GnuParser().parse(opts, args);
        if (args.length == 0) {
            LOG.info("Appmaster.init: no args");
            new HelpFormatter().printHelp("TkgridAppMaster", opts);
            throw new IllegalArgumentException("No args specified for application master to initialize");
        }

        if (cliParser.hasOption(CMD_OPTS_HELP)) {
            LOG.info("Appmaster.init: help requested");
            new HelpFormatter().printHelp("TkgridAppMaster", opts);
            return false;
        }

        // enable debugging out info
        dumpOutDebugInfo();


        // Both default to empty/0; the connection below is made with whatever values result.
        generalHost = cliParser.getOptionValue(CMD_OPTS_GENERAL,"");
        generalPort = Integer.parseInt(cliParser.getOptionValue(CMD_OPTS_PORT,"0"));

        // Connects to the general before anything else, so an unreachable general makes init throw
        // and the master exits without registering.
        startGeneralThread(generalHost, generalPort);


        //
        // Create an app ID for the app master. This isn't the real app ID, its just a placeholder until
        // we get the real one later.
        //
        appAttemptID = Records.newRecord(ApplicationAttemptId.class);
        Map<String, String> envs = System.getenv();
        // The NodeManager sets CONTAINER_ID for the master's own container; the attempt ID is
        // derived from it, and without it init fails.
        if (envs.containsKey(ApplicationConstants.Environment.CONTAINER_ID.name())) {
            ContainerId containerId = ConverterUtils.toContainerId(envs.get(ApplicationConstants.Environment.CONTAINER_ID.name()));
            appAttemptID = containerId.getApplicationAttemptId();
            LOG.info("init: Application master for app, appId=" + appAttemptID.getApplicationId().getId() + ", clustertimestamp=" + appAttemptID.getApplicationId().getClusterTimestamp() +
                    ", attemptId=" + appAttemptID.getAttemptId());
        } else {
            throw new IllegalArgumentException("Application Attempt Id not set in the environment");
        }

        appJarFile = cliParser.getOptionValue(CMD_OPTS_JARFILE);
        useHDFS = cliParser.hasOption(CMD_OPTS_USEHDFS);
        // Defaults are 1 core and 1024 MB per container when the options are absent.
        containerCores = Integer.parseInt(cliParser.getOptionValue(CMD_OPTS_CORES, "1"));
        containerMemory = Integer.parseInt(cliParser.getOptionValue(CMD_OPTS_MEMORY, "1024"));
        // Returns every --host value in order, one container per entry, or null when none was
        // given.
        containerHosts = cliParser.getOptionValues(CMD_OPTS_HOST);
        if( containerHosts == null ) {
            throw new IllegalArgumentException("No host specified to have a container running on it");
        }
        if( useHDFS ) {
            // The status is needed because a YARN local resource must carry the jar's exact
            // modification time and length.
            FileSystem fs = WebHdfsFileSystem.get(conf);            // supports both hdfs & webhdfs
            appJarPath     = fs.resolvePath(new Path(appJarFile));
            appJarStatus   = fs.getFileStatus(appJarPath);
            LOG.info("init: jar timestamp is  " + appJarStatus.getModificationTime());
            LOG.info("init: jar len is        " + appJarStatus.getLen());
        }
        else if( !appJarFile.isEmpty() ) {
            appJarPath     = new Path(appJarFile);
        }
        else if( !appJarFile.isEmpty() ) {
            appJarPath     = new Path(appJarFile);
        }

        LOG.info("init: jar URL is        " + ConverterUtils.getYarnUrlFromPath(appJarPath));
        // The server socket is opened in init so that masterPort is fixed before any container
        // launch command is built in run.
        startServerThread();

        // setup data for the web app
        webInfo.setAppMemory(containerMemory);
        webInfo.setAppVCores(containerCores);
        webInfo.setExecHosts(containerHosts);
        webInfo.setGeneralHost(generalHost);
        webInfo.setGeneralPort(generalPort);


        return true;
    }

    /**
     * Main run function for the application master
     *
     * @throws YarnException
     * @throws IOException
     */
    public boolean run() throws YarnException, IOException {
        int             i;

        LOG.info("run: Starting TkgridAppMaster");

        // Need the user's credentials so that we can start the containers.  In both
        // secure and non-secure mode, this is the user who submitted the job.
        Credentials credentials =
                UserGroupInformation.getCurrentUser().getCredentials();
        DataOutputBuffer dob    = new DataOutputBuffer();
        // Walks every token in the current user's credentials, keeping all but the AM-RM token.
        Iterator<Token<?>> iter = credentials.getAllTokens().iterator();

        // the AM-RM token is the master's own: removed before the tokens are written for the containers
        while (iter.hasNext()) {
            Token<?> token  = iter.next();
            if (token.getKind().equals(AMRMTokenIdentifier.KIND_NAME)) {
                iter.remove();
            }
        }
        credentials.writeTokenStorageToStream(dob);
        // Wraps only the first getLength bytes, because the DataOutputBuffer's backing array can
        // be larger than the data written.
        allTokens = ByteBuffer.wrap(dob.getData(), 0, dob.getLength());


        AMRMClientAsync.CallbackHandler allocListener   = new RMCallbackHandler();
        // Heartbeats every 1000 ms; allocations, completions and progress all flow through
        // allocListener on the client's callback thread.
        amRMClient  = AMRMClientAsync.createAMRMClientAsync(1000, allocListener);
        amRMClient.init(conf);
        amRMClient.start();

        // The handler keeps a reference to this master so it can reach nmClientAsync and the
        // counters from NM callback threads.
        containerListener   = new NMCallbackHandler(this);
        nmClientAsync       = new NMClientAsyncImpl(containerListener);
        nmClientAsync.init(conf);
        nmClientAsync.start();

        // create and start the web app together, so the tracking url is known before registering
        webAppThread = new WebAppThread(this);
        // Blocks until the web app's port is known, so appMasterTrackingUrl is filled in before it
        // is sent with the registration below.
        webAppThread.startWebAppThread();


        // set before registering: the heartbeat asks getProgress, which divides by it, at once
        numTotalContainers = containerHosts.length;

        // Register self with ResourceManager. This will start heartbeating to the RM.
        appMasterHostname       = InetAddress.getLocalHost().getCanonicalHostName();

        LOG.info("run: appMasterTrackingUrl = " + appMasterTrackingUrl);
        LOG.info("run: AppMasterHostname    = " + appMasterHostname);

        // Registration starts heartbeating; the response carries the cluster's maximum container
        // capability used to clamp every ask.
        RegisterApplicationMasterResponse response  = amRMClient.registerApplicationMaster(appMasterHostname, appMasterRpcPort, appMasterTrackingUrl);

        // Dump out information about cluster capability as seen by the resource manager
        maxMemory   = response.getMaximumResourceCapability().getMemory();
        maxCores    = response.getMaximumResourceCapability().getVirtualCores();
        LOG.info("run: Max mem  capabililty of resources in this cluster " + maxMemory);
        LOG.info("run: Max core capabililty of resources in this cluster " + maxCores);

        // Allocate the container hosts
        LOG.info("run: Asking for " + numTotalContainers + " containers");

        // Make container requests to ResourceManager
        numRequestedContainers.set(numTotalContainers);
        // Set up resource type requirements
        for (i = 0; i < numTotalContainers; ++i) {
            AMRMClient.ContainerRequest containerAsk = setupContainerAskForRM(containerHosts[i]);
            amRMClient.addContainerRequest(containerAsk);
        }
        // Snapshot of the hosts still waiting for a container, shown by the web app; refreshed
        // after each accepted allocation.
        webInfo.setWaitingHosts(new HashSet<String>(containerHostList));

        
        // Now, wait until all slaves are started (or all hope is lost and we quit)
        LOG.info("run: generalThread=" + generalThread.isAlive() +
                 " serverThread=" + serverThread.isAlive() +
                 " numStarted=" + numStartedContainers.get());
        // wait loop ends when the general or server thread dies, or all containers have reported back with onContainerStarted
        while( generalThread.isAlive() && serverThread.isAlive() &&
                    numStartedContainers.get() != numTotalContainers ) {
            try {
                Thread.sleep(1000);
            }
            catch (InterruptedException e) {}
        }
        LOG.info("run: generalThread=" + generalThread.isAlive() +
                 " serverThread=" + serverThread.isAlive() +
                 " numStarted=" + numStartedContainers.get());
        // READY is sent only if both socket threads are still alive and every container has
        // reported a start; otherwise run goes straight to waiting and shutdown.
        if( generalThread.isAlive() && serverThread.isAlive() &&
                numStartedContainers.get() == numTotalContainers ) {
            try {
                signalGeneralReady();
            }
            catch (IOException e) {
                LOG.info("run: Lost connection to general. Shutting down");
            }
        }

        
        // Now, wait for general to ask us to shut down
        LOG.info("run: generalThread=" + generalThread.isAlive() + 
                 " serverThread=" + serverThread.isAlive() + 
                 " numStarted=" + numStartedContainers.get());
        // wait loop ends when general thread dies or a container completes
        while( generalThread.isAlive() && numCompletedContainers.get() == 0 ) {
            try {
                Thread.sleep(1000);
            }
            catch (InterruptedException e) {}
        }

        LOG.info("run: generalThread=" + generalThread.isAlive() + 
                " serverThread=" + serverThread.isAlive() + 
                " numCompleted=" + numCompletedContainers.get());

        // shut down listeners
        stopGeneralThread();
        stopServerThread();

        // wait for containers to shutdown, but ONLY for 30 secs
        int retries = 60;
        while( numCompletedContainers.get() != numTotalContainers && (--retries) != 0 ) {
            try {
                Thread.sleep(500);
            }
            catch( InterruptedException e ) {}
        }

        // finish decides success and unregisters, so it must run before run returns success.
        finish();

        webAppThread.stopWebAppThread();


        return success;
    }

    /**
     * Joins launch threads, stops the NM client, picks the final status from the counters and
     * unregisters from the RM, then stops the RM client.
     */
    private void finish() {
        // Join all launched threads
        for (Thread launchThread : launchThreads) {
            try {
                // Waits up to 10 seconds per thread; a thread still running after that is left
                // behind.
                launchThread.join(10000);
            }
            catch (InterruptedException e) {
                LOG.error("finish: InterruptedException thrown in thread join: " + e.getMessage());
            }
        }

        // When the application completes, it should stop all running containers
        LOG.info("finish: Application completed. Stopping running containers");
        nmClientAsync.stop();

        // When the application completes, it should send a finish application signal to the RM
        LOG.info("finish: Application completed. Signalling finish to RM");

        FinalApplicationStatus appStatus;
        String appMessage = null;

        // Success needs no failures and every container completed: with 3 containers, 3 completed
        // and 0 failed gives SUCCEEDED, while 3 completed with 1 failed gives KILLED if killed is
        // set, else FAILED.
        if (numFailedContainers.get() == 0 &&
                numCompletedContainers.get() == numTotalContainers) {
            success = true;
            appStatus = FinalApplicationStatus.SUCCEEDED;
        }
        else if( killed ) {
            success = false;
            appStatus = FinalApplicationStatus.KILLED;
            appMessage = "Diagnostics: Application killed, total=" + numTotalContainers + ", allocated=" + numAllocatedContainers.get() + ", started=" + numStartedContainers.get() + ", completed=" + numCompletedContainers.get() + ", failed=" + numFailedContainers.get();
        }
        else {
            success = false;
            appStatus = FinalApplicationStatus.FAILED;
            // failedDiagnostics holds the latest failure only and appears as the text null when no
            // container exit recorded one.
            appMessage = "Diagnostics: Application failed, " + failedDiagnostics + "\n\n" + "total=" + numTotalContainers + ", allocated=" + numAllocatedContainers.get() + ", started=" + numStartedContainers.get() + ", completed=" + numCompletedContainers.get() + ", failed=" + numFailedContainers.get();
        }

        try {
            // The tracking URL argument is null at unregistration; YARN failures here are logged
            // and the RM client is still stopped.
            amRMClient.unregisterApplicationMaster(appStatus, appMessage, null);
        }
        catch (YarnException ex) {
            LOG.error("finish: Failed to unregister application due to YarnException" + ex.getMessage());
        }
        catch (IOException e) {
            LOG.error("finish: Failed to unregister application due to IOException" + e.getMessage());
        }

        amRMClient.stop();
    }

    /**
     * Listen for and process allocation requests for the ApplicationMaster
     */
    private class RMCallbackHandler implements AMRMClientAsync.CallbackHandler {

        /**
         * Used only to log progress when it rises, so the log shows each increase once.
         */
        private float lastProgress  = 0.0f;

        public void onContainersAllocated(List<Container> allocatedContainers) {
            boolean hostFound;

            LOG.info("onContainersAllocated: Got response from RM for container ask, allocatedCnt=" + allocatedContainers.size());

            for (Container allocatedContainer : allocatedContainers) {
                // we want to ensure that we are using the specified host
                // if we find it, LAUNCH, otherwise reject (don't include in allocation count)
                hostFound = containerHostList.remove(allocatedContainer.getNodeId().getHost());

                LOG.info("onContainersAllocated: containerNode=" + allocatedContainer.getNodeId().getHost() + ", found=" + hostFound);
                // Short-circuit evaluation means the allocated counter rises only for a wanted
                // host while not done; a container beyond the requested count still raises it, and
                // onContainersCompleted lowers it again when that released container comes back
                // ABORTED.
                if( hostFound &&
                        !done &&
                        numAllocatedContainers.addAndGet(1) <= numRequestedContainers.get() ) {
                    LOG.info("onContainersAllocated: Launching new container, containerId=" + allocatedContainer.getId() +
                            ", containerNode="     + allocatedContainer.getNodeId().getHost() + ":" + allocatedContainer.getNodeId().getPort() +
                            ", containerNodeURI="  + allocatedContainer.getNodeHttpAddress() +
                            ", containerMemory="   + allocatedContainer.getResource().getMemory() +
                            ", containerCores="    + allocatedContainer.getResource().getVirtualCores());

                    // Launching runs on its own thread so the RM callback thread is not held up
                    // while the launch context is built.
                    LaunchContainerRunnable runnableLaunchContainer = new LaunchContainerRunnable(allocatedContainer, containerListener);

                    Thread launchThread = new Thread(runnableLaunchContainer);
                    launchThread.start();
                    // Recorded so finish can join it before stopping the NM client.
                    launchThreads.add(launchThread);

                    // A new copy is set rather than the list itself, so the web app sees a set
                    // that does not change under it.
                    webInfo.setWaitingHosts(new HashSet<String>(containerHostList));
                }
                else {
                    LOG.info("onContainersAllocated: Returning new container, containerId=" + allocatedContainer.getId() +
                            ", containerNode="     + allocatedContainer.getNodeId().getHost() + ":" + allocatedContainer.getNodeId().getPort() +
                            ", containerNodeURI="  + allocatedContainer.getNodeHttpAddress() +
                            ", containerMemory="   + allocatedContainer.getResource().getMemory() +
                            ", containerCores="    + allocatedContainer.getResource().getVirtualCores());
                                // Hands the container back to the RM; YARN later reports it
                                // completed with exit status ABORTED.
                                amRMClient.releaseAssignedContainer(allocatedContainer.getId());
                }
            }
        }

        /**
         * Called on the RM callback thread for containers that ended, whether they succeeded,
         * failed, were released or were killed.
         */
        public void onContainersCompleted(List<ContainerStatus> completedContainers) {
            LOG.info("onContainersCompleted: Got response from RM for container ask, completedCnt=" + completedContainers.size());
            for (ContainerStatus containerStatus : completedContainers) {
                LOG.info("onContainersCompleted: Got container status for containerID="   + containerStatus.getContainerId() +
                        ", state=" + containerStatus.getState() +
                        ", exitStatus=" + containerStatus.getExitStatus() +
                        ", diagnostics=" + containerStatus.getDiagnostics());

                // non complete containers should not be here
                assert (containerStatus.getState() == ContainerState.COMPLETE);

                int exitStatus  = containerStatus.getExitStatus();
                // Exit status 0 counts as completed and not failed.
                if (0 == exitStatus) {
                    numCompletedContainers.incrementAndGet();
                    LOG.info("onContainersCompleted: Container completed successfully., containerId=" + containerStatus.getContainerId());
                }
                else if (ContainerExitStatus.ABORTED != exitStatus) {
                    // container failed
                    LOG.info("onContainersCompleted: Container failed., containerId=" + containerStatus.getContainerId());
                    numCompletedContainers.incrementAndGet();
                    numFailedContainers.incrementAndGet();


                    failedDiagnostics = "state=" + containerStatus.getState() + ", exitStatus=" +
                            containerStatus.getExitStatus() +
                            ", diagnostics=" + containerStatus.getDiagnostics();
                }
                else {
                    // container aborted
                    LOG.info("onContainersCompleted: Container aborted., containerId=" + containerStatus.getContainerId());
                    // An abort while allocated exceeds requested is taken as a surplus container
                    // being returned: with 2 requested and 3 allocated, it drops the count to 2. A
                    // later abort at 2 of 2 is treated as a kill.
                    if( numAllocatedContainers.get() > numRequestedContainers.get() ) {
                        numAllocatedContainers.decrementAndGet();
                    }
                    else {
                        killed = true;
                    }
                }
            }

            // Are we done yet?
            if (numCompletedContainers.get() == numTotalContainers ) {
                LOG.info("onContainersCompleted: number completed containers equals the number containers - we are done.");
                done = true;
            }
            else {
                // With numRequestedContainers set to the total in run, this is 0 (for example 4
                // total, 4 requested), and no new asks are made.
                int askCount  = numTotalContainers - numRequestedContainers.get();
                LOG.info("onContainersCompleted: new askCount is " + askCount);
                if (askCount > 0)
                {
                    numRequestedContainers.addAndGet(askCount);
                    for (int i = 0; i < askCount; ++i)
                    {
                        AMRMClient.ContainerRequest containerAsk = setupContainerAskForRM(containerHosts[i]);
                        amRMClient.addContainerRequest(containerAsk);
                    }
                }
            }
        }

        /**
         * The RM asked this master to stop; done stops further launches and killed makes finish
         * report KILLED unless every container already succeeded.
         */
        public void onShutdownRequest() {
            LOG.info("onShutdownRequest: Shutdown received");
            done = true;
            killed = true;
        }

        public void onNodesUpdated(List<NodeReport> updatedNodes) {
        }

        /**
         * Allocation and completion each make up half the progress: with 4 containers, 4 allocated
         * and 2 completed give 6/8 = 0.75.
         */
        public float getProgress() {
            // set progress to deliver to RM on next heartbeat
            float progress = (float) (numAllocatedContainers.get() + numCompletedContainers.get()) / (2*numTotalContainers);
            if( progress > lastProgress ) {
                lastProgress = progress;
                LOG.info("getProgress: getProgress returned " + lastProgress);
            }

            return progress;
        }

        /**
         * After an RM client error no more allocations are launched; run's loops still end only
         * through the socket threads or the counters.
         */
        public void onError(Throwable t) {
            LOG.info("onError: exception:" + t.getMessage());

            // Stop the resource-manager client 
            done = true;
            amRMClient.stop();
        }
    }


    /**
     * Receives NodeManager events for containers this master starts; the map holds those
     * containers so a status query can be sent to the right node once one has started.
     */
    class NMCallbackHandler implements NMClientAsync.CallbackHandler {

        private ConcurrentMap<ContainerId, Container> containers = new ConcurrentHashMap<>();
        private final AppMaster applicationMaster;

        public NMCallbackHandler(AppMaster applicationMaster) {
            this.applicationMaster = applicationMaster;
        }

        public void addContainer(ContainerId containerId, Container container) {
            // Called by the launch thread before startContainerAsync, so the container is in the
            // map when onContainerStarted looks it up.
            containers.putIfAbsent(containerId, container);
        }

        public void onContainerStopped(ContainerId containerId) {
            LOG.info("onContainerStopped: Succeeded to stop Container " + containerId);
            containers.remove(containerId);
        }

        public void onContainerStatusReceived(ContainerId containerId, ContainerStatus containerStatus) {
            LOG.info("onContainerStatusReceived: Container Status: id=" + containerId + ", status=" + containerStatus);
        }

        public void onContainerStarted(ContainerId containerId, Map<String, ByteBuffer> allServiceResponse) {
            LOG.info("onContainerStarted: Succeeded to start Container " + containerId);
            // run's first wait loop compares this counter with the total before sending READY.
            LOG.info("onContainerStarted: New started container count = " + numStartedContainers.addAndGet(1));

            Container container = containers.get(containerId);
            if (container != null) {
                // The reply arrives in onContainerStatusReceived, which only logs it.
                applicationMaster.nmClientAsync.getContainerStatusAsync(containerId, container.getNodeId());
            }
        }

        public void onStartContainerError(ContainerId containerId, Throwable t) {
            LOG.info("onStartContainerError: Failed to start Container " + containerId);
            LOG.info("onStartContainerError: Exception: " + t.getMessage());
            containers.remove(containerId);
            // A start failure counts as completed and failed, which ends run's second wait loop
            // and leads finish to report FAILED or KILLED.
            applicationMaster.numCompletedContainers.incrementAndGet();
            applicationMaster.numFailedContainers.incrementAndGet();
        }

        public void onGetContainerStatusError(ContainerId containerId, Throwable t) {
            LOG.info("onGetContainerStatusError: Failed to query the status of Container " + containerId);
            LOG.info("onGetContainerStatusError: Exception: " + t.getMessage());
        }

        public void onStopContainerError(ContainerId containerId, Throwable t) {
            LOG.info("onStopContainerError: Failed to stop Container " + containerId);
            LOG.info("onStopContainerError: Exception: " + t.getMessage());
            // The container is dropped from the map even though it may still be running.
            containers.remove(containerId);
        }
    }



    /**
     * Runnable that launches the application slave in an allocated container.
     */
    private class LaunchContainerRunnable implements Runnable {

        // Allocated container
        Container        container;
        // Handle to communicate with ContainerManager
        NMCallbackHandler containerListener;

        /**
         * @param container allocated container
         * @param containerListener handler for container events
         */
        public LaunchContainerRunnable(Container container, NMCallbackHandler containerListener) {
            // Each runnable launches exactly one allocated container, reporting through the shared
            // listener.
            this.container          = container;
            this.containerListener  = containerListener;
        }

        /**
         * Sets up the launch context and starts the container through the NM client.
         */
        @Override
        public void run() {

            // Builds the environment, classpath, command and tokens for one slave, then asks the
            // NodeManager to start it.
            LOG.info("run: Setting up container launch container for containerid=" + container.getId());

            try {
                // Set up the container launch context for the application slave
                ContainerLaunchContext ctx  = Records.newRecord(ContainerLaunchContext.class);


                // Classpath entry through which the slave JVM finds the jar holding the slave
                // class.
                String appJarFilePath;
                // New environment settings for NM launch.
                if( useHDFS ) {
                    // Set the local resources
                    Map<String, LocalResource> localResources = new HashMap<>();
                    // The container for the application slave needs access to the application jar file
                    // on the hdfs. Therefore, we create a resource for this file here.
                    LocalResource jarResource = Records.newRecord(LocalResource.class);
                    jarResource.setType(LocalResourceType.FILE);
                    jarResource.setVisibility(LocalResourceVisibility.APPLICATION);
                    jarResource.setResource(ConverterUtils.getYarnUrlFromPath(appJarPath));
                    // The NodeManager checks this timestamp and size against the file when it
                    // localizes it, so they must be the values read from HDFS in init.
                    jarResource.setTimestamp(appJarStatus.getModificationTime());
                    jarResource.setSize(appJarStatus.getLen());
                    localResources.put("AppMaster.jar",     jarResource);
                    ctx.setLocalResources(localResources);
                    //
                    // Classpath for the job slave is set to current working directory
                    //
                    appJarFilePath  = "./*";
                }
                else {
                    // Classpath for the job slave is set to the absolute path of the local jar file
                    appJarFilePath  = Path.getPathWithoutSchemeAndAuthority(appJarPath).toString();
                }

                LOG.info("run: Set the environment for the application slave");
                Map<String, String> env = new HashMap<>();
                // ${CLASSPATH} is left for the launch shell to expand; entries are joined with
                // ':', giving for two configured entries a and b the value ${CLASSPATH}:jar:a:b.
                StringBuilder classPathEnv = new StringBuilder("${CLASSPATH}");
                classPathEnv.append(':').append(appJarFilePath);
                for (String c : conf.getStrings( YarnConfiguration.YARN_APPLICATION_CLASSPATH, YarnConfiguration.DEFAULT_YARN_APPLICATION_CLASSPATH)) {
                    classPathEnv.append(':');
                    classPathEnv.append(c.trim());
                }
                LOG.info("run: CLASSPATH is " + classPathEnv.toString());
                env.put("CLASSPATH", classPathEnv.toString());

                ctx.setEnvironment(env);

                // Set the necessary command to execute on the allocated container
                Vector<CharSequence> vargs  = new Vector<>(5);

                // Set executable command
                vargs.add("${JAVA_HOME}/bin/java");
                // Both heap flags sit in one entry; the entries are joined with spaces into one
                // shell command, so this still yields two arguments.
                vargs.add("-Xmx256m -Xms256m");
                vargs.add("com.ralnoro.grid.provider.yarn.tkgrid.AppSlave");
                // The slave is told the master's hostname and the port ServerThread listens on, so
                // it can connect back.
                vargs.add("--master " + appMasterHostname);
                vargs.add("--port "   + Integer.toString(masterPort));
                // The NodeManager replaces <LOG_DIR> with the container's log directory, so stdout
                // and stderr land in the container logs.
                vargs.add("1><LOG_DIR>/stdout");
                vargs.add("2><LOG_DIR>/stderr");
                StringBuilder command = new StringBuilder();
                for (CharSequence str : vargs) {
                    command.append(str).append(" ");
                }
                LOG.info("run: Running command: " + command.toString());

                List<String> commands   = new ArrayList<>();
                commands.add(command.toString());
                ctx.setCommands(commands);

                // Set up tokens for the container too, so the NodeManager can download
                // files from the distributed file-system.
                ctx.setTokens(allTokens.duplicate());

                // Registered before the start call so the NM callbacks can find the container by
                // its ID.
                containerListener.addContainer(container.getId(), container);
                // Returns at once; the outcome arrives as onContainerStarted or
                // onStartContainerError.
                nmClientAsync.startContainerAsync(container, ctx);
            }
            catch (Exception e ) {
                // Any failure while building the context is only logged, and no NM callback
                // follows for this container.
                LOG.error("run: IOException setting up container: " + e.getMessage());
            }
        }
    }

    /**
     * Setup the request that will be sent to the RM for the container ask.
     *
     * @return the container request description object to be sent to the RM.
     */
    private AMRMClient.ContainerRequest setupContainerAskForRM(String host) {
        // Limit the requested resources to the cluster maximum
        if( containerMemory > maxMemory ) {
            // Clamping writes back to the field: for instance 8192 MB asked with a 4096 MB maximum
            // becomes 4096 for this and every later ask.
            LOG.info("setupContainerAskForRM: Container memory specified above max threshold of cluster. Using max value., specified=" + containerMemory + ", max=" + maxMemory);
            containerMemory = maxMemory;
        }
        if( containerCores > maxCores ) {
            LOG.info("setupContainerAskForRM: Container cores specified above max threshold of cluster. Using max value., specified=" + containerCores + ", max=" + maxCores);
            containerCores = maxCores;
        }


        // Set up resource type requirements
        // For now, memory and CPU are supported so we set memory and cpu requirements
        Resource capability = Records.newRecord(Resource.class);
        capability.setMemory(containerMemory);
        capability.setVirtualCores(containerCores);
        Priority pri        = Records.newRecord(Priority.class);
        // All asks share priority 1.
        pri.setPriority(1);


        String hosts[]  = new String[1];
        hosts[0]  = host;
        // A single host with no racks and relaxLocality false tells the RM to allocate only on
        // that node.
        AMRMClient.ContainerRequest request = new AMRMClient.ContainerRequest(capability, hosts, null, pri, false);
        // needed for when we later check to see if we actually got what we asked for
        containerHostList.add(host);

        // The host was added to containerHostList just above, so onContainersAllocated can match
        // the allocation against it.
        LOG.info("setupContainerAskForRM: Requested container ask: " + request.toString() + " on host " + host);
        return request;
    }

    /**
     * The Socket constructor connects at once; a failure is logged and rethrown so init fails.
     */
    private void startGeneralThread(String host, int port) throws IOException {
        LOG.info("startGeneralThread: Enter");
        try {
            generalSocket = new Socket(host, port);
            // The reader thread starts only after the connection exists, since it reads from
            // generalSocket immediately.
            generalThread = new GeneralThread();
            generalThread.start();
        }
        catch (IOException e) {
            LOG.error("startGeneralThread: IOException: " + e.getMessage());
            throw e;
        }
        LOG.info("startGeneralThread: Exit");
    }

    private void signalGeneralReady() throws IOException {
        try {
            // Sends one line READY encoded with the platform default charset; a write failure is
            // rethrown to run, which logs it and proceeds to shut down.
            generalSocket.getOutputStream().write(new String("READY\n").getBytes());
        }
        catch( IOException e ) {
            LOG.error("signalGeneral: Cannot signal the general");
            throw e;
        }
    }

    /**
     * Sends TERMINATING, then closes the socket so GeneralThread's blocked read ends, and waits up
     * to 60 seconds for that thread.
     */
    private void stopGeneralThread() {
        LOG.info("stopGeneralThread: Enter");
        try {
            generalSocket.getOutputStream().write(new String("TERMINATING\n").getBytes());
            generalSocket.close();
            generalThread.join(60000);
            generalSocket = null;
        }
        catch (IOException e) {
            LOG.error("stopGeneralThread: IOException: " + e.getMessage());
        }
        catch (InterruptedException e) {
            LOG.error("stopGeneralThread: InterruptedException: " + e.getMessage());
        }
        LOG.info("stopGeneralThread: Exit");
    }

    /**
     * Reads lines from the general until end of stream or an error; the lines are only logged, and
     * the thread's end is what run watches for.
     */
    public class GeneralThread extends Thread {

        public void run() {
            try {
                BufferedReader generalSocketReader    = new BufferedReader(new InputStreamReader(generalSocket.getInputStream()));
                String inMsg;
                while( (inMsg=generalSocketReader.readLine()) != null ) {
                    LOG.info("GeneralThread.run: read msg from general: " + inMsg);
                }
            }
            catch (IOException e) {
                LOG.info("GeneralThread.run: IOException: " + e.getMessage());
                LOG.info("GeneralThread.run: Assuming we are to shut down");
            }
            try {
                // Closes the socket whichever way the read loop ended, so the general side sees
                // the connection close.
                generalSocket.close();
            }
            catch( IOException e ) {}
            LOG.info("GeneralThread.run: exit at" + (new Date()).toString());
        }
    }


    /**
     * Binding port 0 lets the OS choose a free port, which is then read back for the slave command
     * lines.
     */
    private void startServerThread() throws IOException {
        LOG.info("startServerThread: Enter");
        try {
            masterSocket = new ServerSocket(0);
            masterPort = masterSocket.getLocalPort();
            serverThread = new ServerThread();
            serverThread.start();
        }
        catch (IOException e) {
            LOG.error("startServerThread: IOException: " + e.getMessage());
            throw e;
        }
        LOG.info("startServerThread: Exit, port=" + masterPort);
    }

    /**
     * Closing the listen socket makes the blocked accept in ServerThread throw, which triggers the
     * DIE broadcast; waits up to 60 seconds for it.
     */
    private void stopServerThread() {
        LOG.info("stopServerThread: Enter");
        try {
            masterSocket.close();
            serverThread.join(60000);
            masterSocket = null;
        }
        catch (IOException e) {
            LOG.error("stopServerThread: IOException: " + e.getMessage());
        }
        catch (InterruptedException e) {
            LOG.error("stopServerThread: InterruptedException: " + e.getMessage());
        }
        LOG.info("stopServerThread: Exit");
    }

    /**
     * Collects every slave connection; only when accept throws, normally because stopServerThread
     * closed the socket, does it send each slave a DIE line and close it.
     */
    public class ServerThread extends Thread {

        public void run() {
            List<Socket>    slaveList   = new LinkedList<Socket>();
            try {
                while( true ) {
                    Socket slaveSocket = masterSocket.accept();
                    LOG.info("ServerThread.run: received connection from " + slaveSocket.getInetAddress().getCanonicalHostName());
                    slaveList.add(slaveSocket);
                }
            }
            catch (IOException e) {
                LOG.info("ServerThread.run: IOException: " + e.getMessage());
                LOG.info("ServerThread.run: Assuming we are shutting down - terminating slaves");
                for( Iterator<Socket> it=slaveList.iterator(); it.hasNext(); ) {
                    Socket        slaveSocket = it.next();
                    try {
                        // Each slave is sent DIE before both directions are shut down and the
                        // socket is closed; errors on one slave are ignored so the rest still get
                        // the message.
                        slaveSocket.getOutputStream().write(new String("DIE\n").getBytes());
                        slaveSocket.shutdownInput();
                        slaveSocket.shutdownOutput();
                        slaveSocket.close();
                    }
                    catch( IOException e2 ) {}
                    it.remove();
                }
                slaveList = null;
            }
            LOG.info("ServerThread.run: exit at" + (new Date()).toString());
        }
    }

    //
    // Web app support
    //

    /**
     * Thread to start the web app
     */
    private class WebAppThread extends Thread {
        /**
         * The master reference is passed to the web app so it can read WebInfo and other state.
         */
        private final AppMaster master;
        /**
         * Written by the web thread and read by the starter under this object's monitor.
         */
        private boolean         portValid   = false;

        public WebAppThread(AppMaster master) {
            this.master     = master;
        }

        /**
         * Starts the thread and blocks until the web app has a port or the thread has ended
         * without one, in which case it throws IOException.
         */
        public void startWebAppThread() throws IOException {
            LOG.info("startWebAppThread: Enter");
            try {
                start();
                // the thread's end, should it fail before the port is known, wakes the wait too (as in join)
                synchronized (this) {
                    // Waits in a loop because wait can return without a notify; a thread that dies
                    // before setting the flag also ends the wait.
                    while( !portValid && isAlive() ) {
                        wait();
                    }
                }
                if( !portValid ) {
                    throw new IOException("web app did not start");
                }
            }
            catch( InterruptedException e ) {
                // An interrupt returns without the port being known, and run goes on to register
                // with whatever tracking URL is set.
                LOG.error("startWebAppThread: wait for web app interrupted");
            }
            LOG.info("startWebAppThread: Exit, port=" + webAppPort);
        }

        public void stopWebAppThread() {
            LOG.info("stopWebAppThread: Enter");
            // Stopping the web app lets joinThread in run return, so the web thread exits.
            webApp.stop();
            LOG.info("stopWebAppThread: Exit");
        }

        public void run() {
            try {
                LOG.info("WebAppThread.run: Thread starting");

                // Also stored in the shared appMasterHostname, which the slave command lines and
                // the tracking URL use.
                appMasterHostname     = InetAddress.getLocalHost().getCanonicalHostName();
                webInfo.setMasterHost(appMasterHostname);           // so we can display resources on the web app
                LOG.info("WebAppThread.run: host name is " + appMasterHostname);

                // the web app built for the Hadoop line we run on (SASGridWebApp2 or SASGridWebApp3)
                SASGridWebApp app = (SASGridWebApp) Class.forName(SASGridWebApp.class.getName() + VersionInfo.getVersion().charAt(0)).newInstance();
                // Gives the web app this master and the logger before it starts serving.
                app.setInfo(master, LOG);
                // Binds on the master's host with port 0 so the OS picks a free port;
                // Configuration(false) loads no default resource files.
                webApp  = WebApps.$for(app).at(appMasterHostname,0,true).with(new Configuration(false)).start();

                webAppPort  = webApp.getListenerAddress().getPort();
                LOG.info("WebAppThread.run: web app running, port is " + webAppPort);

                // Built from the hostname and the bound port; run passes it to the RM at
                // registration.
                appMasterTrackingUrl  = "http://" + appMasterHostname + ":" + Integer.toString(webAppPort) + "/SASGrid";
                LOG.info("WebAppThread.run: appMasterTrackingUrl is " + appMasterTrackingUrl);

                // let the caller know that we are ready to go
                synchronized( this ) {
                    // Setting the flag and notifying under the lock wakes startWebAppThread.
                    portValid   = true;
                    this.notify();
                }

                // Blocks until the web app is stopped by stopWebAppThread.
                webApp.joinThread();

                LOG.info("WebAppThread.run: exit at" + (new Date()).toString());
            }
            catch( Exception e ) {
                LOG.error("WebAppThread.run: exception: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Plain holder of display values; init, run and onContainersAllocated fill it and the web app
     * reads it.
     */
    protected class WebInfo {

        private int             appMemory   = 0;
        private int             appVCores   = 1;
        private String []       execHosts   = null;
        private String          masterHost  = null;
        private String          generalHost = null;
        private int             generalPort = 0;
        /**
         * Replaced with a fresh copy on each update rather than changed in place, so a set already
         * handed out never changes.
         */
        private Set<String>     waitingHosts= null;

        protected WebInfo() {
        }

        public void setAppMemory(int appMemory) {
            this.appMemory      = appMemory;
        }
        public int getAppMemory() {
            return appMemory;
        }

        public void setAppVCores(int appVCores) {
            this.appVCores     = appVCores;
        }
        public int getAppVCores() {
            return appVCores;
        }

        public void setExecHosts(String [] execHosts) {
            // Stores the array given, which in init is the same array the master uses for its
            // container requests.
            this.execHosts      = execHosts;
        }
        public String [] getExecHosts() {
            return execHosts;
        }

        public void setMasterHost(String masterHost) {
            this.masterHost     = masterHost;
        }
        public String getMasterHost() {
            return masterHost;
        }

        public void setGeneralHost(String generalHost) {
            this.generalHost     = generalHost;
        }
        public String getGeneralHost() {
            return generalHost;
        }

        public void setGeneralPort(int generalPort) {
            this.generalPort    = generalPort;
        }
        public int getGeneralPort() {
            return generalPort;
        }

        public void setWaitingHosts(Set<String> waitingHosts) {
            this.waitingHosts   = waitingHosts;
        }
        public Set<String> getWaitingHosts() {
            return waitingHosts;
        }

        // this AM requests no node label
        public String getNodeLabel() {
            return null;
        }
    }
}
