/*
 * Shared string constants that link the grid monitoring pieces to each other: resource type names
 * for the platform, server and services, configuration keys for LSF credentials and PWS URLs, the
 * metadata class identifier and property names of the PWS software component, and metric names.
 * Detectors use these names as resource types and config keys, and the metadata utilities put them
 * into query filters. Changing any value changes what those lookups and created resources match.
 */
package com.ralnoro.grid.hyperic.pws;

/**
 *  Class to hold constants used across this collection to 
 *  tie all these features together for one common business.
 */
public class SASGridConstants {
    /**
     * Type names for the platform and the cluster server; the LSF detector compares its own type
     * name against the cluster one to decide whether to create anything.
     */
    public static final String HQ_GRID_PLATFORM = "SAS Grid Manager PWS Tier";
    public static final String HQ_SERVER_GRIDCLUSTER = "SAS Grid Manager";
    public static final String HQ_SERVICE_HOST_SUFFIX = "Host";
    /**
     * Suffixes combined with the detector when a service type is set; the LSF detector uses the
     * Host suffix for each grid node service.
     */
    public static final String HQ_SERVICE_QUEUE_SUFFIX = "Queue";
    /**
     * Product config key under which each grid node service stores its host name.
     */
    public static final String HQ_GRID_OPT_HOSTNAME = "GridHostname";
    /**
     * Keys that discoverServices reads from the server config; its credential check needs both LSF
     * values to be present.
     */
    public static final String HQ_GRID_OPT_LSF_ADMIN_USER = "lsf.admin.user";
    public static final String HQ_GRID_OPT_LSF_ADMIN_PWD = "lsf.admin.pwd";
    public static final String HQ_GRID_OPT_PWS_TICKET_URL = "pws.ticket.url";
    public static final String HQ_GRID_OPT_PWS_SERVICE_URL = "pws.service.url";
    public static final String METRICS_GRIDCLUSTER = "GridCluster";
    public static final String METRICS_ACCUMULATOR = "GridAccumulator";
    public static final String METRICS_AVERAGE = "GridAverage";
    public static final String METRICS_GRIDHOST = "GridHost";
    public static final String METRICS_GRIDQUEUE = "GridQueue";
    /**
     * Class identifier used in the metadata search filter for PWS software components, and one of
     * the identifiers that IOMServerUtils accepts when it builds a resource.
     */
    public static final String CLASSID_PLATFORM_PWS = "platformpws";
    /**
     * Public property names copied from each PWS software component into its resource; a name
     * missing on the component maps to null.
     */
    public static final String PROP_PLATFORMPWS_CONTEXTROOT = "platformpws.contextroot";
    public static final String PROP_PLATFORMPWS_VER = "platformpws.configobj.version";
    public static final String PROP_PLATFORMPWS_SERVICE_URL  = "platformpws.service.url";
    /**
     * Protected metric names, visible only within this package and to subclasses.
     */
    protected static final String AVAILABILITY = "Availability";
    // Host overview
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

    // Host details
    protected static final String NUM_CPUS = "nCpus";
    protected static final String NUM_DISKS = "nDisks";
    protected static final String NUM_PROCESSORS = "nprocs";
    protected static final String NUM_CORES = "ncores";
    protected static final String NUM_THREADS = "nthreads";

    // Hosts overview
    protected static final String LOGIN_SESSIONS = "loginSessions";
    protected static final String INTERACT_IDLE_TIME = "interactiveIdleTime";
    
    // Queue overview
    protected static final String JOBS_PENDING = "jobsPending";
    protected static final String JOBS_SUSPENDED = "jobsSuspended";
    protected static final String JOBS_COMPLETE = "jobsComplete";
    protected static final String IS_MASTER = "isMaster";

    /** Type label prefixes */
    public static final String[] TYPE_LABELS  = new String[] { 
        null, "platform.", "server.", "service." };
}
