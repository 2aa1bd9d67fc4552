/*
 * Answers HQ metric requests for grid hosts by querying PWS REST resources and reading values from
 * the returned XML. Collecting Availability fetches hosts/<name>, parses the reply into a
 * HostDetails record and stores it in a static map shared by every instance of the plugin. Most
 * other attributes read only from that map, so they return NONE until an availability check has
 * succeeded, and they repeat the last snapshot until the next one. isMaster and jobsComplete
 * instead make their own request on each call. A failed availability check removes the host's
 * entry so stale values are not served.
 */
package com.ralnoro.grid.hyperic.pws;

import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.hyperic.hq.product.MeasurementPlugin;
import org.hyperic.hq.product.Metric;
import org.hyperic.hq.product.MetricValue;
import org.hyperic.hq.product.PluginException;
import org.w3c.dom.Document;

/**
 * Measurement plugin for SAS Grid host services.
 */
public class SASGridHostsServiceMeasurementPlugin extends MeasurementPlugin {

	// Cache the hosts metrics, so can get multiple jobs metrics with only 1 query per host for efficiency.
	protected static ConcurrentHashMap<String,HostDetails> gridNodesMetricMap = new ConcurrentHashMap<String,HostDetails>();

	/**
	 * Dispatches on the metric's type, domain and attribute name; any request that matches no
	 * branch, including an unknown attribute name, falls through and returns MetricValue.NONE.
	 */
	public MetricValue getValue(Metric m) throws PluginException {
		MetricValue result = MetricValue.NONE;

		// Get the metric properties
		Properties props = m.getProperties();

		// Get parameters so don't have to retype and will always be in scope
			String hostname = props.getProperty(SASGridConstants.HQ_GRID_OPT_HOSTNAME);
		String user = props.getProperty(SASGridConstants.HQ_GRID_OPT_LSF_ADMIN_USER);
		String pwd = props.getProperty(SASGridConstants.HQ_GRID_OPT_LSF_ADMIN_PWD);

		getLog().debug("SASGridServiceMeasurementPlugin:getValue Metric Type="+m.getObjectProperty("Type") +
				"; Metric name="+m.getAttributeName() + "; " +
				SASGridConstants.HQ_GRID_OPT_HOSTNAME+"="+ hostname + "; " +
				SASGridConstants.HQ_GRID_OPT_LSF_ADMIN_USER + "=" + user );

		// Validate if have valid parameters
		if (user == null || pwd == null) {
			getLog().debug("getValue: Need valid credentials.");
			return result;
		}

		// HOST Metrics
		if (SASGridConstants.METRICS_GRIDHOST.equals(m.getObjectProperty("Type"))
				&& SASGridConstants.DOMAIN_SASGRID.equals(m.getDomainName())) {
			String attributeName = m.getAttributeName();

			// When the hostname is null, an Availability request misses this branch and reaches
			// the cache branch, which logs "Hostname null." and returns NONE.
			if (SASGridConstants.AVAILABILITY.equals(attributeName) && hostname != null) {
				result = getAvailability(m, hostname);
			} else if (SASGridConstants.IS_MASTER.equals(attributeName)) {
				result = isMaster(m, hostname);
			} else if (SASGridConstants.JOBS_COMPLETE.equals(attributeName)) {
				result = jobsComplete(m,hostname);
			} else {
				// All other metrics use cached data
				if (hostname == null) {
					getLog().error("Hostname null.");
					return result;
				}

				// The map is filled only by getAvailability, so before the first successful
				// availability check for this host every cached attribute returns NONE with a
				// warning.
				HostDetails hostMetrics = gridNodesMetricMap.get(hostname);
				if (hostMetrics == null) {
					getLog().warn("HostMetrics empty.");
					return result;
				}

				// Each attribute is copied from the matching field of the cached snapshot, with no
				// further request to PWS.
				if (SASGridConstants.MAXJOB_SLOTS.equals(attributeName)) {
					result = new MetricValue(hostMetrics.numSlots);
				} else if (SASGridConstants.JOBS_RUNNING.equals(attributeName)) {
					result = new MetricValue(hostMetrics.numRun);
				} else if (SASGridConstants.JOBS_SYSSUSPENDED.equals(attributeName)) {
					result = new MetricValue(hostMetrics.numSsusp);
				} else if (SASGridConstants.JOBS_USRSUSPENDED.equals(attributeName)) {
					result = new MetricValue(hostMetrics.numUsusp);
				} else if (SASGridConstants.RUNQLOADAVG_R15S.equals(attributeName)) {
					result = new MetricValue(hostMetrics.r15s);
				} else if (SASGridConstants.RUNQLOADAVG_R1M.equals(attributeName)) {
					result = new MetricValue(hostMetrics.r1m);
				} else if (SASGridConstants.RUNQLOADAVG_R15M.equals(attributeName)) {
					result = new MetricValue(hostMetrics.r15m);
				} else if (SASGridConstants.SYSTEM_IO.equals(attributeName)) {
					result = new MetricValue(hostMetrics.io);
				} else if (SASGridConstants.SYSTEM_PAGING.equals(attributeName)) {
					result = new MetricValue(hostMetrics.pg);
				} else if (SASGridConstants.CPU_UTILIZATION.equals(attributeName)) {
					result = new MetricValue(hostMetrics.ut);
				} else if (SASGridConstants.PHYSICAL_MEMORY.equals(attributeName)) {
					result = new MetricValue(hostMetrics.mem);
				} else if (SASGridConstants.SWAP_MEMORY.equals(attributeName)) {
					result = new MetricValue(hostMetrics.swp);
				} else if (SASGridConstants.MAX_PHYSICAL_MEMORY.equals(attributeName)) {
					result = new MetricValue(hostMetrics.maxMem);
				} else if (SASGridConstants.MAX_SWAP_MEMORY.equals(attributeName)) {
					result = new MetricValue(hostMetrics.maxSwap);
				} else if (SASGridConstants.CPU_FACTOR.equals(attributeName)) {
					result = new MetricValue(hostMetrics.cpuFactor);
				} else if (SASGridConstants.NUM_CPUS.equals(attributeName)) {
					result = new MetricValue(hostMetrics.nCpus);
				} else if (SASGridConstants.NUM_DISKS.equals(attributeName)) {
					result = new MetricValue(hostMetrics.nDisks);
				} else if (SASGridConstants.NUM_PROCESSORS.equals(attributeName)) {
					result = new MetricValue(hostMetrics.nprocs);
				} else if (SASGridConstants.NUM_CORES.equals(attributeName)) {
					result = new MetricValue(hostMetrics.ncores);
				} else if (SASGridConstants.NUM_THREADS.equals(attributeName)) {
					result = new MetricValue(hostMetrics.nthreads);
				} else if (SASGridConstants.LOGIN_SESSIONS.equals(attributeName)) {
					result = new MetricValue(hostMetrics.ls);
				} else if (SASGridConstants.INTERACT_IDLE_TIME.equals(attributeName)) {
					// The cached value is scaled by 60, so a stored 2.5 is reported as 150.0.
					result = new MetricValue(hostMetrics.it * 60);
				} 
			}
		}

		// Logged at info level for every host request, including ones whose result is NONE.
		getLog().info("SAS Grid Manager for Platform host metric value for "+hostname+" [" + m.getAttributeName() + "] = [" + result + "]");
		return result;
	}

	/**
	 * Checks grid host availability through PWS and caches the host's metrics.
	 */
	protected MetricValue getAvailability(Metric m, String hostname) {
		// 0.0 means unavailable and is returned on every failure path; 1.0 is returned only after
		// a successful request whose details parse.
		MetricValue result = new MetricValue(0.0);
		getLog().debug("SASGridServiceMeasurementPlugin:getAvailability");

		// Get the REST service
		String resource = "hosts/"+hostname;
		PWSWebApp PWSResource = SASGridPwsUtil.getPWSWebAppUtil();
		// Without a PWS connection the host is reported down and its cached snapshot is dropped.
		if (PWSResource == null) {
			getLog().debug("getAvailability: Could not retrieve PWSResource, exiting. Clearing out metrics from cache for node:"+hostname);
			gridNodesMetricMap.remove(hostname);
			return result;			
		}

		try {
			// Get PWS REST Data String
			ResultHTTP pwsResp = SASGridPwsUtil.getHTTPRequest(resource, m, PWSResource);

			if (pwsResp.success) {
				// Set before parsing: if getHostDetails throws NumberFormatException, the catch
				// below resets the result to 0.0 and removes the entry, so a reply that can't be
				// parsed counts as unavailable.
				result = new MetricValue(1.0);

				// Cache the metrics for this host. This reduces number of REST calls required.
				HostDetails hostMetrics = getHostDetails(pwsResp.xmlContentDoc);
				// Replaces any earlier snapshot for this hostname, so later attribute reads see
				// this poll's values.
				gridNodesMetricMap.put(hostname, hostMetrics);
			} else {
				// Clear out so not left with prior metrics and keep trying to reference hosts that no longer listed
				getLog().debug("getAvailability: Not able to get details for Grid Host:"+hostname+". Clearing out metrics from cache for this node.");
				gridNodesMetricMap.remove(hostname);
			}

		} catch (PluginException | NumberFormatException ex) {
			getLog().error("SASGridServiceMeasurementPlugin: "+ex);
			// Clear out so not left with prior metrics and keep trying to reference hosts that no longer listed
			gridNodesMetricMap.remove(hostname);
			result = new MetricValue(0.0);
		}

		getLog().debug("SASGridServiceMeasurementPlugin:getAvailability Metric Map size="+gridNodesMetricMap.size());
		return result;
	}

	/**
	 * getHostDetails (on getAvailability) gets the host metrics. 
	 * This reduces the total number of REST API calls by putting all the metrics into a cache rather than
	 * having a call for every metric.
	 */
	protected HostDetails getHostDetails(Document xmlDoc) {
		// Builds a full snapshot from one XML reply: the job slot counts come from elements, the
		// load values from the total load entries, and the remaining fields from static resource
		// attributes. Any value that does not parse as a number throws NumberFormatException, and
		// no partial record is returned.
		HostDetails result = new HostDetails();

		result.numSlots = Integer.valueOf(SASGridPwsUtil.getValueFromXml("//numSlots", xmlDoc));
		result.numRun = Integer.valueOf(SASGridPwsUtil.getValueFromXml("//numRun",xmlDoc));
		result.numSsusp = Integer.valueOf(SASGridPwsUtil.getValueFromXml("//numSsusp",xmlDoc));
		result.numUsusp = Integer.valueOf(SASGridPwsUtil.getValueFromXml("//numUsusp",xmlDoc));
		// The string() XPath form returns the matching @value attribute as text; it is then parsed
		// as a double.
		result.r15s = Double.parseDouble(SASGridPwsUtil.getValueFromXml("string(//currentLoadUsedForScheduling/total/load[@name=\"r15s\"]/@value)", xmlDoc));
		result.r1m = Double.parseDouble(SASGridPwsUtil.getValueFromXml("string(//currentLoadUsedForScheduling/total/load[@name=\"r1m\"]/@value)", xmlDoc));
		result.r15m = Double.parseDouble(SASGridPwsUtil.getValueFromXml("string(//currentLoadUsedForScheduling/total/load[@name=\"r15m\"]/@value)", xmlDoc));
		result.io = Double.parseDouble(SASGridPwsUtil.getValueFromXml("string(//currentLoadUsedForScheduling/total/load[@name=\"io\"]/@value)", xmlDoc));
		result.pg = Double.parseDouble(SASGridPwsUtil.getValueFromXml("string(//currentLoadUsedForScheduling/total/load[@name=\"pg\"]/@value)",xmlDoc));
		result.ut = Double.parseDouble(SASGridPwsUtil.getValueFromXml("string(//currentLoadUsedForScheduling/total/load[@name=\"ut\"]/@value)",xmlDoc));
		result.mem = Double.parseDouble(SASGridPwsUtil.getValueFromXml("string(//currentLoadUsedForScheduling/total/load[@name=\"mem\"]/@value)",xmlDoc));
		result.swp = Double.parseDouble(SASGridPwsUtil.getValueFromXml("string(//currentLoadUsedForScheduling/total/load[@name=\"swp\"]/@value)",xmlDoc));
		result.ls = Double.parseDouble(SASGridPwsUtil.getValueFromXml("string(//currentLoadUsedForScheduling/total/load[@name=\"ls\"]/@value)",xmlDoc));
		result.it = Double.parseDouble(SASGridPwsUtil.getValueFromXml("string(//currentLoadUsedForScheduling/total/load[@name=\"it\"]/@value)",xmlDoc));
		// The static resources are parsed as integers except cpuFactor, so a decimal value such as
		// "1.5" for maxMem would throw here.
		result.maxMem = Integer.valueOf(SASGridPwsUtil.getValueFromXml("string(//host/staticResources[@name=\"maxMem\"]/@value)",xmlDoc));
		result.maxSwap = Integer.valueOf(SASGridPwsUtil.getValueFromXml("string(//host/staticResources[@name=\"maxSwap\"]/@value)",xmlDoc));
		result.cpuFactor = Float.valueOf(SASGridPwsUtil.getValueFromXml("string(//host/staticResources[@name=\"cpuFactor\"]/@value)",xmlDoc));
		result.nCpus = Integer.valueOf(SASGridPwsUtil.getValueFromXml("string(//host/staticResources[@name=\"nCpus\"]/@value)",xmlDoc));
		result.nDisks = Integer.valueOf(SASGridPwsUtil.getValueFromXml("string(//host/staticResources[@name=\"nDisks\"]/@value)",xmlDoc));
		result.nprocs = Integer.valueOf(SASGridPwsUtil.getValueFromXml("string(//host/staticResources[@name=\"nprocs\"]/@value)",xmlDoc));
		result.ncores = Integer.valueOf(SASGridPwsUtil.getValueFromXml("string(//host/staticResources[@name=\"ncores\"]/@value)",xmlDoc));
		result.nthreads = Integer.valueOf(SASGridPwsUtil.getValueFromXml("string(//host/staticResources[@name=\"nthreads\"]/@value)",xmlDoc));

		return result;
	}

	/**
	 * Checks if lsf cluster end point is the Master
	 */
	protected MetricValue isMaster(Metric m, String hostname) {
		// Stays 0.0 when PWS is unreachable, when the request fails, or when this host is not the
		// master.
		MetricValue result = new MetricValue(0.0);
		getLog().debug("SASGridServiceMeasurementPlugin:isMaster");
		PWSWebApp PWSResource = SASGridPwsUtil.getPWSWebAppUtil();
		if (PWSResource == null) {
			getLog().debug("isMaster: Could not retrieve PWSResource, exiting.");
			return result;
		}

		// Use REST service to look up the cluster's master host
		try {
			// The master name is compared case-insensitively, so "Node1" from PWS matches the host
			// "node1" and gives 1.0.
			ResultHTTP pwsResp = SASGridPwsUtil.getHTTPRequest("clusters/local",m,PWSResource);
			if (pwsResp.success) {
				String masterHost = SASGridPwsUtil.getValueFromXml("//masterHost",pwsResp.xmlContentDoc);
				if (hostname.equalsIgnoreCase(masterHost)) {
					result = new MetricValue(1.0);
				}

				getLog().debug("isMaster: ClusterName="+SASGridPwsUtil.getValueFromXml("//clusterName",pwsResp.xmlContentDoc));

			} else {
				getLog().debug("UNSUCCESSFUL to retrieve the cluster/local from the PWS RESTful interface.");
			}
		} catch (PluginException ex) {
			getLog().error("SASGridServiceMeasurementPlugin isMaster: "+ex);
			// An exception yields NONE instead of 0.0, so a failed check is not reported as "not
			// master".
			result = MetricValue.NONE;
		}

		return result;
	}

	/**
	 * Filter and retrieve the total number of jobs history 
	 */
	private MetricValue jobsComplete(Metric metric, String hostname) throws PluginException {
		// Remains 0.0 when PWS is unreachable or when the admin check fails, so those cases report
		// zero completed jobs rather than NONE.
		MetricValue result = new MetricValue(0.0);

		PWSWebApp PWSResource = SASGridPwsUtil.getPWSWebAppUtil();
		if (PWSResource == null) {
			getLog().debug("jobsComplete: Could not retrieve PWSResource, exiting.");
			return result;
		}

		// Only query when the user is an LSF cluster admin, so all users' jobs can be seen.
		if (SASGridPwsUtil.checkLSFClusterAdmin(metric, PWSResource)) {
			// Use REST service to count completed jobs by hostname
			try {

				// Filters on all users, complete status and this host; the hostname is appended as
				// given.
				String resource = "jobs?username=all&status=complete&hostname="+hostname;
				ResultHTTP pwsResp = SASGridPwsUtil.getHTTPRequest(resource,metric,PWSResource);

				if (pwsResp.success) {
					// The count comes from the total attribute of pseudoJobs, not from counting
					// the job elements.
					Number numberJobs = Integer.valueOf( SASGridPwsUtil.getValueFromXml("string(//pseudoJobs/@total)",pwsResp.xmlContentDoc));
					result = new MetricValue(numberJobs);
				} else if (pwsResp.responseCode == 404) {
					String message = SASGridPwsUtil.getValueFromXml("//message",pwsResp.xmlContentDoc);
					if (message.contains("There are no jobs that match the specified parameters")) {
						result = new MetricValue(0.0);
					} else {
						getLog().error(SASGridConstants.JOBS_COMPLETE+" for ["+hostname+"]: 404 but could not find expected message text.");
						// A 404 with any other message is treated as an error and reported as
						// NONE.
						result = MetricValue.NONE;
					}
					getLog().debug(SASGridConstants.JOBS_COMPLETE+" for ["+hostname+"]: message 404="+message);
				} else {
					getLog().error(SASGridConstants.JOBS_COMPLETE+": UNSUCCESSFUL to retrieve the "+resource+" from the PWS RESTful interface:"+pwsResp.errMessage);
					// Any other failed response is reported as NONE, with PWS's error message
					// logged.
					result = MetricValue.NONE;
				}
			} catch (PluginException ex) {
				getLog().error("SASGridServiceMeasurementPlugin jobsComplete: "+ex);
				result = MetricValue.NONE;
			}
		} 

		return result;
	}
}
