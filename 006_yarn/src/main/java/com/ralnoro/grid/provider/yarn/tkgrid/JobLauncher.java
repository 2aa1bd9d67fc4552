package com.ralnoro.grid.provider.yarn.tkgrid;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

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
import org.apache.hadoop.fs.permission.FsAction;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.io.DataOutputBuffer;
import org.apache.hadoop.security.Credentials;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.security.token.Token;
import org.apache.hadoop.yarn.api.protocolrecords.GetNewApplicationResponse;
import org.apache.hadoop.yarn.api.records.ApplicationId;
import org.apache.hadoop.yarn.api.records.ApplicationSubmissionContext;
import org.apache.hadoop.yarn.api.records.ContainerLaunchContext;
import org.apache.hadoop.yarn.api.records.LocalResource;
import org.apache.hadoop.yarn.api.records.LocalResourceType;
import org.apache.hadoop.yarn.api.records.LocalResourceVisibility;
import org.apache.hadoop.yarn.api.records.NodeReport;
import org.apache.hadoop.yarn.api.records.NodeState;
import org.apache.hadoop.yarn.api.records.Priority;
import org.apache.hadoop.yarn.api.records.Resource;
import org.apache.hadoop.yarn.api.records.YarnClusterMetrics;
import org.apache.hadoop.yarn.client.api.InvalidContainerRequestException;
import org.apache.hadoop.yarn.client.api.YarnClient;
import org.apache.hadoop.yarn.client.api.YarnClientApplication;
import org.apache.hadoop.yarn.conf.YarnConfiguration;
import org.apache.hadoop.yarn.exceptions.YarnException;
import org.apache.hadoop.yarn.util.ConverterUtils;
import org.apache.hadoop.yarn.util.Records;

/**
 * JobLauncher submits the grid application master to YARN.
 * <p>
 * It opens a server socket, submits the application master with the list of
 * hosts that have a running node manager, then waits for the application
 * master to connect back and report READY or TERMINATING.
 */
public class JobLauncher {

	//static variables
	private final static Log Logger = LogFactory.getLog(JobLauncher.class);

	//private static data
	private static final String CLI_ARG_HOSTLIST = "hostlist";
	private static final String CLI_ARG_CORES = "cores";
	private static final String CLI_ARG_MEMORY = "memory";
	private static final String CLI_ARG_PRIORITY = "priority";
	private static final String CLI_ARG_QUEUE = "queue";
	private static final String CLI_ARG_JOBNAME = "jobname";
	private static final String CLI_ARG_LOG_CONFIG_FILE = "log4j_file";
	private static final String CLI_ARG_TIMEOUT = "timeout";
	private static final String CLI_ARG_HOSTNAME = "hostname";
	private static final String CLI_ARG_FILESINHDFS = "usehdfs";
	private static final String CLI_ARG_JARFILEPATH = "jarfile";
	private static final String CLI_ARG_MASTERDEBUG = "dbgmaster";
	private static final String CLI_ARG_MASTERDEBUGPORT = "dbgport";
	private static final String CLI_ARG_MASTERJAVAMEM = "javaMem";
	private static final String CLI_ARG_MASTERMEM = "masterMem";
	private static final String CLI_ARG_HELP = "help";

	//data members
	private String hostFile;
	private String queue;
	private String jobName;
	private String logConfigFile;
	private String hostName;
	private boolean filesInHDFS;
	/**
	 * Milliseconds; 0 means wait without limit.
	 */
	private int timeout;
	private String jarFilePath;
	private boolean debugMaster;
	private String debugPort;
	private int cores;
	private int memory;
	private int priority;
	private int javaMem;
	private int masterMem;
	private Configuration conf;
	/**
	 * Set once the master closes the connection; it ends the wait loop.
	 */
	private boolean clientDead;

	{
		conf = new Configuration();
		clientDead = false;
	}


	/**
	 * Main run function for the client
	 *
	 * @param args	Command line arguments passed to the JobLauncher
	 */
	public static void main(String[] args)
	{
		JobLauncher launcher = null;
		try {
			launcher = new JobLauncher();
			launcher.init(args);
			if (launcher.hostFile == null) return;	//-help printed the usage, nothing to submit
			launcher.openSocket();
			launcher.submit();
			// This is reached only after a connection, since waitForConnection otherwise throws.
			if (launcher.waitForConnection()) {
				launcher.waitForReadyOrDie();
			}
		}
		catch (Exception e) {
			Logger.error("main: Unhandled exception: "+e.getMessage());
			e.printStackTrace();
		}
		finally {
			if (launcher != null) launcher.terminate();
		}
	}

	//members
	private YarnClient yarnClient = YarnClient.createYarnClient();
	private ServerSocket serverSocket;
	private Socket clientSocket;
	private BufferedReader clientSocketReader;
	private int serverPort;


	/**
	 * Initialize the members of the JobLauncher class
	 *
	 * @param	args a String array passed into main which will be parsed for job details
	 *
	 * @throws ParseException
	 * @throws YarnException
	 * @throws IOException
	 */
	public void init(String[] args) throws YarnException, IOException, ParseException
	{
		Logger.trace("init: Enter");

		Logger.info("init: java.security.auth.login.config="+System.getProperty("java.security.auth.login.config"));
		Logger.info("init: java.security.krb5.conf        ="+System.getProperty("java.security.krb5.conf"));
		Logger.info("init: KRB5CCNAME                     ="+System.getenv("KRB5CCNAME"));
		Logger.info("init: KRB5_CONFIG                    ="+System.getenv("KRB5_CONFIG"));

		//parse command line
		try {
			//setup CLI Options block
			Options opts = new Options();
			opts.addOption(CLI_ARG_HOSTLIST, true, "File path to file that contains the list of hosts to run on");
			opts.addOption(CLI_ARG_CORES, true, "Number of cores to allocate per host");
			opts.addOption(CLI_ARG_MEMORY, true, "Amount of physical memory to allocate per host");
			opts.addOption(CLI_ARG_PRIORITY, true, "Application Priority. Default 0");
			opts.addOption(CLI_ARG_QUEUE, true, "Queue that application was submitted to. Default is 'default'");
			opts.addOption(CLI_ARG_JOBNAME, true, "Name of job as it appears in the Resource Manager. Default is 'SAS High Performance Grid'");
			opts.addOption(CLI_ARG_LOG_CONFIG_FILE, true, "Logging configuration file");
			opts.addOption(CLI_ARG_TIMEOUT, true, "Connection in milliseconds. Default is no timeout");
			opts.addOption(CLI_ARG_HOSTNAME, true, "Name of host to use for the Application Master to connect back. Default is what is returned by TCPIP");
			opts.addOption(CLI_ARG_FILESINHDFS, false, "Copy files to HDFS in /user/<username>/SASGrid for all nodes to use. Default assumes localized files are available to all nodes at current location");
			opts.addOption(CLI_ARG_JARFILEPATH, true, "Filepath of AppMaster jar file as it exists in the cluster if running copy has a different path");
			opts.addOption(CLI_ARG_MASTERDEBUG, false, "Turn on Java remote debugging at the master");
			opts.addOption(CLI_ARG_MASTERDEBUGPORT, true, "If remote debugging is enabled, this specifies the port to use. Defaults to 11716");
			opts.addOption(CLI_ARG_MASTERJAVAMEM, true, "Megabytes of Java memory to put on the application master command line. Defaults to 500");
			opts.addOption(CLI_ARG_MASTERMEM, true, "Megabytes of memory to request for the application master. Defaults to 500.");
			opts.addOption(CLI_ARG_HELP, false, "Print usage");

			//parse the CommandLine
			CommandLine cliParser = new GnuParser().parse(opts, args);

			//decide if a validation error occurred
			if (args.length == 0) {
				HelpFormatter fmt = new HelpFormatter();
				fmt.printHelp("SAS YARN Job Launcher", opts);
				throw new IllegalArgumentException("No args specified for SAS Tkgrid YARN Job Launcher to initialize");
			}

			//decide if help should be printed out
			if (cliParser.hasOption(CLI_ARG_HELP)) {
				HelpFormatter fmt = new HelpFormatter();
				fmt.printHelp("SAS YARN Job Launcher", opts);
				return;
			}

			//read CLI options
			hostFile = cliParser.getOptionValue(CLI_ARG_HOSTLIST, "");
			queue = cliParser.getOptionValue(CLI_ARG_QUEUE, "default");
			jobName = cliParser.getOptionValue(CLI_ARG_JOBNAME, "SAS High Performance Grid");
			logConfigFile = cliParser.getOptionValue(CLI_ARG_LOG_CONFIG_FILE,"");
			// The application master connects back to this name on serverPort, so the name must
			// resolve from the cluster nodes. By default it is the canonical name of the local
			// host.
			hostName = cliParser.getOptionValue(CLI_ARG_HOSTNAME, InetAddress.getLocalHost().getCanonicalHostName());
			jarFilePath = cliParser.getOptionValue(CLI_ARG_JARFILEPATH, "");
			debugPort = cliParser.getOptionValue(CLI_ARG_MASTERDEBUGPORT, "11716");
			filesInHDFS = cliParser.hasOption(CLI_ARG_FILESINHDFS);
			debugMaster = cliParser.hasOption(CLI_ARG_MASTERDEBUG);
			// A non-numeric value throws NumberFormatException. It is not caught below and reaches
			// main.
			this.cores = Integer.parseInt(cliParser.getOptionValue(CLI_ARG_CORES,"1"));
			this.memory = Integer.parseInt(cliParser.getOptionValue(CLI_ARG_MEMORY,"1024"));
			this.priority = Integer.parseInt(cliParser.getOptionValue(CLI_ARG_PRIORITY,"0"));
			// The option is read as seconds and stored as milliseconds, so 30 becomes 30000. 0
			// stays 0, which waitForConnection and waitForReadyOrDie both treat as no limit. A
			// value above 2147483 overflows the int product.
			this.timeout = 1000 * Integer.parseInt(cliParser.getOptionValue(CLI_ARG_TIMEOUT,"0"));
			this.javaMem = Integer.parseInt(cliParser.getOptionValue(CLI_ARG_MASTERJAVAMEM,"500"));
			this.masterMem = Integer.parseInt(cliParser.getOptionValue(CLI_ARG_MASTERMEM,"500"));
			int timeout = 1000 * Integer.parseInt(cliParser.getOptionValue(CLI_ARG_TIMEOUT,"0"));

			//write out details
			Logger.info("main: hostFile      is "+ hostFile);
			Logger.info("main: cores         is "+ this.cores);
			Logger.info("main: memory        is "+ this.memory);
			Logger.info("main: priority      is "+this.priority);
			Logger.info("main: queue         is "+ this.queue);
			Logger.info("main: jobName       is "+ this.jobName);
			Logger.info("main: logConfigFile is "+this.logConfigFile);
			Logger.info("main: hostName      is "+ this.hostName);
			Logger.info("main: jarFilePath   is "+ this.jarFilePath);
			Logger.info("main: debugPort     is "+ this.debugPort);
			Logger.info("main: javaMem       is "+ this.javaMem);
			Logger.info("main: masterMem     is "+ this.masterMem);
			Logger.info("main: filesInHDFS   is "+ this.filesInHDFS);
			Logger.info("main: debugMaster   is "+ this.debugMaster);
			Logger.info("main: timeout       is "+ timeout);

			//create startup configuration
			this.conf.addResource("yarn-site.xml");
			this.conf.addResource("hdfs-site.xml");

			//initialize Yarn client
			yarnClient.init(this.conf);
			yarnClient.start();

			//get some general info from the cluster
			YarnClusterMetrics clusterMetrics = yarnClient.getYarnClusterMetrics();
			Logger.info("init: Got Cluster metric info from ASM, numNodeManagers="+clusterMetrics.getNumNodeManagers());
		}
		catch (ParseException e) {
			Logger.error("init: ParseException: "+e.getMessage());
			throw e;
		}
		catch (YarnException e) {
			Logger.error("init: YarnException: "+e.getMessage());
			throw e;
		}
		catch (IOException e) {
			Logger.error("init: IOException: "+e.getMessage());
			throw e;
		}
		Logger.trace("init: Exit");
	}

	/**
	 * main calls this on every path, including when init fails before either socket exists, so
	 * each resource is null-checked.
	 */
	public void terminate()
	{
		Logger.trace("terminate: Enter");
		try {
			if(clientSocket != null)clientSocket.close();
			if(serverSocket != null)serverSocket.close();
			if(yarnClient != null)yarnClient.close();
		}
		catch(IOException e)
		{
			//ignored
		}
		Logger.trace("terminate: Exit");
	}

	/**
	 * Submits the application master to YARN
	 *
	 * @throws YarnException
	 * @throws IOException
	 */
	public void submit() throws YarnException, IOException
	{
		ApplicationId appId = null;
		Logger.trace("submit: Enter");

		try {
			FileSystem defaultFS = FileSystem.get(conf);

			//read the host list file
			List<String> hostList = new ArrayList<String>();
			String log4jPath = null;
			boolean hostAdded = false;
			if (hostFile.isEmpty()) {
				Logger.error("submit: missing host list file parameter.");
				throw new InvalidParameterException("missing host list file parameter");
			}

			//check that the host file exists
			File hostListFile = new File(hostFile);
			if (!hostListFile.exists()) {
				Logger.error("submit: host list file "+hostListFile.getCanonicalPath()+" does not exist.");
				throw new InvalidParameterException("missing host list file");
			}

			//read the file
			BufferedReader br = new BufferedReader(new FileReader(hostListFile));
			String line;
			// Lines are kept exactly as read. Matching later uses only the text before the first
			// dot.
			while ((line = br.readLine()) != null){
				hostList.add(line);
			}
			br.close();

			//retrieve list of all nodes and keep the running ones
			List<NodeReport> nodeInfo = yarnClient.getNodeReports();
			Map<String,String> nodeMap = new HashMap<String,String>();
			Logger.debug("submit: there are "+nodeInfo.size()+" node managers in the cluster");
            for(NodeReport node : nodeInfo){
               Logger.debug("submit: node "+node.getNodeId()+" has status "+node.getNodeState());
				if (node.getNodeState() == NodeState.RUNNING) {
					// A NodeId prints as host:port. For example, "node1.example.com:8041" gives
					// fullName "node1.example.com" and shortName "node1". A host without a dot
					// maps to itself. Two nodes with the same short name keep only the later one.
					String nodeName = node.getNodeId().toString();
					int domainIndex = nodeName.indexOf('.');
					int portIndex = nodeName.indexOf(':');
					String fullName = nodeName.substring(0,portIndex);
					String shortName = (domainIndex >= 0) ? nodeName.substring(0, domainIndex) : fullName;
					Logger.debug("submit: node "+node.getNodeId()+" is being added to map "+ shortName +" to "+fullName);
					nodeMap.put(shortName, fullName);
				}
            }
			if (nodeMap.isEmpty()){
				Logger.error("submit: there are no node managers to run jobs.");
				throw new InvalidParameterException("no node managers for jobs");
			}

			// Get a new application id
			YarnClientApplication clientApp = yarnClient.createApplication();
			GetNewApplicationResponse newApp = clientApp.getNewApplicationResponse();
			ApplicationId appID = newApp.getApplicationId();
			Logger.info("submit: ApplicationID is "+appID);

			// Set memory and cores for the AM based on cluster capabilities
			int maxMem = newApp.getMaximumResourceCapability().getMemory();
			int maxCores = newApp.getMaximumResourceCapability().getVirtualCores();
			Logger.info("submit: Max memory per container allowed in this cluster is "+maxMem+" MB");
			Logger.info("submit: Max cores per container allowed in this cluster is  "+maxCores);
			if (this.masterMem > maxMem) {
				Logger.info("submit: AM memory specified above max threshold of cluster. Using max value., specified="+this.masterMem+", max="+maxMem);
				masterMem = maxMem;
			}
			if (this.javaMem > maxMem) {
				Logger.info("submit: AM Java memory specified above max threshold of cluster. Using max value., specified="+this.javaMem+", max="+maxMem);
				javaMem = maxMem;
			}
			//verify that requested memory is not greater than available memory per container in cluster
			if (this.memory > maxMem)
			{
				Logger.error("submit: Requested memory greater than max container memory,, specified="+this.memory+", max="+maxMem);
				throw new InvalidParameterException("requested memory greater than maximum container memory");
			}

			//verify that the desired number of cores is not greater than cores per container in cluster
			if (this.cores > maxCores) {
				Logger.error("submit: Requested number of cores is greater than max cores per container,, specified="+this.cores+", max="+maxCores);
				throw new InvalidParameterException("requested number of cores greater than maximum allowed container cores");
			}

			// Create launch context for app master
			ContainerLaunchContext amContainer = Records.newRecord(ContainerLaunchContext.class);

			//get the path on the filesystem for this loaded class
			if (this.jarFilePath.isEmpty()) {
				// The code-source location is URL-encoded, so a path such as "/opt/my%20dir/x.jar"
				// is decoded to "/opt/my dir/x.jar".
				String appJarPathEncoded = JobLauncher.class.getProtectionDomain().getCodeSource().getLocation().getPath();
				this.jarFilePath = URLDecoder.decode(appJarPathEncoded, "UTF-8");
			}

			Logger.info("submit: Using jar file "+this.jarFilePath);
			//upload the jar to the distributed file system
			//if config option to create a copy in HDFS for the nodes
			String appJarPath;
			String appJarClassPath;
			if (filesInHDFS)
			{
			   Logger.info("submit: Copying jar to HDFS");

			   Map<String, LocalResource> localResources = new HashMap<String, LocalResource>();
			   // Every user shares one staging directory, <default FS URI>/tmp/SASGrid.
			   Path appDir = new Path(defaultFS.getUri().toString()+"/tmp", "SASGrid");
			   Logger.debug("submit: FileSystem URI is "+defaultFS.getUri().toString());
			   Logger.debug("submit: using directory "+appDir.toString());

			   //check to see if the application directory exist.  If not, create it.
			   if(!defaultFS.exists(appDir)) {
				   Logger.debug("submit: creating directory "+appDir.toString());
				   // mkdirs applies the umask to the requested mode, so setPermission sets
				   // rwxrwxrwx again. This happens only when the directory is created; an existing
				   // directory keeps its mode.
				   defaultFS.mkdirs(appDir, new FsPermission(FsAction.ALL, FsAction.ALL, FsAction.ALL));
				   defaultFS.setPermission(appDir, new FsPermission(FsAction.ALL, FsAction.ALL, FsAction.ALL));
			   }

			   //stage in the application master jar, the user's own: named for the user, and run only if the user owns it
			   Path appJarSrc = new Path(this.jarFilePath);
			   File jarFile = new File(this.jarFilePath);
			   String user = UserGroupInformation.getCurrentUser().getShortUserName();
			   // The name carries the user, the local modification time and the length. An
			   // unchanged jar reuses its staged copy, and a changed one gets a new name. For
			   // example, user u1, time 1234 and length 52310 give
			   // sas.grid.provider.yarn.u1.1234.52310.jar.
			   Path appJarDst = new Path(appDir, "sas.grid.provider.yarn."+user+"."+jarFile.lastModified()+"."+jarFile.length()+".jar");
			   Logger.debug("submit: app master jar source is      "+appJarSrc);
			   Logger.debug("submit: app master jar destination is "+appJarDst);
			   if (!defaultFS.exists(appJarDst)) {
				  try {
					  defaultFS.copyFromLocalFile(false, true, appJarSrc, appJarDst);
				  }
				  catch (IOException e) {
					  Logger.error("submit: cannot copy app master jar. Reason="+e.getMessage());
					  Logger.error("submit: cannot copy app master jar. Cause ="+(e.getCause() != null ? e.getCause().getMessage() : null));
					  // A failed copy still counts if the destination exists afterwards, as when
					  // another run copied the same name between the check and the copy.
					  if (!defaultFS.exists(appJarDst)){
						  throw e;
					  }
				  }
			   }

			   //initialize the Hadoop resources for the upload
			   LocalResource jarResource = Records.newRecord(LocalResource.class);
			   FileStatus appJarStatus = defaultFS.getFileStatus(appJarDst);
			   // Anyone may write in the shared directory, so the staged jar is used only if the
			   // current user owns it.
			   if (!appJarStatus.getOwner().equals(user)) {
				   throw new IOException("app master jar "+appJarDst+" is owned by "+appJarStatus.getOwner()+", not "+user);
			   }
			   Logger.debug("submit: jar timestamp is  "+appJarStatus.getModificationTime());
			   Logger.debug("submit: jar len is        "+appJarStatus.getLen());
			   Logger.debug("submit: jar URL is        "+ConverterUtils.getYarnUrlFromPath(appJarDst));
			   jarResource.setType(LocalResourceType.FILE);
			   jarResource.setVisibility(LocalResourceVisibility.APPLICATION);
			   jarResource.setResource(ConverterUtils.getYarnUrlFromPath(appJarDst));
			   // Timestamp and size come from the HDFS file, not the local one. The NodeManager
			   // refuses to localize a resource whose values differ.
			   jarResource.setTimestamp(appJarStatus.getModificationTime());
			   jarResource.setSize(appJarStatus.getLen());
			   localResources.put("AppMaster.jar",  jarResource);
			   // Only the path part is passed on, as the master's --jarFile argument.
			   appJarPath = Path.getPathWithoutSchemeAndAuthority(appJarDst).toString();
			   appJarClassPath = "./*";
			   //if log4j file defined, then stage in log4j file
			   if (!logConfigFile.isEmpty()) {
				  //get the path to log4j properties file
				  Path log4jSrc = new Path(logConfigFile);
				  File logFile = new File(logConfigFile);
				  // Named the same way as the jar. A failed copy here is not fatal: the file is
				  // added only if it exists and the user owns it. Otherwise log4jPath stays null
				  // and the class path gets no log4j entry.
				  Path log4jDst = new Path(appDir, "log4j."+logFile.lastModified()+"."+logFile.length()+".properties");
				  Logger.info("submit: copying log4j.properties file '"+log4jSrc.getName()+"' to file '"+log4jDst.getName()+"'");
				  if (!defaultFS.exists(log4jDst)){
					  try {
						  defaultFS.copyFromLocalFile(false, true, log4jSrc, log4jDst);
					  }
					  catch (IOException e) {
						  Logger.error("submit: cannot copy log4j file. Reason="+e.getMessage());
						  Logger.error("submit: cannot copy log4j file. Cause ="+(e.getCause() != null ? e.getCause().getMessage() : null));
					  }
				  }
				  if (defaultFS.exists(log4jDst) && defaultFS.getFileStatus(log4jDst).getOwner().equals(user)){
					  FileStatus log4jFileStatus = defaultFS.getFileStatus(log4jDst);
					  LocalResource log4jRsrc = Records.newRecord(LocalResource.class);

					  log4jRsrc.setType(LocalResourceType.FILE);
					  log4jRsrc.setVisibility(LocalResourceVisibility.APPLICATION);
					  log4jRsrc.setResource(ConverterUtils.getYarnUrlFromURI(log4jDst.toUri()));
					  log4jRsrc.setTimestamp(log4jFileStatus.getModificationTime());
					  log4jRsrc.setSize(log4jFileStatus.getLen());
					  Logger.info("submit: adding log4j.properties '"+ConverterUtils.getYarnUrlFromURI(log4jDst.toUri()).toString()+"' to local resources");
					  localResources.put("log4j.properties", log4jRsrc);
					  log4jPath = "./log4j.properties";
				  }
			   }

			   //set the application jar and log4j staged in resource list
			   amContainer.setLocalResources(localResources);
			}
			else {
			   // Without staging, the jar path must be valid on every node as given. The log4j
			   // entry is this host's canonical path.
			   appJarPath = this.jarFilePath;
			   appJarClassPath = this.jarFilePath;
			   Logger.info("submit: Assuming jar file out in cluster on all machines");
			   if (!logConfigFile.isEmpty()) {
				  //get the path on the local system to the log4j file
				  File log4jFile = new File(logConfigFile);
				  log4jPath = log4jFile.getCanonicalPath();
			   }
			}
			Logger.info("submit: appJarPath     ="+appJarPath);
			Logger.info("submit: appJarClassPath="+appJarClassPath);


			if (UserGroupInformation.isSecurityEnabled()) {
				Logger.debug("submit: Security is enabled");
				Credentials credentials = new Credentials();
				// Delegation tokens need the RM principal as renewer. Without one, a secure
				// submission cannot proceed.
				String tokenRenewer = conf.get(YarnConfiguration.RM_PRINCIPAL);
				if (tokenRenewer == null || tokenRenewer.length() == 0) {
					throw new IOException("Can't get Master Kerberos principal for the RM to use as renewer");
				}

				// Only getting tokens for the default file-system.
				// add it to the credentials, then serialize
				final Token<?> tokens[] = defaultFS.addDelegationTokens(tokenRenewer, credentials);
				if (tokens != null) {
					for (Token<?> token : tokens) {
						Logger.debug("submit: Got delegation tokens for default FS "+defaultFS.getUri()+" = ["+token+"]");
					}
				}
				DataOutputBuffer dob = new DataOutputBuffer();
				credentials.writeTokenStorageToStream(dob);
				// The backing array can be longer than the data written, so only getLength bytes
				// are wrapped.
				ByteBuffer fsTokens = ByteBuffer.wrap(dob.getData(), 0, dob.getLength());
				amContainer.setTokens(fsTokens);
			}
			else {
				Logger.debug("submit: Security is NOT enabled");
			}

			Logger.debug("submit: Set the environment for the application master");
			Map<String, String> env = new HashMap<String, String>();
			// The container shell expands ${CLASSPATH} at launch. Order: the inherited path, the
			// master jar, the YARN application class path, then the log4j entry if one was set.
			StringBuilder classPathEnv = new StringBuilder("${CLASSPATH}:"+appJarClassPath);
			for (String c : conf.getStrings(YarnConfiguration.YARN_APPLICATION_CLASSPATH, YarnConfiguration.DEFAULT_YARN_APPLICATION_CLASSPATH)) {
				classPathEnv.append(":");
				classPathEnv.append(c.trim());
			}
			if (log4jPath != null) {
				classPathEnv.append(":"+log4jPath);
			}
			Logger.info("submit: CLASSPATH="+classPathEnv.toString());
			env.put("CLASSPATH", classPathEnv.toString());
			amContainer.setEnvironment(env);

			//build the app master command for the command line
			Logger.debug("submit: Setting up app master command");
			// One element may hold several words. They are joined with spaces below and split
			// again only by the launching shell.
			Vector<CharSequence> vargs = new Vector<CharSequence>(30);
			vargs.add("${JAVA_HOME}/bin/java");
			vargs.add("-Xmx"+this.javaMem+"m -Xms"+this.javaMem+"m");
			if (this.debugMaster) {
				//build a Java debug command parameter
				vargs.add("-agentlib:jdwp=transport=dt_socket,server=y,suspend=n,address="+this.debugPort);
			}
			vargs.add("com.ralnoro.grid.provider.yarn.tkgrid.AppMaster");
			vargs.add("--jarFile "+appJarPath);
			vargs.add("--general "+this.hostName);
			// serverPort is set by openSocket, so openSocket must run before submit; otherwise the
			// master is told port 0.
			vargs.add("--port "+Integer.toString(serverPort));

			// Host-file entries are matched by short name and passed on with the node's full name.
			// Hosts without a running node manager are skipped, and a repeated line gives a
			// repeated --host.
			for(String host : hostList){
				//if we have a domain on the host, then strip it off
				int domainStart = host.indexOf('.');
				String hostNoDomain;
				if (domainStart != -1) {
					hostNoDomain = host.substring(0,domainStart);
				}
				else {
					hostNoDomain = host;
				}

				//lookup in host list to see if there is a node manager running here
				String nodeName = nodeMap.get(hostNoDomain);
				if (nodeName == null) {
					Logger.info("submit: the host '"+host+"' does not have a node manager running on it. It will be ignored.");
				}
				else {
					hostAdded = true;
					vargs.add("--host " + nodeName);
				}
			}
			if(!hostAdded){
				Logger.error("submit: there are no hosts to run jobs.");
				throw new InvalidParameterException("no hosts for jobs");
			}
			// A value of 0 leaves the option off the master's command.
			if (this.cores != 0) {
				vargs.add("--cores "+this.cores);
			}
			if (this.memory != 0) {
				vargs.add("--memory "+this.memory);
			}
			if (this.filesInHDFS){
				vargs.add("--usehdfs");
			}
			// YARN replaces <LOG_DIR> with the container's log directory, so the master's output
			// goes to files there.
			vargs.add(" 1><LOG_DIR>/stdout");
			vargs.add(" 2><LOG_DIR>/stderr");

			//format the command for the command line
			StringBuilder command = new StringBuilder();
			for (CharSequence str : vargs) {
				command.append(str).append(" ");
			}
			Logger.info("submit: Completed setting up app master command "+command.toString());

			// build a list of commands to use in the launch context
			List<String> commands = new ArrayList<String>();
			commands.add(command.toString());
			amContainer.setCommands(commands);

			//create the application submission context
			Logger.debug("submit: Setting up application submission context for ASM");
			ApplicationSubmissionContext appContext = clientApp.getApplicationSubmissionContext();

			appContext.setApplicationName(jobName);
			appContext.setApplicationType("SAS High Perf Grid");
			appContext.setAMContainerSpec(amContainer);

			Priority pri = Records.newRecord(Priority.class);
			pri.setPriority(priority);
			appContext.setPriority(pri);
			appContext.setQueue(queue);

			Resource capability = Records.newRecord(Resource.class);
			capability.setMemory(this.masterMem);
			appContext.setResource(capability);

			// Submit the application to the applications manager
			Logger.debug("submit: Submitting application to ASM");
			yarnClient.submitApplication(appContext);
			Logger.info("submit: ApplicationID "+appID+" submitted successfully");
			appId = appID;
		}
		catch (InvalidContainerRequestException e) {
			Logger.error("submit: InvalidContainerException: "+e.getMessage());
			throw e;
		}
		catch (YarnException e) {
			Logger.error("submit: YarnException: "+e.getMessage());
			throw e;
		}
		catch (IOException e) {
			Logger.error("submit: IOException: "+e.getMessage());
			throw e;
		}

		Logger.info("submit: Exit, jobID="+((appId == null)?"<null>":appId.toString()));
	}

	/**
	 * Kill a submitted application by sending a call to the ASM
	 *
	 * @param jobID the ApplicationID of the job to be killed
	 * @throws YarnException
	 * @throws IOException
	 */
	public void kill(ApplicationId jobID) throws YarnException, IOException
	{
		Logger.trace("kill: Enter");
		try {
			Logger.info("kill: killing appID "+jobID.toString());
			yarnClient.killApplication(jobID);
		}
		catch (YarnException e) {
			Logger.error("kill: YarnException: "+e.getMessage());
			throw e;
		}
		catch (IOException e) {
			Logger.error("kill: IOException: "+e.getMessage());
			throw e;
		}
		Logger.trace("kill: Exit");
	}

	/**
	 * Creates a socket for the AppMaster to communicate back for status
	 *
	 * @throws IOException
	 */
	private void openSocket() throws IOException
	{
		Logger.trace("openSocket: Enter");
		try {
			// Port 0 asks the system for any free port. The chosen port is read back for the
			// master's command.
			serverSocket = new ServerSocket(0);
			serverPort = serverSocket.getLocalPort();
		} 
		catch (IOException e) {
			Logger.error("openSocket: IOException: "+e.getMessage());
			throw e;
		}
		Logger.trace("openSocket: Exit, port="+serverPort);
	}


	/**
	 * Monitors a socket connection to wait for connect from the AppMaster
	 *
	 * @return true if AppMaster connected, false if not
	 * @throws IOException
	 */
	private boolean waitForConnection() throws IOException {
		boolean success = false;
		Logger.trace("waitForConnection: Enter, timeout="+timeout);

		try{
			//wait for connection from the AppMaster
			if (timeout != 0) {
				// This limits only accept. A timed-out accept throws SocketTimeoutException, so
				// this method returns true or throws, and main then skips waitForReadyOrDie.
				serverSocket.setSoTimeout(timeout);
			}
			clientSocket = serverSocket.accept();
			Logger.info("waitForConnection: connection received");
			success = true;
			clientSocketReader = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
		}
		catch(IOException e) {
			Logger.error("waitForConnection: IOException: "+e.getMessage());
			throw e;
		}
		Logger.trace("waitForConnection: Exit, success = "+success);
		return success;
	}


	/**
	 * Monitors the AppMaster connected socket and waits for the AppMaster to become the state
	 * of READY or terminate
	 * @throws IOException
	 */
	private void waitForReadyOrDie() throws IOException {
		boolean gotReady = false;
		long startTime = System.currentTimeMillis();
		Logger.trace("waitForReadyOrDie: Enter, timeout="+timeout);

		try {
			//a read waits at most a second for a message, and sees the AppMaster close the connection
			clientSocket.setSoTimeout(1000);
			// Each pass waits up to one second in readLine and then sleeps one more, so the
			// timeout is checked every one to two seconds. Once READY arrives the timeout no
			// longer applies, and the loop runs until TERMINATING or the connection closes.
			while (!clientDead) {
				try {
					String msg = clientSocketReader.readLine();
					if(msg != null){
						if(msg.length() >= 5 && msg.startsWith("READY") && !gotReady){
							//pass the message on to stdout
							Logger.info("waitForReadyOrDie: Received READY message from AppMaster");
							// The message is printed without a newline for whatever reads this
							// launcher's standard output. READY is passed on only once.
							System.out.print(msg);
							gotReady = true;
						}
						else if(msg.length() >= 11 && msg.startsWith("TERMINATING")) {
							//exit in this case
							Logger.info("waitForReadyOrDie: Received TERMINATING message from AppMaster");
							System.out.print(msg);
							break;
						}
						else {
							//take no action
							Logger.info("waitForReadyOrDie: unknown msg="+msg);
						}
					}
					else {
						//the AppMaster ended without TERMINATING
						clientDead = true;
					}
				}
				catch (SocketTimeoutException e) {
					//no message within the second
				}
				//sleep for a while.
				Thread.sleep(1000);

				//decide if timeout period has been reached
				if (this.timeout != 0 && !gotReady) {
					// This is elapsed wall-clock time since entry, compared with the same
					// millisecond timeout used for accept.
					int timeDiff = (int)(System.currentTimeMillis() - startTime);
					if (timeDiff >= this.timeout) {
						Logger.error("waitForReadyOrDie: Timeout occurred waiting for app master to respond");
						break;
					}
				}
			}
		}
		catch(IOException e)
		{
			Logger.error("waitForReadyOrDie: IOException: "+e.getMessage());
			throw e;
		}
		catch(InterruptedException e) {
			Logger.error("waitForReadyOrDie: InterruptedException: "+e.getMessage());
		}
		Logger.trace("waitForReadyOrDie: Exit");
	}
}
