package com.ralnoro.grid.hyperic.sgmg;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralnoro.grid.representations.Host;
import com.ralnoro.grid.representations.Jobs;
import com.ralnoro.grid.representations.Master;

import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.message.BasicHeader;
import org.hyperic.hq.product.MeasurementPlugin;
import org.hyperic.hq.product.Metric;
import org.hyperic.hq.product.MetricValue;
import org.hyperic.hq.product.PluginException;

/**
 * SASGridHostsServiceMeasurementPlugin obtains top level host metrics from the SGMG server.
 */
public class SASGridHostsServiceMeasurementPlugin extends MeasurementPlugin {

    /**
     * A single mapper is shared by all instances. It is configured once in the static block below,
     * before any use.
     */
    private static ObjectMapper mapper = new ObjectMapper(); // can reuse, share globally
    private static Log log = LogFactory.getLog(SASGridHostsServiceMeasurementPlugin.class);

    // Mapping of Host to metrics
    private static ConcurrentHashMap<String, HostDetails> hostLevelMetricMap = new ConcurrentHashMap<>();

    // Mapping of Host to metrics but only ones which are OPEN, so that they participate in the
    // grid level average, accumulator and count available metrics
    protected static ConcurrentHashMap<String, HostDetails> gridLevelHostsMetricMap = new ConcurrentHashMap<>();

    // init static config
    static {
        // FAIL_ON_UNKNOWN_PROPERTIES = false so that if SGMG changes their REST API metrics
        // SAS Workload Orchestrator metric plugin does not break
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    /**
     * Routes one host metric request. Availability fetches from the server and refreshes the
     * cache. Most other attributes are read from that cache. IS_MASTER and JOBS_FINISHED make live
     * calls.
     */
    @Override
    public MetricValue getValue(Metric m) throws PluginException {

        // NONE is returned for missing credentials, a foreign Type or domain, an unmatched
        // attribute, or an uncached host.
        MetricValue result = MetricValue.NONE;

        Properties props = m.getProperties();
        final String hostname = props.getProperty(SASGridConstants.HQ_GRID_OPT_HOSTNAME);
        final String user = props.getProperty(SASGridConstants.HQ_GRID_OPT_ADMIN_USER);
        final String pwd = props.getProperty(SASGridConstants.HQ_GRID_OPT_ADMIN_PWD);
        // Logs the user but never the password.
        getLog().debug("SASGridServiceMeasurementPlugin:getValue Metric Type=" + m.getObjectProperty("Type") + "; Metric name=" + m.getAttributeName() + "; " + SASGridConstants.HQ_GRID_OPT_HOSTNAME + "=" + hostname + "; " + SASGridConstants.HQ_GRID_OPT_ADMIN_USER + "=" + user);

        // Need to have valid credentials to perform most of the requests
        if (user != null && pwd != null) {
            // Only handle Grid Host metrics
            if (SASGridConstants.METRICS_GRIDHOST.equals(m.getObjectProperty("Type")) && SASGridConstants.DOMAIN_SASGRID.equals(m.getDomainName())) {

                String attributeName = m.getAttributeName();
                // process each metric
                if (SASGridConstants.AVAILABILITY.equals(attributeName) && hostname != null) {
                    // This is the only path that fills hostLevelMetricMap, so cached attributes
                    // reflect the last availability poll.
                    result = getAvailability(m, hostname);
                } else if (SASGridConstants.IS_MASTER.equals(attributeName)) {
                    result = isMaster(m, hostname);
                } else {
                    // Return existing metric values if node is AVAILABLE
                    if (hostname == null) {
                        getLog().error("SGMG SASGridHostsServiceMeasurementPlugin: Hostname null.");
                        return result;
                    }
                    // The entry is absent until an availability poll has stored this host, or
                    // after it was cleared. Until then every cached attribute reports NONE.
                    HostDetails hostMetrics = hostLevelMetricMap.get(hostname);
                    if (hostMetrics == null) {
                        getLog().warn("SGMG SASGridHostsServiceMeasurementPlugin: HostMetrics empty.");
                        return result;
                    }
                    // All metrics below are only relevant if Node is available.
                    if (SASGridConstants.MAXJOB_SLOTS.equals(attributeName)) {
                        // This is zero unless the host was in an OPEN-OK, OPEN-FULL or
                        // OPEN-OVERLOADED state when parsed.
                        result = new MetricValue(hostMetrics.maxJobsAllowed);
                    } else if (SASGridConstants.JOBS_RUNNING.equals(attributeName)) {
                        result = new MetricValue(hostMetrics.jobsRunning);
                    } else if (SASGridConstants.JOBS_FINISHED.equals(attributeName)) {
                        // Unlike its neighbours, this queries the server on every call instead of
                        // reading the cache.
                        result = jobsFinished(m, hostname);
                    } else if (SASGridConstants.JOBS_RUNNING.equals(attributeName)) {
                        result = new MetricValue(hostMetrics.jobsRunning);
                    } else if (SASGridConstants.JOBS_SUSPENDED.equals(attributeName)) {
                        result = new MetricValue(hostMetrics.jobsSuspended);
                    } else if (SASGridConstants.CPU_UTILIZATION.equals(attributeName)) {
                        result = new MetricValue(hostMetrics.ut);
                    } else if (SASGridConstants.RUN_QUEUE_15S.equals(attributeName)) {
                        result = new MetricValue(hostMetrics.r15s);
                    } else if (SASGridConstants.RUN_QUEUE_1M.equals(attributeName)) {
                        result = new MetricValue(hostMetrics.r1m);
                    } else if (SASGridConstants.RUN_QUEUE_15M.equals(attributeName)) {
                        result = new MetricValue(hostMetrics.r15m);
                    } else if (SASGridConstants.DISK_IO_RATE.equals(attributeName)) {
                        result = new MetricValue(hostMetrics.diskIORate);
                    } else if (SASGridConstants.NET_IO_RATE.equals(attributeName)) {
                        result = new MetricValue(hostMetrics.netIORate);
                    } else if (SASGridConstants.IO_RATE.equals(attributeName)) {
                        result = new MetricValue(hostMetrics.ioRate);
                    } else if (SASGridConstants.SYSTEM_PAGING.equals(attributeName)) {
                        result = new MetricValue(hostMetrics.pgRate);
                    } else if (SASGridConstants.USED_MEM.equals(attributeName)) {
                        result = new MetricValue(hostMetrics.usedMem);
                    } else if (SASGridConstants.USED_SWAP.equals(attributeName)) {
                        result = new MetricValue(hostMetrics.usedSwap);
                    } else if (SASGridConstants.USED_TEMP.equals(attributeName)) {
                        result = new MetricValue(hostMetrics.usedTemp);
                    }
                }
            } // end if Type.GRIDHOST
            getLog().info("SAS Workload Orchestrator host metric value for [" + hostname + "] [" + m.getAttributeName() + "] = [" + result + "]");
            return result;
        } else { // end if user != null
            getLog().debug("getValue: Need valid credentials.");
            return result;
        }
    } // getValue method

    /**
     * Method used to determine the availability of the metric
     * 
     * @param m
     *            - Metric details used to get the Grid/Host/Queue identifier(key)
     * @return - Availability of the specified Metric, key.
     */
    protected MetricValue getAvailability(Metric m, String hostname) {
        // Stays 0.0 on any failure path below unless it is set explicitly.
        MetricValue result = new MetricValue(0.0);

        getLog().debug("SGMG SASGridServiceMeasurementPlugin:getAvailability");

        SGMGConnection SGMGResource = SASGridSGMGUtil.getSGMGWebAppUtil();
        if (SGMGResource == null) {
            getLog().debug("getAvailability: Could not retrieve SGMGResource, exiting. Clearing out metrics from cache for node:" + hostname);
            // Clearing keeps stale values from being served or counted in grid aggregates while
            // the server is unreachable.
            clearHostMetrics(hostname);
            return result;
        }

        try {
            //Check if admin okay/exists
            SASGridSGMGUtil.checkGridAdmin(m, SGMGResource);
         
            // Path to construct the complete URL for getting Hosts details
            RestParms restParms = new RestParms();      
            // For example, hostname "node1" gives "hosts/node1".
            restParms.urlPath = SASGridConstants.SGMG_GRID_HOSTS_PATH + "/" + hostname;
            restParms.acceptHdr = new BasicHeader(SASGridConstants.ACCEPT_HDR, "application/vnd.sas.sasgrid.host;version=1;charset=utf-8");
            ResultHTTP response = SASGridSGMGUtil.getHTTPRequest(restParms, m, SGMGResource);
            if (response.success) {
                // A parse failure yields a HostDetails with state "". That state matches neither
                // check below, so the host is cleared and reported as 0.0.
                HostDetails hostMetrics = getHostMetricsFromJson(response.strRespContent);
                String hostState = hostMetrics.state;
                if (stateIsOpenAvailable(hostState)) {
                    /*
                     * Node has availability so add/update this metrics to each map: 1. metrics at host level, 2. metric to hosts metrics map. The later is used to obtain grid-level metrics, such as, average, accumulator, count.
                     */
                    hostLevelMetricMap.put(hostname, hostMetrics);
                    // Only open hosts enter the grid-level map used for average, accumulator and
                    // count metrics.
                    gridLevelHostsMetricMap.put(hostname, hostMetrics);
                    result = new MetricValue(1.0);
                } else if (stateisKnownUnavailable(hostState)) {
                    // A known closed or slot-less host still reports its own metrics and counts as
                    // available (1.0). It is dropped from grid aggregates.
                    hostLevelMetricMap.put(hostname, hostMetrics);
                    gridLevelHostsMetricMap.remove(hostname);
                    result = new MetricValue(1.0);
                } else {
                    // An unrecognised or empty state is treated as unavailable, and both cache
                    // entries are removed.
                    clearHostMetrics(hostname);
                    result = new MetricValue(0.0);
                }
            } else {
                // The result stays 0.0.
                getLog().error("getAvailability: Not able to get details for SGMG Grid Host:" + hostname + ". Clearing out metrics from cache for this node.");
                clearHostMetrics(hostname);
              
            }
        } catch (PluginException e) {
            getLog().error("SASGridServiceMeasurementPlugin: " + e);
            clearHostMetrics(hostname);
            result = new MetricValue(0.0);
        }
        getLog().debug("SASGridServiceMeasurementPlugin:getAvailability Metric Map size=" + gridLevelHostsMetricMap.size());
        return result;
    } // getAvailability method

    /**
     * Method used to determine if the host is the master host
     * 
     * @param m
     *            - Metric details used to get the Host identifier
     * @return - true if the host is the master host within the SASGrid. false otherwise
     */
    protected MetricValue isMaster(Metric m, String hostname) throws PluginException {

        // Returns 0.0 for no connection, a failed admin check, a non-master host or a bad body.
        // NONE is returned only when a PluginException is caught.
        MetricValue result = new MetricValue(0.0);

        getLog().debug("SASGridServiceMeasurementPlugin:isMaster");

        SGMGConnection SGMGResource = SASGridSGMGUtil.getSGMGWebAppUtil();
        if (SGMGResource == null) {
            getLog().debug("isMaster: Could not retrieve SGMGResource, exiting.");
            return result;
        }

        //Check if admin okay/exists
        if (SASGridSGMGUtil.checkGridAdmin(m, SGMGResource)) {
            try {
                // Path to construct the complete URL to determine the master host
                RestParms restParms = new RestParms();    
                restParms.urlPath = SASGridConstants.SGMG_GRID_MASTER_PATH;          
                restParms.acceptHdr = new BasicHeader(SASGridConstants.ACCEPT_HDR, "application/vnd.sas.sasgrid.master.info;version=1;charset=utf-8");
                ResultHTTP response = SASGridSGMGUtil.getHTTPRequest(restParms, m, SGMGResource);
                if (response.success) {
                
                    Master masterObj;

                    // Retrieve master
                    try {
                        masterObj = mapper.readValue(response.strRespContent, Master.class);

                        // The comparison ignores case. A null current master compares false, so
                        // the result stays 0.0.
                        if (hostname.equalsIgnoreCase(masterObj.getCurrentMaster())) {
                            result = new MetricValue(1.0);
                        }
                    } catch (Exception e) {
                        getLog().debug("SASGridServiceMeasurementPlugin: Failed to retrieve master info from JSON. Reason: " + e);
                    }
                } else {
                    getLog().debug("SASGridServiceMeasurementPlugin: Failed to retrieve the master from the SGMG REST interface.");
                  
                }
            } catch (PluginException e) {
                getLog().error("SASGridServiceMeasurementPlugin isMaster: " + e);
                result = MetricValue.NONE;
            }
        } // end if checkGridAdmin
        return result;
    } // end isMaster method

    /**
     * Method used to determine the number of jobs that have completed on a host. If the host has not finished any jobs, then zero will be returned.
     * 
     * @param m
     *            - Metric details used to get the Host identifier
     * @return - The number of jobs that have completed on a host.
     */
    private MetricValue jobsFinished(Metric m, String hostname) throws PluginException {
        // Returns 0.0 when there is no connection, the admin check fails, or the body cannot be
        // parsed.
        MetricValue result = new MetricValue(0.0);

        SGMGConnection SGMGResource = SASGridSGMGUtil.getSGMGWebAppUtil();
        if (SGMGResource == null) {
            getLog().debug("jobsFinished: Failed to retrieve SGMGResource, exiting.");
            return result;
        }

        //Check if admin okay/exists
        if (SASGridSGMGUtil.checkGridAdmin(m, SGMGResource)) {

            try {
                // Build URL for obtaining finished jobs for a host
                String resource = SASGridConstants.SGMG_GRID_JOBS_COMPLETE_HOST_PATH + hostname;

                RestParms restParms = new RestParms();             
                restParms.urlPath = resource;
                restParms.acceptHdr = new BasicHeader(SASGridConstants.ACCEPT_HDR, "application/vnd.sas.sasgrid.jobs;version=1;charset=utf-8");
                ResultHTTP response = SASGridSGMGUtil.getHTTPRequest(restParms, m, SGMGResource);
                if (response.success) {

                    try {
                        Jobs jobsObj = mapper.readValue(response.strRespContent, Jobs.class);
                        // The metric is the count of job entries returned, not a server-supplied
                        // total. Any exception here leaves the result at 0.0.
                        int numberJobs = jobsObj.getJobs().size();

                        // Result is the number of finished jobs
                        result = new MetricValue(numberJobs);
                    } catch (Exception e) {
                        getLog().debug("SGMG jobsFinished: Failed to retrieve jobs info from JSON. Reason: " + e);
                    }
                } else {
                 
                    getLog().error("SGMG jobsFinished: Failed to retrieve the " + resource + " from the SGMG REST interface:" + response.errMessage);
                }

            } catch (PluginException e) {
                getLog().error("SASGridHostsServiceMeasurementPlugin jobsFinished: " + e);
                result = MetricValue.NONE;
            }

        } // end if checkGridAdmin
        return result;
    } // end jobsFinished method

    /**
     * Method used to return the following from the REST JSON response; Host State, maxJobsAllowed, cpuRating, cores, maxPhysicalMem, maxSwap, maxTemp, cpuUtilization, runQueue15s, runQueue1m, runQueue15m, diskIORate, netIORate,
     * ioRate, pgRate, memUsed, swapUsed, tempUsed, jobsRunning,jobsSuspended
     * 
     * @param content
     *            - The JSON data content representative of a hosts metrics
     * @return - A Host metrics class.
     */
    private static synchronized HostDetails getHostMetricsFromJson(String content) {

        // Starts from defaults, so an early return or exception still hands back a non-null
        // object.
        HostDetails hostMetrics = new HostDetails();

        // Retrieve host details from json string
        try {
            Host hostObj = mapper.readValue(content, Host.class);
            Host.StaticInfo staticInfo = hostObj.getStaticInfo();
            Host.DynamicInfo dynamicInfo = hostObj.getDynamicInfo();
            Host.ConfigInfo configInfo = hostObj.getConfigInfo();
            // All three sections are required. If any one is missing, the defaults are returned
            // with state "", and the caller then clears the host.
            if (staticInfo == null || dynamicInfo == null || configInfo == null) {
                log.error("SGMG getHostDetailsFromJson: Host Info null");
                return hostMetrics;
            } else {
                hostMetrics.cpuRating = staticInfo.getCpuRating();
                hostMetrics.cores = staticInfo.getCores();
                hostMetrics.maxMem = staticInfo.getMemory();
                hostMetrics.maxSwap = staticInfo.getSwap();
                hostMetrics.maxTemp = staticInfo.getTemp();

                hostMetrics.state = dynamicInfo.getState();
                hostMetrics.jobsRunning = dynamicInfo.getJobsRunning();
                hostMetrics.jobsSuspended = dynamicInfo.getJobsSuspended();
                hostMetrics.ut = dynamicInfo.getUtilization();

                hostMetrics.r15s = dynamicInfo.getRunQueue15s();

                hostMetrics.r1m = dynamicInfo.getRunQueue1m();

                hostMetrics.r15m = dynamicInfo.getRunQueue15m();

                hostMetrics.diskIORate = dynamicInfo.getDiskIORate();

                hostMetrics.netIORate = dynamicInfo.getNetIORate();

                hostMetrics.ioRate = dynamicInfo.getIoRate();

                hostMetrics.pgRate = dynamicInfo.getPgRate();

                hostMetrics.usedMem = dynamicInfo.getUsedMemory();

                hostMetrics.usedSwap = dynamicInfo.getUsedSwap();

                hostMetrics.usedTemp = dynamicInfo.getUsedTemp();

                // Computed after state is set, because the slot count depends on it.
                if (stateIsOpenAvailable(hostMetrics.state)) {
                    // host has maxJobsAllowed when OPEN state
                    hostMetrics.maxJobsAllowed = configInfo.getMaxJobsAllowed();
                } else {
                    // host cannot run any jobs when not in an OPEN available state
                    hostMetrics.maxJobsAllowed = 0;
                }
            }
        } catch (Exception e) {
            log.error("SGMG getHostDetailsFromJson: Not able to retrieve host details from Json. Reason: " + e);
        }

        log.debug("SGMG getHostMetricsFromJson: hostState=" + hostMetrics.state + "; maxJobsAllowed=" + hostMetrics.maxJobsAllowed);
        return hostMetrics;
    }

    /**
     * Clear out metrics for specified host from both the host level and the grid level metric maps.
     * 
     * @param hostname
     *            - Host whose metrics are cleared.
     */
    private static synchronized void clearHostMetrics(String hostname) {
        // Removes the host from both maps together, so it cannot keep feeding grid aggregates
        // after its per-host values are gone.
        hostLevelMetricMap.remove(hostname);
        gridLevelHostsMetricMap.remove(hostname);
    }

    /**
     * States where the host still reports metrics but is left out of grid aggregates. Matching
     * ignores case, and null gives false. OPEN-UNLICENSED and OPEN-NO_SLOTS are included here even
     * though they begin with OPEN.
     */
    private boolean stateisKnownUnavailable(String state) {
        boolean result = false;
        if (state != null && (state.equalsIgnoreCase("CLOSED-OK") || state.equalsIgnoreCase("CLOSED-FULL") || state.equalsIgnoreCase("CLOSED-OVERLOADED") || state.equalsIgnoreCase("OPEN-UNLICENSED") || state.equalsIgnoreCase("CLOSED-UNLICENSED") || state.equalsIgnoreCase("OPEN-NO_SLOTS")
                || state.equalsIgnoreCase("CLOSED-NO_SLOTS"))) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Method used to determine if the host is in an open, available state.
     * 
     * @param state
     *            - Host state
     * @return - True if the host is in 'OPEN-OK', 'OPEN-FULL' or 'OPEN-OVERLOADED' state. False otherwise.
     */
    private static boolean stateIsOpenAvailable(String state) {

        // Only these three OPEN states count. Other OPEN-* states fall to the known-unavailable
        // check or are treated as unknown.
        boolean availState = false;

        if (state != null && (state.equalsIgnoreCase("OPEN-OK") || state.equalsIgnoreCase("OPEN-FULL") || state.equalsIgnoreCase("OPEN-OVERLOADED"))) {
            availState = true;
        } else {
            availState = false;
        }

        return availState;
    }
} // End SASGridHostsServiceMeasurementPlugin class
