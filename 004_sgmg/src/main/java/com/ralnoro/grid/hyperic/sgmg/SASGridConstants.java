/*
 * Shared string constants for the plugin: resource option keys, metric type names, metric
 * attribute names, an HTTP header name, a media type and REST path segments. The host measurement
 * plugin reads credentials and the hostname from each Metric's properties by these keys. It
 * chooses what to return by exact string equality on the metric's Type, domain and attribute name,
 * and builds request paths from the segments.
 */
package com.ralnoro.grid.hyperic.sgmg;

public class SASGridConstants {

    /**
     * A metric is served by the host plugin only when its domain name equals this and its Type
     * equals METRICS_GRIDHOST; any other pair yields MetricValue.NONE.
     */
    protected static final String DOMAIN_SASGRID = "sasgridmanagergrid";

    /*
     * Global constants
     */
    /**
     * HQ service name for the SGMG service sub components
     */
    public static final String HQ_SERVER_GRIDCLUSTER = "SAS Workload Orchestrator";
    // Service name suffix for host metrics
    public static final String HQ_SERVICE_HOST_SUFFIX = "Host";
    // Service name suffix for queue metrics
    public static final String HQ_SERVICE_QUEUE_SUFFIX = "Queue";
    
    /**
     * HQ Grid options from resource configuration
     */
    public static final String HQ_GRID_OPT_HOSTNAME = "GridHostname";
    public static final String HQ_GRID_OPT_QUEUENAME = "GridQueuename";
    /**
     * When either the admin user or password key is absent from the metric properties, the host
     * plugin makes no request and returns MetricValue.NONE.
     */
    public static final String HQ_GRID_OPT_ADMIN_USER = "swo.admin.user";
    public static final String HQ_GRID_OPT_ADMIN_PWD = "swo.admin.pwd";
    public static final String HQ_GRID_OPT_TICKET_URL = "swo.ticket.url";
    public static final String HQ_GRID_OPT_SERVICE_URL = "swo.service.url";

    /**
     * HQ Metrics Types
     */
    public static final String METRICS_GRIDCLUSTER = "GridCluster";
    public static final String METRICS_ACCUMULATOR = "GridAccumulator";
    public static final String METRICS_AVERAGE = "GridAverage";
    public static final String METRICS_GRIDHOST = "GridHost";
    public static final String METRICS_GRIDQUEUE = "GridQueue";

    /**
     * COMMON SGMG Metric attributes used to gather data from the REST API
     */
    protected static final String AVAILABILITY      = "Availability";
    protected static final String HEALTH            = "health";
    /**
     * These names are compared case-sensitively with the metric's attribute name; a match picks a
     * field from the cached HostDetails, so a host with no cached entry gets NONE.
     */
    protected static final String MAXJOB_SLOTS      = "maxJobsAllowed";
    protected static final String CPU_RATING        = "cpuRating";
    protected static final String NUM_CORES         = "cores";
    protected static final String MAX_MEM           = "maxPhysicalMem";
    protected static final String MAX_SWAP          = "maxSwap";
    protected static final String MAX_TEMP          = "maxTemp";
    protected static final String CPU_UTILIZATION   = "cpuUtilization";
    protected static final String RUN_QUEUE_15S     = "runQueue15s";
    protected static final String RUN_QUEUE_1M      = "runQueue1m";
    protected static final String RUN_QUEUE_15M     = "runQueue15m";
    protected static final String DISK_IO_RATE      = "diskIORate";
    protected static final String NET_IO_RATE       = "netIORate";
    protected static final String IO_RATE           = "ioRate";
    protected static final String SYSTEM_PAGING     = "pgRate";
    protected static final String USED_MEM          = "usedPhysicalMem";
    protected static final String USED_SWAP         = "usedSwap";
    protected static final String USED_TEMP         = "usedTemp";
    protected static final String JOBS              = "numjobs";
    protected static final String JOBS_PENDING      = "jobsPending";
    protected static final String JOBS_RUNNING      = "jobsRunning";
    protected static final String JOBS_SUSPENDED    = "jobsSuspended";
    /**
     * Unlike the cached attributes, this triggers a fresh request for finished jobs on the host
     * and returns the size of the returned job list.
     */
    protected static final String JOBS_FINISHED     = "jobsFinished";
    /**
     * Checked before the cache lookup: the hostname is compared case-insensitively with the
     * current master, giving 1.0 on a match and otherwise 0.0, unless the request throws.
     */
    protected static final String IS_MASTER         = "isMaster";
    /**
     * COMMON Metric attributes used to gather data from the REST API queue metrics only
     */
    protected static final String JOBS_DONE         = "jobsDone";
    protected static final String JOBS_EXITED       = "jobsExited";
    protected static final String JOBS_NJOBS        = "jobsNjobs";
    protected static final String PENDING_TIME      = "pendTime";
    
    /**
    * HQ metric prefix   
    */
   public static final String[] TYPE_LABELS = {
       null,
       "platform.",
       "server.",
       "service."
   };
   
   
    
    /*
     * HTTP REST Callouts
     */
    protected static final String ACCEPT_HDR = "Accept";

    protected static final String SGMG_GRID_CONFIG_MEDIA_TYPE = "application/vnd.sas.sasgrid.grid.config;version=1;charset=utf-8";

    /**
     * API PATHS
     */
    protected static final String SGMG_GRID_REST_PATH = "/sasgrid/api/";

    protected static final String SGMG_GRID_PATH = "grid";
    /**
     * For one host the plugin appends "/" and the hostname, e.g. "hosts/node1".
     */
    protected static final String SGMG_GRID_HOSTS_PATH = "hosts";
    protected static final String SGMG_GRID_QUEUES_PATH = "queues";
    protected static final String SGMG_GRID_MASTER_PATH = "master";
    protected static final String SGMG_GRID_JOBS_STATE_PATH = "jobs?state=";
    protected static final String SGMG_GRID_JOBS_QUEUE_PATH = "jobs?queue=";
    /**
     * Query paths end in "=" so the value is appended directly: SGMG_GRID_JOBS_COMPLETE_HOST_PATH
     * plus "node1" gives "jobs?state=finished&host=node1".
     */
    protected static final String SGMG_GRID_JOBS_COMPLETE_HOST_PATH = "jobs?state=finished&host=";
    protected static final String SGMG_GRID_JOBS_COMPLETE_QUEUE_PATH = "jobs?state=finished&queue=";
}
