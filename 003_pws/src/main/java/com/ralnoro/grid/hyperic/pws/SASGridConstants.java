/*
 * Gathers the shared names used by the grid detectors: resource type names, configuration keys,
 * metric group names, platform property keys and host, queue and cluster metric attribute names.
 * The detectors compare plugin type names against the type constants and use the configuration
 * keys to read and store values in ConfigResponse objects.
 */
package com.ralnoro.grid.hyperic.pws;

/**
 * This class contains all the SAS Grid Manager Respective Constants
 *
 */
public class SASGridConstants {

	// HQ specific constants
	public static final String HQ_GRID_PLATFORM = "SAS Grid Manager PWS Tier";
	/**
	 * Serves as the cluster server's type, name and install path in SASGridLSFDetector, and both
	 * of its methods match the plugin type name against it before doing any work.
	 */
	public static final String HQ_SERVER_GRIDCLUSTER = "SAS Grid Manager";
	/**
	 * Passed as the service type for each grid host, and also the type name that
	 * SASGridLSFHostServerDetector matches before it builds per-host servers.
	 */
	public static final String HQ_SERVICE_HOST_SUFFIX = "Host"; // HQ type definition for monitored services
	public static final String HQ_SERVICE_QUEUE_SUFFIX = "Queue"; // HQ type definition for monitored services
	/**
	 * Product config key under which each discovered grid node resource stores its own host name.
	 */
	public static final String HQ_GRID_OPT_HOSTNAME = "GridHostname"; // HQ Configuration Key
	/**
	 * The detectors read this key and the password key from the incoming config, and they do no
	 * PWS discovery unless both values are non-null.
	 */
	public static final String HQ_GRID_OPT_LSF_ADMIN_USER = "lsfAdmin_user";
	public static final String HQ_GRID_OPT_LSF_ADMIN_PWD = "lsfAdmin_pwd";
	
	// Metric specific constants 
	public static final String METRICS_GRIDCLUSTER = "GridCluster";
	public static final String METRICS_ACCUMULATOR = "GridAccumulator";
	public static final String METRICS_AVERAGE = "GridAverage";
	public static final String METRICS_GRIDHOST = "GridHost";
	public static final String METRICS_GRIDQUEUE = "GridQueue";

	// Platform specific properties
	public static final String CLASSID_PLATFORM_PWS = "platformpws";
	/**
	 * Property keys for the PWS platform, namespaced under the platform class id above.
	 */
	public static final String PROP_PLATFORMPWS_CONTEXTROOT = "platformpws.contextroot";
	public static final String PROP_PLATFORMPWS_VER = "platformpws.configobj.version";
	public static final String PROP_PLATFORMPWS_SERVICE_URL = "platformpws.service.url";
	
	// Services specific properties - cluster
	protected final static String AVAILABILITY = "Availability";
	protected final static String HEALTH = "health";
	
	// Services specific properties - queues
	protected final static String MAXJOB_SLOTS = "jobSlots";
	protected final static String JOBS_RUNNING = "jobsRunning";
	protected final static String JOBS_SYSSUSPENDED = "jobsSystemSuspended";
	protected final static String JOBS_USRSUSPENDED = "jobsUserSuspended";

	// Services specific properties - hosts
	protected final static String RUNQLOADAVG_R15S = "loadAvgR15s";
	protected final static String RUNQLOADAVG_R1M = "loadAvgR1m";
	protected final static String RUNQLOADAVG_R15M = "loadAvgR15m";
	protected final static String SYSTEM_IO = "systemIO";
	protected final static String SYSTEM_PAGING = "systemPaging";
	protected final static String CPU_UTILIZATION = "cpuUtilization";
	protected final static String PHYSICAL_MEMORY = "physicalMemory";
	protected final static String SWAP_MEMORY = "swapMemory";
	protected final static String MAX_PHYSICAL_MEMORY = "maxPhysicalMemory";
	protected final static String MAX_SWAP_MEMORY = "maxSwapMemory";
	protected final static String CPU_FACTOR = "cpuFactor";
	protected final static String NUM_CPUS = "nCpus";
	protected final static String NUM_DISKS = "nDisks";
	protected final static String NUM_PROCESSORS = "nprocs";
	protected final static String NUM_CORES = "ncores";
	protected final static String NUM_THREADS = "nthreads";
	
	protected final static String LOGIN_SESSIONS = "loginSessions";
	protected final static String INTERACT_IDLE_TIME = "interactiveIdleTime";
	
	protected final static String JOBS_PENDING = "jobsPending";
	protected final static String JOBS_SUSPENDED = "jobsSuspended";
	protected final static String JOBS_COMPLETE = "jobsComplete";
	
	protected final static String IS_MASTER = "isMaster";
	
	/**
	 * Index 0 holds null, so positions 1, 2 and 3 give the platform, server and service prefixes;
	 * each prefix ends in a dot so a key can be appended directly.
	 */
	public static final String[] TYPE_LABELS = { null, "platform.", "server.", "service." };
}
