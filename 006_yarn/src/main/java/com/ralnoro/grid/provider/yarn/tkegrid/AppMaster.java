package com.ralnoro.grid.provider.yarn.tkegrid;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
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
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsAction;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.io.DataOutputBuffer;
import org.apache.hadoop.security.Credentials;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.security.token.Token;
import org.apache.hadoop.util.VersionInfo;
import org.apache.hadoop.yarn.api.ApplicationConstants.Environment;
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
import org.apache.hadoop.yarn.client.api.AMRMClient.ContainerRequest;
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

// The class "AppMaster" is designed to take in a job directive as command
// line parameters and run that command in a YARN Cluster.

public class AppMaster {

	// Log
	private static final Log LOG = LogFactory.getLog(AppMaster.class);

	// Configuration
	private Configuration conf;

	// Handle to communicate with the Resource Manager
	private AMRMClientAsync<ContainerRequest> amRMClient;

	// Handle to communicate with the Node Manager
	private NMClientAsync nmClientAsync;
	// Listen to process the response from the Node Manager
	private NMCallbackHandler containerListener;

	// Application Attempt Id ( combination of attemptId and fail count )
	private ApplicationAttemptId appAttemptID;

	// Hostname of the container
	private String appMasterHostname = "";
	// Port on which the app master listens for status updates from clients
	private int appMasterRpcPort = 0;
	// Tracking url to which app master publishes info for clients to monitor
	private String appMasterTrackingUrl = "";

	// mem capability of cluster
	private int maxMemory;
	// vcore capability of cluster
	private int maxCores;

	// app character
	// mem request
	private int appMemory;
	// vcore request
	private int appVCores;
	// max run time
	private int appRuntime;
	// retry failed job up to <appRetries> times
	private int appRetries = 0;
	// acceptable hosts from user
	private String[] appHosts;
	//app args
	private String shellCommand = "";
	private String shellArgs = "";

	// Flag that specifies if the application command is passed via a file
	// rather than through a command line option
	private boolean useCmdFile = false;

	// Debug flag
	private boolean debug = false;

	// Shell script env
	private Map<String, String> shellEnv = new HashMap<String, String>();

	// Security tokens for HDFS
	private ByteBuffer allTokens;
	// Launch threads
	private List<Thread> launchThreads = new CopyOnWriteArrayList<Thread>();

	// The number of containers we will run
	private int numTotalContainers = 1;
	// Number of containers requested
	private AtomicInteger numRequestedContainers = new AtomicInteger();
	// Number of containers allocated so far
	private AtomicInteger numAllocatedContainers = new AtomicInteger();
	// Count of failed containers
	private AtomicInteger numFailedContainers = new AtomicInteger();
	// Count of completed containers
	private AtomicInteger numCompletedContainers = new AtomicInteger();
	// Container requests
	HashSet<ContainerRequest> containerRequests = new HashSet<ContainerRequest>();
	/**
	 * These ids are filled in onContainersAllocated and checked in onContainersCompleted.
	 */
	HashSet<ContainerId> releasedContainers = new HashSet<ContainerId>();

	// True when all containers complete
	private volatile boolean done = false;
	// True on success
	private volatile boolean success;
	// True when killed
	private volatile boolean killed;
	// Diagnostics message about container state
	private String containerDiagnostics;

	/**
	 * Generates a Web interface for the application
	 */
	private WebApp webApp;
	private WebAppThread webAppThread;
	private int webAppPort;

	/**
	 * Stores info about the application
	 */
	protected WebInfo webInfo = new WebInfo();

	/**
	 * Main method to drive the run of the application
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		boolean result = false;
		LOG.info("Appmaster.main: Initializing ApplicationMaster");
		try {
			// Instantiate ApplicationMaster
			AppMaster appMaster = new AppMaster();
			// Initialize ApplicationMaster
			LOG.info("main: Initializing ApplicationMaster");
			// init returns false only for the help option. That path exits with 0 without running.
			boolean doRun = appMaster.init(args);
			if (!doRun) {
				LOG.info("main: Error initializing ApplicationMaster");
				System.exit(0);
			}
			// Run ApplicationMaster
			result = appMaster.run();
		} catch (Throwable t) {
			LOG.info("main: Error running ApplicationMaster" + t.getMessage());
			System.exit(1);
		}
		// Exit codes: 0 for success or help, 1 for an exception from init or run, 2 when run
		// reports failure.
		if (result) {
			LOG.info("main: Application Master completed successfully. exiting");
			System.exit(0);
		} else {
			LOG.info("main: Application Master failed. exiting");
			System.exit(2);
		}
	}

	/**
	 * Constructor, Create a new YarnConfiguration for the AppMaster
	 */
	public AppMaster() throws Exception {
		// Create a new YarnConfiguration for the AppMaster
		LOG.info("Appmaster.Appmaster: Creating YARN config object");
		conf = new YarnConfiguration();
		LOG.info("Appmaster.Appmaster: Back from creating YARN config object");
	}

	/**
	 * Parse command line options
	 * 
	 * @param args
	 *            Command line args
	 * 
	 * @return Whether init successful and run should be invoked
	 */
	public boolean init(String[] args) throws ParseException, IOException {
		for (String arg : args) {
			LOG.info("init: arg=" + arg);
		}

		Options opts = new Options();
		opts.addOption(AppMasterParams.CMD_ARGS_APP_CMD, true,
				"Command to be executed by the application's container");
		opts.addOption(AppMasterParams.CMD_ARGS_APP_CMD_ARGS, true,
				"Command line arguments for the application command");
		opts.addOption(AppMasterParams.CMD_ARGS_APP_CMD_ENV, true,
				"Environment for application command script. Multiple options allowed. "
						+ "Specified as env_key=env_val pairs");
		opts.addOption(AppMasterParams.CMD_ARGS_APP_MEMORY, true,
				"Amount of memory to use for command. Default is 1GB");
		opts.addOption(AppMasterParams.CMD_ARGS_APP_VCORES, true,
				"Amount of virtual cores to use for command. Default is 1.");
		opts.addOption(AppMasterParams.CMD_ARGS_APP_HOST, true,
				"Host that command can run on. Multiple options allowed. Default is all hosts.");
		opts.addOption(AppMasterParams.CMD_ARGS_APP_RUNTIME, true,
				"Amount of time the job is allowed to run in minutes. Default is no limit.");
		opts.addOption(AppMasterParams.CMD_ARGS_APP_RETRIES, true,
				"Number of retry attempts if container or node manager dies. Default is 0");
		opts.addOption(
				AppMasterParams.CMD_ARGS_APP_CMDFILE,
				false,
				"If set, will use command inside a file rather directly. Default is to use command directly.");
		opts.addOption(AppMasterParams.CMD_ARGS_DEBUG, false, "Print out additional debug information");
		opts.addOption(AppMasterParams.CMD_ARGS_HELP, false, "Print usage");

		// An unknown option throws ParseException out of init, and main exits with 1.
		CommandLine cliParser = new GnuParser().parse(opts, args);

		if (args.length == 0) {
			LOG.info("init: no args");
			new HelpFormatter().printHelp("ApplicationMaster", opts);
			throw new IllegalArgumentException(
					"No args specified for application master to initialize");
		}

		if (cliParser.hasOption(AppMasterParams.CMD_ARGS_HELP)) {
			LOG.info("init: help requested");
			new HelpFormatter().printHelp("ApplicationMaster", opts);
			return false;
		}

		debug = cliParser.hasOption(AppMasterParams.CMD_ARGS_DEBUG);

		if (cliParser.hasOption(AppMasterParams.CMD_ARGS_APP_CMDFILE)) {
			useCmdFile = true;
			LOG.info("init: using cmd file");
		}

		if (!cliParser.hasOption(AppMasterParams.CMD_ARGS_APP_CMD)) {
			LOG.info("init: no cmd");
			throw new IllegalArgumentException(
					"No shell command specified to be executed by application master");
		}

		// Get shell command
		shellCommand = cliParser.getOptionValue(AppMasterParams.CMD_ARGS_APP_CMD);
		LOG.info("init: ShellCommand=" + shellCommand);

		if (cliParser.hasOption(AppMasterParams.CMD_ARGS_APP_CMD_ARGS)) {
			String passedShellArgs = cliParser.getOptionValue(AppMasterParams.CMD_ARGS_APP_CMD_ARGS);
			// Only the arguments are percent-decoded. The command is used as given, and both pass
			// through unescapeUnicode at launch.
			shellArgs = decodeArgs(passedShellArgs);
			LOG.info("init: PassedShellArgs=" + passedShellArgs);
			LOG.info("init: shellArgs=" + shellArgs);
		}

		if (debug) {
			dumpOutDebugInfo();
		}

		if (cliParser.hasOption(AppMasterParams.CMD_ARGS_APP_CMD_ENV)) {
			String shellEnvs[] = cliParser.getOptionValues(AppMasterParams.CMD_ARGS_APP_CMD_ENV);
			for (String env : shellEnvs) {
				env = env.trim();
				// The split is at the first '='. "K" and "K=" both map to "", and "K=a=b" gives K
				// the value "a=b". A repeated key keeps its last value.
				int index = env.indexOf('=');
				if (index == -1) {
					shellEnv.put(env, "");
					continue;
				}
				String key = env.substring(0, index);
				String val = "";
				if (index < (env.length() - 1)) {
					val = env.substring(index + 1);
				}
				shellEnv.put(key, val);
				LOG.info("init: PassedEnvArgs key=\"" + key + "\", value=\"" + val
						+ "\"");
			}
		}

		appAttemptID = Records.newRecord(ApplicationAttemptId.class);
		Map<String, String> envs = System.getenv();
		// Outside a YARN container this variable is absent, and the attempt id remains a new,
		// unfilled record.
		if (envs.containsKey(Environment.CONTAINER_ID.name())) {
			ContainerId containerId = ConverterUtils.toContainerId(envs
					.get(Environment.CONTAINER_ID.name()));
			appAttemptID = containerId.getApplicationAttemptId();
		}

		LOG.info("init: Application master for app, appId="
				+ appAttemptID.getApplicationId().getId() + ", clustertimestamp="
				+ appAttemptID.getApplicationId().getClusterTimestamp()
				+ ", attemptId=" + appAttemptID.getAttemptId());

		// The defaults are 1024 MB, 1 vcore, a run time of 0 (no limit) and 0 retries. Non-numeric
		// values throw NumberFormatException.
		appMemory = Integer.parseInt(cliParser
				.getOptionValue(AppMasterParams.CMD_ARGS_APP_MEMORY, "1024"));
		appVCores = Integer.parseInt(cliParser.getOptionValue(AppMasterParams.CMD_ARGS_APP_VCORES, "1"));
		appRuntime = Integer.parseInt(cliParser
				.getOptionValue(AppMasterParams.CMD_ARGS_APP_RUNTIME, "0"));
		appRetries = Integer.parseInt(cliParser.getOptionValue(AppMasterParams.CMD_ARGS_APP_RETRIES, "0"));
		// This is null when no host option is given, which makes the asks relax locality.
		appHosts = cliParser.getOptionValues(AppMasterParams.CMD_ARGS_APP_HOST);

		webInfo.setAppMemory(appMemory);
		webInfo.setAppVCores(appVCores);
		webInfo.setPossibleHosts(appHosts);
		webInfo.setRetries(appRetries);
		webInfo.setRunlimit(appRuntime);

		return true;
	}

	@SuppressWarnings("unchecked")
	public boolean run() throws YarnException, IOException {
		LOG.info("run: Starting ApplicationMaster");

		Credentials credentials = UserGroupInformation.getCurrentUser().getCredentials();
		DataOutputBuffer dob = new DataOutputBuffer();
		// Now remove the AM->RM token so that containers cannot access it.
		Iterator<Token<?>> iter = credentials.getAllTokens().iterator();
		while (iter.hasNext()) {
			Token<?> token = iter.next();
			// This must happen before the storage is written below, because allTokens is what
			// every container receives.
			if (token.getKind().equals(AMRMTokenIdentifier.KIND_NAME)) {
				iter.remove();
			}
		}
		credentials.writeTokenStorageToStream(dob);
		// Only getLength bytes are valid. The backing array of a DataOutputBuffer can be larger
		// than what was written.
		allTokens = ByteBuffer.wrap(dob.getData(), 0, dob.getLength());

		// Note: Before we can call amRMClient.registerApplicationMaster
		// we need the HTTP Server address and Port number. So we 
		// must start the UI Web server first.

		// Initialize clients to Resource Manager and NodeManagers
		AMRMClientAsync.CallbackHandler allocListener = new RMCallbackHandler();
		// The AM heartbeats to the RM every 1000 ms, and the allocation and completion callbacks
		// arrive on that schedule.
		amRMClient = AMRMClientAsync.createAMRMClientAsync(1000, allocListener);
		amRMClient.init(conf);
		amRMClient.start();

		containerListener = new NMCallbackHandler(this);
		nmClientAsync = new NMClientAsyncImpl(containerListener);
		nmClientAsync.init(conf);
		nmClientAsync.start();

		// Create the little web app that lets people see what we are doing.
		webAppThread = new WebAppThread(this);
		// This blocks until the web thread has set appMasterHostname and appMasterTrackingUrl,
		// which registration below needs. It throws IOException if the web thread ends first.
		webAppThread.startWebAppThread();

		// Register self with ResourceManager
		// This will start heartbeating to the RM
		LOG.info("run: appMasterTrackingUrl = " + appMasterTrackingUrl);
		RegisterApplicationMasterResponse response = 
				amRMClient.registerApplicationMaster(appMasterHostname, appMasterRpcPort,
						appMasterTrackingUrl);
		// Dump out information about cluster capability as seen by the
		// resource manager
		maxMemory = response.getMaximumResourceCapability().getMemory();
		// Both limits must be known before setupContainerAskForRM runs, since it clamps the
		// request to them.
		maxCores = response.getMaximumResourceCapability().getVirtualCores();
		LOG.info("run: Max mem  capabililty of resources in this cluster " + maxMemory);
		LOG.info("run: Max core capabililty of resources in this cluster " + maxCores);

		// Setup ask for containers from RM
		// Send request for containers to RM
		// Until we get our fully allocated quota, we keep on polling RM for
		// containers
		// Keep looping until all the containers are launched and shell script
		// executed on them ( regardless of success/failure).
		LOG.info("run: Asking for " + numTotalContainers + " containers");
		// The requested count is set before any ask goes out, so an early allocation is not
		// treated as surplus and released.
		numRequestedContainers.set(numTotalContainers);
		for (int i = 0; i < numTotalContainers; ++i) {
			ContainerRequest containerAsk = setupContainerAskForRM();
			amRMClient.addContainerRequest(containerAsk);
		}

		long runSeconds = 0;
		// The limit is in minutes, e.g. 30 gives 1800 loop passes of about one second each. The
		// product is computed in int, so values above 35791394 minutes overflow.
		long maxSeconds = appRuntime * 60;
		// done is set by the RM callbacks: on completion, shutdown request or error. Leaving early
		// on the time limit skips neither finish nor unregistering.
		while (!done && (numCompletedContainers.get() != numTotalContainers)) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ex) {
			}
			runSeconds++;
			if ((appRuntime != 0) && (runSeconds > maxSeconds)) {
				LOG.error("run: Container exceeded run time limit of " + appRuntime
						+ " minutes. Terminating container.");
				break;
			}
		}

		// success is only decided inside finish, so it must run before the return below.
		finish();

		webAppThread.stopWebAppThread();

		return success;
	}

	/**
	 * Stops the containers and reports the final application status to the RM
	 */
	private void finish() {
		// Join all launched threads
		// needed for when we time out
		// and we need to release containers
		for (Thread launchThread : launchThreads) {
			try {
				// Each join waits at most 10 s, so a hung launch thread delays shutdown but cannot
				// block it.
				launchThread.join(10000);
			} catch (InterruptedException e) {
				LOG.info("finish: Exception thrown in thread join: " + e.getMessage());
				e.printStackTrace();
			}
		}

		// When the application completes, it should stop all running containers
		LOG.info("finish: Application completed. Stopping running containers");
		// Stopping the NM client stops any containers still running, e.g. after the time limit.
		nmClientAsync.stop();

		// When the application completes, it should send a finish application
		// signal to the RM
		LOG.info("finish: Application completed. Signalling finish to RM");

		FinalApplicationStatus appStatus;
		String appMessage = null;
		// Success is tested before killed. If every container completed with no failures, the
		// result is SUCCEEDED even when killed was set.
		if (numFailedContainers.get() == 0
				&& numCompletedContainers.get() == numTotalContainers) {
			success = true;
			appStatus = FinalApplicationStatus.SUCCEEDED;
			appMessage = "Diagnostics: Application succeeded"
					+ containerDiagnostics + "\n\n";
		} else if (killed) {
			success = false;
			appStatus = FinalApplicationStatus.KILLED;
			appMessage = "Diagnostics: Application killed" + containerDiagnostics
					+ "\n\n" + ", total=" + numTotalContainers + ", allocated="
					+ numAllocatedContainers.get() + ", completed="
					+ numCompletedContainers.get() + ", failed="
					+ numFailedContainers.get();
		} else {
			success = false;
			appStatus = FinalApplicationStatus.FAILED;
			appMessage = "Diagnostics: Application failed, " + containerDiagnostics
					+ "\n\n" + "total=" + numTotalContainers + ", allocated="
					+ numAllocatedContainers.get() + ", completed="
					+ numCompletedContainers.get() + ", failed="
					+ numFailedContainers.get();
		}

		try {
			amRMClient.unregisterApplicationMaster(appStatus, appMessage, null);
		} catch (YarnException ex) {
			LOG.info("finish: Failed to unregister application" + ex.getMessage());
		} catch (IOException e) {
			LOG.info("finish: Failed to unregister application" + e.getMessage());
		}

		amRMClient.stop();
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private class RMCallbackHandler implements AMRMClientAsync.CallbackHandler {
		public void onContainersCompleted(List<ContainerStatus> completedContainers) {
			LOG.info("onContainersCompleted: Got response from RM for container ask, completedCnt="
					+ completedContainers.size());
			for (ContainerStatus containerStatus : completedContainers) {
				LOG.info("onContainersCompleted: Got container status for containerID="
						+ containerStatus.getContainerId()
						+ ", state="
						+ containerStatus.getState()
						+ ", exitStatus="
						+ containerStatus.getExitStatus()
						+ ", diagnostics="
						+ containerStatus.getDiagnostics());

				// non complete containers should not be here
				assert (containerStatus.getState() == ContainerState.COMPLETE);

				// Why did container exit
				// 0 and 1 count as success, 2 as a failed run
				// -100 is container was aborted by RM
				int exitStatus = containerStatus.getExitStatus();
				// Only the most recent container's status is kept. It is the text reported in the
				// final diagnostics.
				containerDiagnostics = "exitStatus=" + containerStatus.getExitStatus()
						+ ", diagnostics=" + containerStatus.getDiagnostics();
				// 0 and 1 count as success. 2 is a counted failure that is never retried. Values
				// above 2 and negative values go through the retry path.
				if (exitStatus == 0 || exitStatus == 1) {
					// Successful run
					numCompletedContainers.incrementAndGet();
					LOG.info("onContainersCompleted: Container "
							+ containerStatus.getContainerId()
							+ " completed successfully");
				} else if (exitStatus == 2) {
					// Failed run
					numCompletedContainers.incrementAndGet();
					numFailedContainers.incrementAndGet();
					LOG.info("onContainersCompleted: Container "
							+ containerStatus.getContainerId()
							+ " completed unsuccessfully, diagnostics="
							+ containerStatus.getDiagnostics());
				} else if (exitStatus > 2) {
					// Container terminated for other reason
					// process may have started but failed
					// or never got launched at all
					LOG.info("onContainersCompleted: Container "
							+ containerStatus.getContainerId()
							+ " completed unsuccessfully, diagnostics="
							+ containerStatus.getDiagnostics());
					// Passing false means that exhausting retries here marks the app FAILED, not
					// KILLED.
					handleRetries(false);
				} else {
					LOG.info("onContainersCompleted: Container "
							+ containerStatus.getContainerId()
							+ " failed, diagnostics="
							+ containerStatus.getDiagnostics());
					// These are surplus containers released in onContainersAllocated. Retrying
					// them would ask for containers that were never needed.
					if (exitStatus == ContainerExitStatus.ABORTED
							&& releasedContainers.contains(containerStatus
									.getContainerId())) {
						LOG.info("onContainersCompleted: Container "
								+ containerStatus.getContainerId()
								+ " was released and aborted, ignoring");
					} else {
						// A disk failure exhausts retries as FAILED. Any other negative status
						// ends as KILLED.
						handleRetries(exitStatus != ContainerExitStatus.DISKS_FAILED);
					}
				}
			}

			// ask for more containers if any failed
			if (numCompletedContainers.get() == numTotalContainers) {
				LOG.info("onContainersCompleted: number completed containers equals "
						+ "the number containers - we are done.");
				done = true;
			} else {
				// handleRetries lowers numRequestedContainers, so after a retry this comes out
				// positive. For example, with a total of 1 and requested dropped to 0, askCount is
				// 1.
				int askCount = numTotalContainers - numRequestedContainers.get();
				LOG.info("onContainersCompleted: new askCount is " + askCount);
				if (askCount > 0) {
					numRequestedContainers.addAndGet(askCount);
					for (int i = 0; i < askCount; ++i) {
						ContainerRequest containerAsk = setupContainerAskForRM();
						amRMClient.addContainerRequest(containerAsk);
						// Only these re-asks are recorded. The initial asks from run are not, so
						// handleRetries withdraws only re-asks.
						containerRequests.add(containerAsk);
					}
				}
			}
		}

		private void handleRetries(boolean markAsKilled) {
			// The old value is tested before the decrement. With appRetries = 1, the first failure
			// is retried and the second counts as a completed failure.
			if (appRetries-- > 0) {
				LOG.info("handleRetries: Retries=" + appRetries + ", requesting new container");
				// The failed container no longer counts as allocated or requested. This is what
				// makes the caller's askCount positive again.
				numAllocatedContainers.decrementAndGet();
				numRequestedContainers.decrementAndGet();
				for (ContainerRequest request : containerRequests) {
					amRMClient.removeContainerRequest(request);
				}
			} else {
				LOG.info("handleRetries: Retries exhausted, marking container complete");
				numCompletedContainers.incrementAndGet();
				numFailedContainers.incrementAndGet();
				// killed only changes the final status; completion is already counted above.
				if (markAsKilled) {
					killed = true;
				}
			}

		}

		public void onContainersAllocated(List<Container> allocatedContainers) {
			LOG.info("onContainersAllocated: Got response from RM for container ask, allocated size="
					+ allocatedContainers.size()
					+ ", allocated cnt="
					+ numAllocatedContainers.get()
					+ ", requested cnt=" + numRequestedContainers.get());
			for (Container allocatedContainer : allocatedContainers) {
				// Once done is set, or once allocations exceed what was requested, each extra
				// container is handed back to the RM.
				if (done
						|| (numAllocatedContainers.addAndGet(1) > numRequestedContainers
								.get())) {
					LOG.info("onContainersAllocated: Returning new container, containerId="
							+ allocatedContainer.getId()
							+ ", containerNode="
							+ allocatedContainer.getNodeId().getHost()
							+ ":"
							+ allocatedContainer.getNodeId().getPort()
							+ ", containerNodeURI="
							+ allocatedContainer.getNodeHttpAddress()
							+ ", containerMemory="
							+ allocatedContainer.getResource().getMemory()
							+ ", containerCores="
							+ allocatedContainer.getResource().getVirtualCores());

					// We don't want the node request any more
					amRMClient.releaseAssignedContainer(allocatedContainer.getId());
					// This is recorded so that the ABORTED completion the RM later reports for it
					// is ignored.
					releasedContainers.add(allocatedContainer.getId());
					numAllocatedContainers.decrementAndGet();
					continue;
				}

				LOG.info("onContainersAllocated: Launching new container, containerId="
						+ allocatedContainer.getId()
						+ ", containerNode="
						+ allocatedContainer.getNodeId().getHost()
						+ ":"
						+ allocatedContainer.getNodeId().getPort()
						+ ", containerNodeURI="
						+ allocatedContainer.getNodeHttpAddress()
						+ ", containerMemory="
						+ allocatedContainer.getResource().getMemory()
						+ ", containerCores="
						+ allocatedContainer.getResource().getVirtualCores());

				// Launch and start the container on a separate thread to keep
				// the main thread unblocked as all containers may not be
				// allocated at one go.
				LaunchContainerRunnable runnableLaunchContainer = new LaunchContainerRunnable(
						allocatedContainer, containerListener);
				Thread launchThread = new Thread(runnableLaunchContainer);
				launchThread.start();
				// launchThreads is a CopyOnWriteArrayList because finish iterates it from the main
				// thread while callbacks keep adding to it.
				launchThreads.add(launchThread);
			}
		}

		public void onShutdownRequest() {
			LOG.info("onShutdownRequest: Shutdown received");
			// Setting both flags ends the main loop. finish then reports KILLED unless all
			// containers had succeeded.
			done = true;
			killed = true;
		}

		public void onNodesUpdated(List<NodeReport> updatedNodes) {
		}

		// Allocation and completion each count for half. For example, with one container,
		// allocating it gives 0.5 and completing it gives 1.0.
		public float getProgress() {
			// set progress to deliver to RM on next heartbeat
			float progress = (float) (numCompletedContainers.get() + numAllocatedContainers
					.get()) / (numTotalContainers * 2);
			LOG.trace("getProgress: getProgress received, progress=" + progress);
			return progress;
		}

		public void onError(Throwable t) {
			LOG.info("onError: exception:" + t.getMessage());
			// The main loop sees done and proceeds to finish.
			done = true;
			amRMClient.stop();
		}
	}

	/**
	 * This handler keeps the allocated containers by id, so the asynchronous NM callbacks can find
	 * the node a container runs on.
	 */
	static class NMCallbackHandler implements NMClientAsync.CallbackHandler {
		private ConcurrentMap<ContainerId, Container> containers = new ConcurrentHashMap<ContainerId, Container>();
		private final AppMaster applicationMaster;

		public NMCallbackHandler(AppMaster applicationMaster) {
			this.applicationMaster = applicationMaster;
		}

		public void addContainer(ContainerId containerId, Container container) {
			// putIfAbsent keeps the first entry registered for an id.
			containers.putIfAbsent(containerId, container);
		}

		public void onContainerStarted(ContainerId containerId,
				Map<String, ByteBuffer> allServiceResponse) {
			LOG.info("onContainerStarted: Succeeded to start Container " + containerId);

			Container container = containers.get(containerId);
			// The node id is expected in host:port form. For example, "node1:45454" gives the host
			// "node1".
			if (container != null) {
				// Get node that container is running on
				String nodeName = container.getNodeId().toString();
				// extract just the host name
				String execHost = nodeName.substring(0, nodeName.indexOf(':'));
				LOG.info("onContainerStarted: execution node is " + nodeName
						+ ", setting execution host to " + execHost);
				applicationMaster.webInfo.setExecutionHost(execHost);
				applicationMaster.nmClientAsync.getContainerStatusAsync(containerId,
						container.getNodeId());
			}
		}

		public void onStartContainerError(ContainerId containerId, Throwable t) {
			LOG.info("onStartContainerError: Failed to start Container " + containerId);
			LOG.info("onStartContainerError: Exception: " + t.getMessage());
			containers.remove(containerId);
			// A start failure counts as a completed, failed container and is never retried, so the
			// main loop can still end.
			applicationMaster.numCompletedContainers.incrementAndGet();
			applicationMaster.numFailedContainers.incrementAndGet();
		}

		public void onContainerStatusReceived(ContainerId containerId,
				ContainerStatus containerStatus) {
			LOG.info("onContainerStatusReceived: Container Status: id=" + containerId
					+ ", status=" + containerStatus);
		}

		public void onGetContainerStatusError(ContainerId containerId, Throwable t) {
			LOG.info("onGetContainerStatusError: Failed to query the status of Container "
					+ containerId);
			LOG.info("onGetContainerStatusError: Exception: " + t.getMessage());
		}

		public void onContainerStopped(ContainerId containerId) {
			LOG.info("onContainerStopped: Succeeded to stop Container " + containerId);
			containers.remove(containerId);
		}

		public void onStopContainerError(ContainerId containerId, Throwable t) {
			LOG.info("onStopContainerError: Failed to stop Container " + containerId);
			LOG.info("onStopContainerError: Exception: " + t.getMessage());
			containers.remove(containerId);
		}
	}

	/**
	 * Thread that sets up and launches the container that will execute the
	 * shell command.
	 */
	private class LaunchContainerRunnable implements Runnable {

		// Allocated container
		Container container;
		// Handle to communicate with ContainerManager
		NMCallbackHandler containerListener;

		/**
		 * @param lcontainer
		 *            Allocated container
		 * @param containerListener
		 *            Callback handler of the container
		 */
		public LaunchContainerRunnable(Container lcontainer,
				NMCallbackHandler containerListener) {
			container = lcontainer;
			this.containerListener = containerListener;
		}

		@Override
		public void run() {
			// The path depends only on the application id. Every launch, including retries,
			// rewrites the same file.
			Path cmdFilePath = new Path("/tmp/SASGrid/cmd_"
					+ appAttemptID.getApplicationId() + ".sh");
			FileSystem defaultFS = null;
			Map<String, LocalResource> localResources = new HashMap<String, LocalResource>();
			FSDataOutputStream outStream = null;
			OutputStreamWriter outWriter = null;
			boolean needKinit = false;

			LOG.info("run: Setting up container launch container for containerid="
					+ container.getId());
			ContainerLaunchContext ctx = Records
					.newRecord(ContainerLaunchContext.class);

			try {
				defaultFS = FileSystem.get(conf);
			} catch (IOException e) {
				LOG.error("run: Could not get default filesystem");
				// Get out since without this we can't go or tell anyone
				return;
			}

			// Set the local resources
			if (useCmdFile) {
				try {
					Vector<CharSequence> vargs = new Vector<CharSequence>(
							5);
					// Set executable command
					LOG.info("run: Writing command to " + cmdFilePath.toString());
					// create overwrites an existing file at this path.
					outStream = defaultFS.create(cmdFilePath);
					outWriter = new OutputStreamWriter(outStream);
					// The command file is built with unescapeUnicode alone, without the escapeJava
					// step used for inline commands.
					vargs.add(unescapeUnicode(shellCommand));
					vargs.add(unescapeUnicode(shellArgs));
					// Construct final command
					StringBuilder command = new StringBuilder();
					for (CharSequence str : vargs) {
						command.append(str).append(" ");
					}
					outWriter.write(command.toString());
					outWriter.close();
					outWriter = null;
					outStream.close();
					outStream = null;
					// Make file read executable
					FsPermission perms = new FsPermission(FsAction.ALL, FsAction.READ_EXECUTE,
							FsAction.READ_EXECUTE);
					// The mode is rwxr-xr-x, so the container user can read and run the script.
					defaultFS.setPermission(cmdFilePath, perms);
					// The file is deleted when this FileSystem is closed, i.e. when the AM ends,
					// not when the container does.
					defaultFS.deleteOnExit(cmdFilePath);
					// Set this up as a local file
					LocalResource cmdResource = Records.newRecord(LocalResource.class);
					// The status is read after close and setPermission, so the size and timestamp
					// match the stored file. YARN localization checks both.
					FileStatus fileStatus = defaultFS.getFileStatus(cmdFilePath);
					if (fileStatus != null) {
						cmdResource.setType(LocalResourceType.FILE);
						cmdResource.setVisibility(LocalResourceVisibility.APPLICATION);
						cmdResource.setResource(ConverterUtils.getYarnUrlFromPath(fileStatus.getPath()));
						cmdResource.setTimestamp(fileStatus.getModificationTime());
						cmdResource.setSize(fileStatus.getLen());
						// This link name must match the "./jobCmd.sh" used in the command below.
						localResources.put("jobCmd.sh", cmdResource);
					}
				} catch (IOException e) {
					LOG.error("run: Could not create command file " + cmdFilePath.toString());
					// Without the command file there is nothing to launch
					return;
				} finally {
					try {
						if (outWriter != null) {
							outWriter.close();
						}
						if (outStream != null) {
							outStream.close();
						}
					} catch (Exception e) {
						// ignore - trying to close and maybe it was never created
					}
				}
			}
			// See if there is a Kerberos credential cache for us in the file
			// system. If we find it, we make it a resource and renew it before
			// the job command runs.
			Path krb5FilePath = new Path("/tmp/SASGrid/krb5cc_" + appAttemptID.getApplicationId());
			try {
				LocalResource krb5Resource = Records.newRecord(LocalResource.class);
				// getFileStatus throws FileNotFoundException for a missing path. A missing cache
				// file therefore falls to the catch, and no kinit is added.
				FileStatus fileStatus = defaultFS.getFileStatus(krb5FilePath);
				if (fileStatus != null) {
					defaultFS.deleteOnExit(krb5FilePath);
					LOG.info("run: kerberos file      is " + fileStatus.getLen() + " bytes long");
					LOG.info("run: kerberos path      is " + fileStatus.getPath());
					LOG.info("run: kerberos yarn path is " + ConverterUtils.getYarnUrlFromPath(fileStatus.getPath()));
					krb5Resource.setType(LocalResourceType.FILE);
					krb5Resource.setVisibility(LocalResourceVisibility.APPLICATION);
					krb5Resource.setResource(ConverterUtils.getYarnUrlFromPath(fileStatus.getPath()));
					krb5Resource.setTimestamp(fileStatus.getModificationTime());
					krb5Resource.setSize(fileStatus.getLen());
					localResources.put("krb5cc_sasgrid", krb5Resource);
					// shellEnv is the shared AM map, so this entry stays set for every later
					// launch as well.
					shellEnv.put("KRB5CCNAME", "FILE:./krb5cc_sasgrid");
					needKinit = true;
				}
			} catch (IOException e) {
				LOG.error("run: Could not find KRB5 CC file " + krb5FilePath.toString() + "; KRB5CCNAME will not be set");
			}

			// Both the command file and the credential cache must be in the map before this call.
			ctx.setLocalResources(localResources);

			// Set the env variables to be setup in the env where the command
			// will be run
			ctx.setEnvironment(shellEnv);

			// Set the necessary command to execute on the allocated container
			Vector<CharSequence> vargs = new Vector<CharSequence>(5);
			if (needKinit) {
				// The cache path is made absolute with $PWD, and the cache is renewed before the
				// job command. The trailing ';' separates this from the command that follows.
				vargs.add("export KRB5CCNAME=$PWD/krb5cc_sasgrid;kinit -R;");
			}

			// Set executable command, if there is no cmd file
			if (!useCmdFile) {
				// Turn escaped unicode into chars, escape for Java, then unescape
				// the resulting unicode escapes again.
				vargs.add(unescapeUnicode(StringEscapeUtils.escapeJava(unescapeUnicode(shellCommand))));
				vargs.add(unescapeUnicode(StringEscapeUtils.escapeJava(unescapeUnicode(shellArgs))));
			} else {
				vargs.add("./jobCmd.sh");
			}

			// Add log redirect params
			vargs.add("1><LOG_DIR>/stdout");
			vargs.add("2><LOG_DIR>/stderr");

			// Get final commmand
			StringBuilder command = new StringBuilder();
			// Each part is followed by a space, so the parts join into a single shell line.
			for (CharSequence str : vargs) {
				command.append(str).append(" ");
			}

			LOG.info("run: Running command: " + command.toString());
			List<String> commands = new ArrayList<String>();
			commands.add(command.toString());
			ctx.setCommands(commands);
			// shown on the web page
			webInfo.setCommandLine(command.toString());

			// Set up tokens for the container too.
			ctx.setTokens(allTokens.duplicate());
			// The container must be registered before the start call. Otherwise onContainerStarted
			// cannot find it to record the execution host.
			containerListener.addContainer(container.getId(), container);
			nmClientAsync.startContainerAsync(container, ctx);
		}
	}

	/**
	 * Setup the request that will be sent to the RM for the container ask.
	 * 
	 * @return the setup ResourceRequest to be sent to RM
	 */
	private ContainerRequest setupContainerAskForRM() {
		// Set up resource type requirements
		// For now, memory and CPU are supported so we set memory and cpu requirements
		// make sure we aren't asking for too much, and adjust accordingly
		if (appMemory > maxMemory) {
			LOG.info("setupContainerAskForRM: Container memory specified above max threshold of cluster."
					+ " Using max value., specified="
					+ appMemory
					+ ", max=" + maxMemory);
			// The clamp writes back to the field, so later re-asks use the lowered value. webInfo
			// keeps the value as requested.
			appMemory = maxMemory;
		}

		if (appVCores > maxCores) {
			LOG.info("setupContainerAskForRM: Container cores specified above max threshold of cluster."
					+ " Using max value., specified="
					+ appVCores
					+ ", max=" + maxCores);
			appVCores = maxCores;
		}

		Resource capability = Records.newRecord(Resource.class);
		capability.setMemory(appMemory);
		capability.setVirtualCores(appVCores);

		Priority pri = Records.newRecord(Priority.class);
		// Every ask uses the same priority.
		pri.setPriority(1);
		// relax locality only when no acceptable hosts were given
		boolean relaxLocality = (appHosts == null);

		// With hosts given, locality is strict and the RM only places the container on one of
		// them. With no hosts, appHosts is null and any node will do.
		ContainerRequest request = new ContainerRequest(capability, appHosts, null, pri,
				relaxLocality);
		LOG.info("setupContainerAskForRM: Requested container ask: " + request.toString());
		return request;
	}

	// a thread for the little web app in there
	private class WebAppThread extends Thread {
		private final AppMaster master;
		private boolean portValid = false;

		public WebAppThread(AppMaster master) {
			this.master = master;
		}

		@Override
		public void run() {
			try {
				LOG.info("WebAppThread.run: Thread starting");
				// Start the web app that shows what is going on
				appMasterHostname = InetAddress.getLocalHost().getCanonicalHostName();
				webInfo.setMasterHost(appMasterHostname);
				LOG.info("WebAppThread.run: host name is " + appMasterHostname);
				// the web app built for the Hadoop line we run on (SASGridWebApp2 or SASGridWebApp3)
				SASGridWebApp app = (SASGridWebApp) Class.forName(SASGridWebApp.class.getName()
						+ VersionInfo.getVersion().charAt(0)).newInstance();
				// The class loaded above is named from the Hadoop version's first character, e.g.
				// "2.7.3" selects suffix 2. It needs a public no-argument constructor, and any
				// failure lands in the catch below.
				app.setInfo(master, LOG);
				// Port 0 with findPort set lets the server pick a free port. The real port is read
				// back from the listener.
				webApp = WebApps
						.$for(app)
						.at(appMasterHostname, 0, true)
						.with(new Configuration(false))
						.start();
				webAppPort = webApp.getListenerAddress().getPort();
				LOG.info("WebAppThread.run: web app running, port is " + webAppPort);

				// Based on the portnumber information above, fill in some URL info to
				// get people where they need to go to find our tracking app and info.
				appMasterTrackingUrl = "http://" + appMasterHostname + ":"
						+ Integer.toString(webAppPort) + "/SASGrid";
				// appMasterHostname and appMasterTrackingUrl must both be set before portValid,
				// because registration reads them right after the wait ends.
				LOG.info("WebAppThread.run: appMasterTrackingUrl is " + appMasterTrackingUrl);
				// This monitor is the thread object itself, and startWebAppThread waits on it.
				synchronized (this) {
					portValid = true; // tell sync call it can proceed
					notify(); // let sync code run
				}
				// This blocks for the life of the web app, so this thread only ends when it stops
				// or fails.
				webApp.joinThread();
				LOG.info("WebAppThread.run: exit at" + new Date().toString());
			} catch (Exception e) {
				// A failure ends the thread, which wakes the waiter in startWebAppThread with
				// portValid still false.
				LOG.error("WebAppThread.run: exception: " + e.getMessage());
				e.printStackTrace();
			}
		}

		public void startWebAppThread() throws IOException {
			LOG.info("startWebAppThread: Enter");
			try {
				start(); // kick off the thread
				// we need port before we can register, so we need to
				// wait on thread here; its end, should it fail first, wakes the wait too (as in join)
				synchronized (this) {
					// The loop guards against spurious wakeups and stops when the thread has died.
					while (!portValid && isAlive()) {
						wait();
					}
				}
				// If the thread ended without a port, registration cannot go ahead.
				if (!portValid) {
					throw new IOException("web app did not start");
				}
			} catch (InterruptedException e) {
				LOG.error("startWebAppThread: wait for web app interrupted");
			}
			LOG.info("startWebAppThread: Exit, port=" + webAppPort);
		}

		public void stopWebAppThread() {
			LOG.info("stopWebAppThread: Enter");
			webApp.stop();
			LOG.info("stopWebAppThread: Exit");
		}
	}

	/**
	 * Tracks the information presented on the Web page for an instance of
	 * this application.
	 */
	protected class WebInfo {
		/**
		 * These are placeholders until init fills them in.
		 */
		private int appMemory = 0;
		private int appVCores = 1;
		private int appRunlimit = 0;
		private int appRetries = 0;
		private String[] possibleHosts = null;
		private String masterHost = null;
		private String executionHost = null;
		private String commandLine = null;

		public void setAppMemory(int appMemory) {
			this.appMemory = appMemory;
		}

		public int getAppMemory() {
			return this.appMemory;
		}

		public void setAppVCores(int appVCores) {
			this.appVCores = appVCores;
		}

		public int getAppVCores() {
			return this.appVCores;
		}

		public void setRunlimit(int runLimit) {
			this.appRunlimit = runLimit;
		}

		public int getRunlimit() {
			return this.appRunlimit;
		}

		public void setRetries(int retries) {
			this.appRetries = retries;
		}

		public int getRetries() {
			return this.appRetries;
		}

		public void setPossibleHosts(String[] possibleHosts) {
			this.possibleHosts = possibleHosts;
		}

		public String[] getPossibleHosts() {
			return this.possibleHosts;
		}

		public void setMasterHost(String masterHost) {
			this.masterHost = masterHost;
		}

		public String getMasterHost() {
			return this.masterHost;
		}

		public void setExecutionHost(String executionHost) {
			this.executionHost = executionHost;
		}

		public String getExecutionHost() {
			return this.executionHost;
		}

		public void setCommandLine(String cmd) {
			this.commandLine = cmd;
		}

		public String getCommandLine() {
			return this.commandLine;
		}
	}

	// Little helper method to dump out glop for debug
	private void dumpOutDebugInfo() {

		LOG.info("dumpOutDebugInfo: Shell args=" + shellArgs);

		Map<String, String> envs = System.getenv();
		// The environment is sorted by key so the debug log is stable between runs.
		Map<String, String> sortedEnvVars = new TreeMap<String, String>(envs);
		for (Map.Entry<String, String> env : sortedEnvVars.entrySet()) {
			LOG.info("dumpOutDebugInfo: System env: key=" + env.getKey() + ", val="
					+ env.getValue());
		}

		String cmd = "ls -al";
		Runtime run = Runtime.getRuntime();
		Process pr = null;
		try {
			pr = run.exec(cmd);
			// The listing is read only after the process exits.
			pr.waitFor();

			BufferedReader buf = new BufferedReader(new InputStreamReader(
					pr.getInputStream()));
			String line = "";
			while ((line = buf.readLine()) != null) {
				LOG.info("dumpOutDebugInfo: System CWD content: " + line);
			}
			buf.close();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Decode arguments over the wire into strings
	 * 
	 * @param passedShellArgs the args passed from the launcher
	 */
	private String decodeArgs(String passedShellArgs) {
		// Encoded characters use the syntax % + two hex digits per UTF8
		// byte, e.g. %C3%A9.

		StringBuffer newArgStr = new StringBuffer();
		// Each run of consecutive %XX groups is gathered into one byte array before decoding, so a
		// multi-byte UTF-8 character decodes as a whole. For example, "a%C3%A9b" yields the bytes
		// C3 A9, which decode to "é", giving "aéb".
		for (int i = 0; i < passedShellArgs.length(); i++) {
			char c = passedShellArgs.charAt(i);
			if (c == '%') {
				// % flags a encoded char
				// get a byte array large enough to hold the bytes that could be in
				// an encoded arg. In practice the array will never be full.
				byte utf8Bytes[] = new byte[passedShellArgs.length()];

				// The buffer was sized to the whole input length. Each byte takes three input
				// characters, so pos never goes beyond a third of that length.
				int pos = 0;
				do {
					StringBuffer byteValStr = new StringBuffer(); // holds the two hex digits
					i++;  // hop past the %
					// A '%' with fewer than two characters after it makes charAt throw
					// StringIndexOutOfBoundsException. Nothing here catches it, so init fails and
					// main exits with 1.
					byteValStr.append(passedShellArgs.charAt(i)); // get 1.char
					i++; // hop past the first char
					byteValStr.append(passedShellArgs.charAt(i)); // get 2.char
					LOG.info("decodeArgs: Decoding byte string " + byteValStr.toString());
					// parseInt yields 0 to 255 for two hex digits, and the cast keeps the low
					// eight bits, so "C3" (195) is stored as the byte -61. Non-hex digits throw
					// NumberFormatException out of init.
					utf8Bytes[pos++] = (byte) Integer.parseInt(byteValStr.toString(), 16);
					i++; // step to the char after this encoded byte
				} // if next char is %, there is more to get
				while (i < passedShellArgs.length() && passedShellArgs.charAt(i) == '%');
				// At this point i already sits on the first character after the run. The for
				// loop's i++ would skip that character without this step back.
				i--; // the for loop steps past the last decoded char
				try {
					// copy only the pos bytes that were filled so the string
					// gets no trailing nulls from the over allocation
					byte byteStr[] = new byte[pos];
					for (int j = 0; j < pos; j++) {
						byteStr[j] = utf8Bytes[j];
					}
					// Malformed UTF-8 sequences are replaced with U+FFFD by the String constructor
					// rather than raising an error.
					newArgStr.append(new String(byteStr, "UTF8"));
				} catch (UnsupportedEncodingException e) {
					LOG.info("decodeArgs: Cannot convert character in arg string");
				}
			} else {
				// non-% char, add it to out new args.
				newArgStr.append(c);
			}
		}
		return newArgStr.toString();
	}

	// method to get unicode back out of the escaped strings
	private String unescapeUnicode(String inputString) {
		// Replaces each \\u + four hex digits with the character it names.

		StringBuffer newArgStr = new StringBuffer(inputString);
		LOG.info("unescapeUnicode: InputString = '" + inputString + "'");
		int startIndex = 0;
		do {
			startIndex = newArgStr.indexOf("\\u", startIndex);
			if (startIndex > newArgStr.length() - 6) {
				startIndex = -1; // no room left for four hex digits, here or further on
			}
			if (startIndex >= 0) {
				String charValStr = newArgStr.substring(startIndex + 2, startIndex + 6);
				LOG.info("unescapeUnicode: Found possible UNICODE at " + startIndex);
				LOG.info("unescapeUnicode: UNICODE value is " + charValStr);
				try {
					int charVal = Integer.parseInt(charValStr, 16);
					char newChar = (char) charVal;
					LOG.info("unescapeUnicode: UNICODE value is " + charVal);
					LOG.info("unescapeUnicode: Char is '" + newChar + "'");
					// Six characters are replaced by one, so the buffer shrinks by five.
					newArgStr.delete(startIndex, startIndex + 6);
					newArgStr.insert(startIndex, newChar);
					// Scanning resumes after the inserted character. A decoded backslash is
					// therefore never read as the start of a new escape.
					startIndex++;
					LOG.info("unescapeUnicode: new Str is '" + newArgStr.toString() + "'");
				} catch (NumberFormatException e) {
					startIndex++;
				}
			}
		} while (startIndex != -1);

		LOG.info("unescapeUnicode: outputString = '" + newArgStr.toString() + "'");
		return newArgStr.toString();
	}
}
