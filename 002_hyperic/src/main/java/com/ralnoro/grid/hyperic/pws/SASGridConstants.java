/*
 * Shared string constants for the grid monitoring plugin: HQ resource type names, the keys used to
 * read host, queue, credential and PWS URL settings from metric properties, and the attribute
 * names that measurement plugins compare against when deciding which value to return.
 */
package com.ralnoro.grid.hyperic.pws;

public class SASGridConstants {
  /**
   * Metrics are handled only when their domain name equals this value; the host plugin checks it
   * together with the GridHost object type.
   */
  protected static final String DOMAIN_SASGRID = "sasgrid";

  // HQ Platform, Server, and Services constants
  public static final String HQ_GRID_PLATFORM = "SAS Grid Manager PWS Tier";
  public static final String HQ_SERVER_GRIDCLUSTER = "SAS Grid Manager";
  public static final String HQ_SERVICE_HOST_SUFFIX = "Host";
  public static final String HQ_SERVICE_QUEUE_SUFFIX = "Queue";
  /**
   * Key of the metric property that holds the host being measured; the host plugin builds the PWS
   * resource path from it and uses it as the cache key.
   */
  public static final String HQ_GRID_OPT_HOSTNAME = "GridHostname";
  public static final String HQ_GRID_OPT_QUEUENAME = "GridQueuename";
	/**
	 * The host plugin returns MetricValue.NONE for every metric unless both this user property and
	 * the password property below are present.
	 */
	public static final String HQ_GRID_OPT_LSF_ADMIN_USER = "lsf.admin.user";
	public static final String HQ_GRID_OPT_LSF_ADMIN_PWD = "lsf.admin.pwd";
	public static final String HQ_GRID_OPT_PWS_TICKET_URL = "pws.ticket.url";
	public static final String HQ_GRID_OPT_PWS_SERVICE_URL = "pws.service.url";
	public static final String METRICS_GRIDCLUSTER = "GridCluster";
	public static final String METRICS_ACCUMULATOR = "GridAccumulator";
	public static final String METRICS_AVERAGE = "GridAverage";
	/**
	 * Object "Type" value that routes a metric into the host measurement branch.
	 */
	public static final String METRICS_GRIDHOST = "GridHost";
	public static final String METRICS_GRIDQUEUE = "GridQueue";

	// Metric names - attributes
	protected static final String AVAILABILITY = "Availability";
	protected static final String HEALTH = "health";
	protected static final String MAXJOB_SLOTS = "jobSlots";
	protected static final String JOBS_RUNNING = "jobsRunning";
	protected static final String JOBS_SYSSUSPENDED = "jobsSystemSuspended";
	protected static final String JOBS_USRSUSPENDED = "jobsUserSuspended";
	protected static final String RUNQLOADAVG_R15S = "loadAvgR15s";
	protected static final String RUNQLOADAVG_R1M = "loadAvgR1m";
	protected static final String RUNQLOADAVG_R15M = "loadAvgR15m";
	protected static final String SYSTEM_IO = "systemIO";
	protected static final String SYSTEM_PAGING = "systemPaging";
	protected static final String CPU_UTILIZATION = "cpuUtilization";
	protected static final String PHYSICAL_MEMORY = "physicalMemory";
	protected static final String SWAP_MEMORY = "swapMemory";
	protected static final String MAX_PHYSICAL_MEMORY = "maxPhysicalMemory";
	protected static final String MAX_SWAP_MEMORY = "maxSwapMemory";
	protected static final String CPU_FACTOR = "cpuFactor";
	protected static final String NUM_CPUS = "nCpus";
	protected static final String NUM_DISKS = "nDisks";
	protected static final String NUM_PROCESSORS = "nprocs";
	protected static final String NUM_CORES = "ncores";
	protected static final String NUM_THREADS = "nthreads";
	protected static final String LOGIN_SESSIONS = "loginSessions";
	/**
	 * The host plugin multiplies the cached value for this attribute by 60 before reporting it.
	 */
	protected static final String INTERACT_IDLE_TIME = "interactiveIdleTime";

	protected static final String JOBS_PENDING = "jobsPending";
	protected static final String JOBS_SUSPENDED = "jobsSuspended";
	/**
	 * Answered by a live jobs query filtered by host and complete status, not from the host cache.
	 */
	protected static final String JOBS_COMPLETE = "jobsComplete";
	
	protected static final String TOTAL_CORES = "totalCores";
	/**
	 * Answered by comparing the host with the cluster's master host, not from the host cache.
	 */
	protected static final String IS_MASTER = "isMaster";
	
	protected static final String JOBS_DONE = "jobsDone";
	protected static final String JOBS_EXITED = "jobsExited";
	protected static final String JOBS_NJOBS = "jobsNjobs";
	protected static final String PENDING_TIME = "pendTime";

	/**
	 * Index 0 is null, so the three prefixes sit at indexes 1 to 3.
	 */
	public static final String[] TYPE_LABELS = {null, "platform.", "server.", "service."};
}
