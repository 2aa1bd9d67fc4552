package com.ralnoro.grid.hyperic.sgmg;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralnoro.grid.representations.Master;

import java.util.Collection;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.message.BasicHeader;
import org.hyperic.hq.product.MeasurementPlugin;
import org.hyperic.hq.product.Metric;
import org.hyperic.hq.product.MetricValue;
import org.hyperic.hq.product.PluginException;

/**
 * SAS Grid Server Measurement Plugin. Produces Metric Values for the SAS Workload Orchestrator
 * Cluster (aka SGMG Cluster) and grid level host metrics.
 * 
 * The SGMG Cluster metrics are collected by invoking GET requests to the SAS Grid Web
 * Application REST interface. Grid accumulator and average metrics are computed from the
 * host metrics gathered by the hosts service plugin.
 */
public class SASGridServerMeasurementPlugin extends MeasurementPlugin {
	/**
	 * Shared by all plugin instances and replaced on every cluster metric call. The helpers below
	 * read this field rather than taking it as a parameter.
	 */
	private static SGMGConnection SGMGResource = null;
	/**
	 * Per instance. Once any call has carried credentials, later calls without them only log an
	 * error and return NONE instead of throwing.
	 */
	AtomicBoolean gotCredentialsBefore = new AtomicBoolean(false);
	private static ObjectMapper mapper = new ObjectMapper();
    /**
     * Written only by setMasterInfo and cleared by clearMasterInfo, both reached from
     * getAvailability. It stays null until an availability collection has fetched the master, so
     * the job count metrics depend on it.
     */
    private static volatile Master gridMasterObj = null;

	static {
		// Fields in the master JSON that Master does not declare are ignored rather than failing
		// the parse.
		mapper.configure(
				DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	}

	/**
	 * Called one or more times during a collection interval. Dispatches on the metric's
	 * object type and attribute name to produce the requested value.
	 * 
	 * @param m :Metric : Metric details 
	 * @return MetricValue : the collected value, or MetricValue.NONE if unavailable
	 * @throws PluginException : In case of an internal error in plugin code, or when
	 *         administrator credentials have never been supplied
	 */
	@Override
	public MetricValue getValue(Metric m) throws PluginException {
		// Unknown object types or metric names fall through and return NONE, except in the average
		// branch.
		MetricValue result = MetricValue.NONE;
		String metricName = m.getAttributeName();

		Properties props = m.getProperties();

		// get user ID and pwd for SGMG, if available
		String user = props.getProperty(SASGridConstants.HQ_GRID_OPT_ADMIN_USER);
		String pwd = props.getProperty(SASGridConstants.HQ_GRID_OPT_ADMIN_PWD);
		
		getLog().debug("SASGridServerMeasurementPlugin:getValue Metric [Type=" + m.getObjectProperty("Type") + "; Metric name=" + metricName + "; " + SASGridConstants.HQ_GRID_OPT_ADMIN_USER + "=" + user + "]");

		// Verify that the plugin name (domain name for this collection) is expected
		if (!SASGridConstants.DOMAIN_SASGRID.equals(m.getDomainName())) {
			getLog().error("SASGridServerMeasurementPlugin:getValue() Domain not sasgridmanagergrid");
			return result;
		}

		// Metrics are only collected when user/pwd are provided
		if (user != null && pwd != null) {

			// Set before any collection succeeds, so a failing call with credentials still turns
			// off the missing-credentials exception.
			gotCredentialsBefore.set(true);
			
			if (SASGridConstants.METRICS_GRIDCLUSTER.equals(m.getObjectProperty("Type"))) {
				// SAS Workload Orchestrator Cluster 
				// ===========================================
				try {
					// SAS Workload Orchestrator Cluster Level Metrics
					SGMGResource = SASGridSGMGUtil
							.getSGMGWebAppUtil();
					
					// Nothing is fetched when no connection is available, and the metric reports
					// NONE rather than zero.
					if (SGMGResource == null) {
						getLog().debug("getValue: Could not retrieve SGMGResource, exiting.");
						return result;
					}

					// check health of grid...
					if (SASGridConstants.HEALTH.equals(metricName)) {
						result = getHealth(m);
					} else if (SASGridConstants.AVAILABILITY.equals(metricName)) {
						result = getAvailability(m);
					} else if (SASGridConstants.JOBS.equals(metricName)) {
						// The cached master from the last availability collection is used, so
						// these values are only as fresh as that collection.
						if (gridMasterObj == null) {
							getLog().warn("SGMG Master Metrics empty.");
							return result;
						}
						result = new MetricValue(gridMasterObj.getNumJobs());
	
					} else if (SASGridConstants.JOBS_RUNNING.equals(metricName)) {
	
						if (gridMasterObj == null) {
							getLog().warn("SGMG Master Metrics empty.");
							return result;
						}
						result = new MetricValue(gridMasterObj.getNumRunningJobs());
	
					} else if (SASGridConstants.JOBS_PENDING.equals(metricName)) {
	
						if (gridMasterObj == null) {
							getLog().warn("SGMG Master Metrics empty.");
							return result;
						}
						result = new MetricValue(gridMasterObj.getNumPendingJobs());
						
					} else if (SASGridConstants.JOBS_SUSPENDED.equals(metricName)) {
	
						if (gridMasterObj == null) {
							getLog().warn("SGMG Master Metrics empty.");
							return result;
						}
						result = new MetricValue(gridMasterObj.getNumSuspendedJobs());
					} else if (SASGridConstants.JOBS_FINISHED.equals(metricName)) {
						result = this.jobsFinished(m);
						
					}
					
				} catch (PluginException e) {
					// If problem getting metric, set to down
					getLog().error("SASGridServerMeasurementPlugin:getValue: " + e);
					result = new MetricValue(0.0);
					// re-throw, nesting the original exception
					throw new PluginException("SASGridServerMeasurementPlugin error: " + e.getMessage(), e);
				}			
				// ===========================================		
			} else if (SASGridConstants.METRICS_ACCUMULATOR.equals(m.getObjectProperty("Type"))) {
				// Grid collection accumulator on resources for all metrics from grid node servers
				if (SASGridHostsServiceMeasurementPlugin.gridLevelHostsMetricMap.isEmpty()) {
					getLog().debug("getValue: Empty grid node server resource metric data.");
					return result;
				}
				// accumulate grid servers values needed for grid...				
				if (SASGridConstants.MAXJOB_SLOTS.equals(metricName)) {
					// Summed as int, unlike the other totals, so the value is a whole slot count.
					int total = 0;
					for (HostDetails hostMetric : SASGridHostsServiceMeasurementPlugin.gridLevelHostsMetricMap.values()) {
						total += hostMetric.maxJobsAllowed;
					}
					result = new MetricValue(total);

				} else if (SASGridConstants.NUM_CORES.equals(metricName)) {
					double total = 0.0;
					for (HostDetails hostMetric : SASGridHostsServiceMeasurementPlugin.gridLevelHostsMetricMap.values()) {
						total += hostMetric.cores;
					}
					result = new MetricValue(total);
					
				} else if (SASGridConstants.RUN_QUEUE_15S.equals(metricName)) {
					double total = 0.0;
					for (HostDetails hostMetric : SASGridHostsServiceMeasurementPlugin.gridLevelHostsMetricMap.values()) {
						total += hostMetric.r15s;
					}
					result = new MetricValue(total);
		
				} else if (SASGridConstants.RUN_QUEUE_1M.equals(metricName)) {
					double total = 0.0;
					for (HostDetails hostMetric : SASGridHostsServiceMeasurementPlugin.gridLevelHostsMetricMap.values()) {
						total += hostMetric.r1m;
					}
					result = new MetricValue(total);
					
				} else if (SASGridConstants.RUN_QUEUE_15M.equals(metricName)) {
					double total = 0.0;
					for (HostDetails hostMetric : SASGridHostsServiceMeasurementPlugin.gridLevelHostsMetricMap.values()) {
						total += hostMetric.r15m;
					}
					result = new MetricValue(total);

				} else if (SASGridConstants.MAX_MEM.equals(metricName)) {
					double total = 0.0;
					for (HostDetails hostMetric : SASGridHostsServiceMeasurementPlugin.gridLevelHostsMetricMap.values()) {
						total += hostMetric.maxMem;
					}
					result = new MetricValue(total);

				} else if (SASGridConstants.MAX_SWAP.equals(metricName)) {
					double total = 0.0;
					for (HostDetails hostMetric : SASGridHostsServiceMeasurementPlugin.gridLevelHostsMetricMap.values()) {
						total += hostMetric.maxSwap;
					}
					result = new MetricValue(total);

				} else if (SASGridConstants.MAX_TEMP.equals(metricName)) {
					double total = 0.0;
					for (HostDetails hostMetric : SASGridHostsServiceMeasurementPlugin.gridLevelHostsMetricMap.values()) {
						total += hostMetric.maxTemp;
					}
					result = new MetricValue(total);

				} else if (SASGridConstants.USED_MEM.equals(metricName)) {
					double total = 0.0;
					for (HostDetails hostMetric : SASGridHostsServiceMeasurementPlugin.gridLevelHostsMetricMap.values()) {
						total += hostMetric.usedMem;
					}
					result = new MetricValue(total);

				} else if (SASGridConstants.USED_SWAP.equals(metricName)) {
					double total = 0.0;
					for (HostDetails hostMetric : SASGridHostsServiceMeasurementPlugin.gridLevelHostsMetricMap.values()) {
						total += hostMetric.usedSwap;
					}
					result = new MetricValue(total);

				} else if (SASGridConstants.USED_TEMP.equals(metricName)) {
					double total = 0.0;
					for (HostDetails hostMetric : SASGridHostsServiceMeasurementPlugin.gridLevelHostsMetricMap.values()) {
						total += hostMetric.usedTemp;
					}
					result = new MetricValue(total);

				}
			} else if (SASGridConstants.METRICS_AVERAGE.equals(m.getObjectProperty("Type"))) {
				// For performance, get current data before looping...
				Collection<HostDetails> collMetrics = SASGridHostsServiceMeasurementPlugin.gridLevelHostsMetricMap.values();
				// Zero hosts returns NONE before the division below can divide by zero.
				int numOfHosts = collMetrics.size();
	
				// Grid collection accumulator on resources for all metrics from grid node servers
				if (numOfHosts <= 0) {
					getLog().debug("getValue: No grid nodes in server resource metric data.");
					return result;
				}

				double total = 0.0;

		        // accumulate grid servers values needed for grid...				
				if (SASGridConstants.CPU_UTILIZATION.equals(metricName)) {
					for (HostDetails hostMetric : collMetrics) {
						total += hostMetric.ut;
					}
				} else if (SASGridConstants.DISK_IO_RATE.equals(metricName)) {
					for (HostDetails hostMetric : collMetrics) {
						total += hostMetric.diskIORate;
					}
				} else if (SASGridConstants.NET_IO_RATE.equals(metricName)) {
					for (HostDetails hostMetric : collMetrics) {
						total += hostMetric.netIORate;
					}
				} else if (SASGridConstants.IO_RATE.equals(metricName)) {
					for (HostDetails hostMetric : collMetrics) {
						total += hostMetric.ioRate;
					}
				} else if (SASGridConstants.SYSTEM_PAGING.equals(metricName)) {
					for (HostDetails hostMetric : collMetrics) {
						total += hostMetric.pgRate;
					}
				}
				// Example: three hosts with ut 20, 40 and 60 give 120 / 3 = 40. A metric name not
				// matched above leaves total at 0.0 and reports 0.0, not NONE.
				result = new MetricValue(total / numOfHosts);
			}

			getLog().info("SAS Workload Orchestrator Cluster metric value [" + metricName + "] = [" + result + "]");
			return result;
			
		} else {
			// Only the first call without credentials, before any call has supplied them, raises
			// an error to the caller.
			if (gotCredentialsBefore.get() == false) {
				throw new PluginException("Administrator credentials are required to enable monitoring of SAS Workload Orchestrator.");
			}

		}
		// Reached only when credentials are missing after they were supplied on an earlier call.
		getLog().error("Administrator credentials are required to enable monitoring of SAS Workload Orchestrator.");
		
		return result;
	}

	/**
	 * Returns 1.0 when the admin check passes. It also refreshes the cached master. A master
	 * response that fails to parse throws into the catch, so availability drops to 0.0 even if the
	 * admin check passed.
	 */
	private MetricValue getAvailability(Metric m) {
		MetricValue result = new MetricValue(0.0);

		getLog().debug("SASGridServerMeasurementPlugin:getAvailability");

		try {
			// simple check to determine SGMG Web Application REST is running
			if (SASGridSGMGUtil.checkGridAdmin(m, SGMGResource) == true) {
				result = new MetricValue(1.0);
			} else {
				getLog().warn("SGMG: UNSUCCESSFUL to get grid config info.");
			}

			// See if connected master query succeeds...
			RestParms restParms = new RestParms();
			restParms.urlPath = SASGridConstants.SGMG_GRID_MASTER_PATH;
			restParms.acceptHdr = new BasicHeader(SASGridConstants.ACCEPT_HDR,
					"application/vnd.sas.sasgrid.master.info;version=1;charset=utf-8");
			ResultHTTP response = SASGridSGMGUtil.getHTTPRequest(restParms, m, SGMGResource);
			// A failed master request leaves availability as decided by the admin check, but
			// clears the cache so job metrics report NONE.
			if (response.success == true) {
				// Parse Master Object and content to save.
				setMasterInfo(response.strRespContent);
			} else {
				getLog().debug("getAvailability: Failed to get master details for SGMG");
				// drop any cached master info
				clearMasterInfo();
			}

		} catch (PluginException e) {
			// If problem getting metric, set to down
			getLog().error("SASGridServerMeasurementPlugin:getAvailability: " + e);
			result = new MetricValue(0.0);
			// in case...
			clearMasterInfo();
		}

		getLog().info("SAS Workload Orchestrator Cluster availability is [" + result + "]");

		return result;
	}
	/**
	 * Synchronized so a set and a clear cannot interleave. Readers use the volatile field without
	 * the lock.
	 */
	private static synchronized void setMasterInfo(String content) throws PluginException {

		try {
			gridMasterObj = mapper.readValue(content, Master.class);
		} catch (Exception e) {
			throw new PluginException("Failed to parse JSON content for Master.");
		}
	}

	private static synchronized void clearMasterInfo() {
		gridMasterObj = null;
	}

	/**
	 * Always reports 1.0. It makes no request.
	 */
	private MetricValue getHealth(Metric m) {
		MetricValue result = new MetricValue(1.0);
		
		return result;
	}
	
	private MetricValue jobsFinished(Metric m) throws PluginException {
		
		return jobMetric(m, "finished");
	}
	/**
	 * Reports 0.0 when the admin check fails, the request fails, or the parsed count is negative.
	 * Only a count of zero or more is passed through.
	 */
	private MetricValue jobMetric(Metric m, String jobStatus) throws PluginException {

		MetricValue result = new MetricValue(0.0);

		// simple check to determine SGMG Web Application REST is running
		if (SASGridSGMGUtil.checkGridAdmin(m, SGMGResource) == true) {
			RestParms restParms = new RestParms();
			// The status is appended directly to the path constant, as with "finished" from
			// jobsFinished.
			restParms.urlPath = SASGridConstants.SGMG_GRID_JOBS_STATE_PATH + jobStatus;
			restParms.acceptHdr = new BasicHeader(SASGridConstants.ACCEPT_HDR,
					"application/vnd.sas.sasgrid.jobs;version=1;charset=utf-8");
			ResultHTTP response = SASGridSGMGUtil.getHTTPRequest(restParms, m, SGMGResource);
			
			if (response.success == true) {
				// Parse return collection to extract count field metric
				int numberJobs = SASGridSGMGUtil.getNumOfJobs(response.strRespContent);
				if (numberJobs > -1) {
					result = new MetricValue(numberJobs);
				}
			} else {
				getLog().error("SGMG-jobMetric: Failed to retrieve the " +
						restParms.urlPath + " from the SGMG REST interface:" +
						response.errMessage);
			}
		}
		return result;
	}
}
