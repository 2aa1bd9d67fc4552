/*
 * Answers per-node metrics for each grid host and keeps the static gridNodesMetricMap. This is a
 * cache of parsed HostDetails keyed by hostname, which SASGridServerMeasurementPlugin also reads
 * to build cluster totals and averages. Only the availability metric fetches hosts/<hostname> from
 * PWS, parses it with getHostDetails, and then puts or removes the host's cache entry. Most other
 * attributes are served from that entry and return NONE until an availability poll has succeeded
 * for the host. The master check and the completed-jobs count query PWS directly on each call,
 * each looking up its own PWSWebApp.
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
 * Measurement Plugin to gather resource metrics for each grid node in the cluster from Platform Web Services
 *
 */
public class SASGridServiceMeasurementPlugin extends MeasurementPlugin {
	/**
	 * Written only by getAvailability in this class. It is replaced with a fresh HostDetails on
	 * each successful poll and removed on every failure path, so a host whose poll fails drops out
	 * of the server plugin's sums and averages. ConcurrentHashMap lets polls and the server
	 * plugin's reads run at the same time without external locking.
	 */
	protected static ConcurrentHashMap<String, HostDetails> gridNodesMetricMap = new ConcurrentHashMap<String, HostDetails>();
	
	protected static final String DOMAIN_SASGRID = "sasgrid";
	
	@Override
	public MetricValue getValue(Metric m) throws PluginException {
		
		// NONE is the answer for every early exit and for any unmatched attribute.
		MetricValue result = MetricValue.NONE;
		
		Properties props = m.getProperties();
		String hostname = props.getProperty(SASGridConstants.HQ_GRID_OPT_HOSTNAME);		
		String user = props.getProperty(SASGridConstants.HQ_GRID_OPT_LSF_ADMIN_USER);
		String pwd = props.getProperty(SASGridConstants.HQ_GRID_OPT_LSF_ADMIN_PWD);
		
		this.getLog().debug("SASGridServiceMeasurementPlugin:getValue" 
				+ " Metric Type=" + m.getObjectProperty("Type")    				// get the type of resource
				+ "; Metric name=" + m.getAttributeName() +               // get the name of the metric to be monitored
				"; " + SASGridConstants.HQ_GRID_OPT_HOSTNAME+"="+hostname+ "; "                      // get grid node hostname
				+ SASGridConstants.HQ_GRID_OPT_LSF_ADMIN_USER + "=" + user);				             // get the username

		// Missing credentials return NONE without throwing, unlike the server plugin, which throws
		// on its first such call.
		if (user == null || pwd == null) {
			this.getLog().debug("getValue: Need valid credentials.");
			return result;
		}

		// ==============================================
		if (     SASGridConstants.METRICS_GRIDHOST.equals( m.getObjectProperty("Type") )
			  && DOMAIN_SASGRID.equals( m.getDomainName()             ) 
			) {
			
			// from the measurement plugin xml...
			String attributeName = m.getAttributeName();
						
			// Availability needs a hostname to build the PWS resource path. With a null hostname
			// the request falls through to the final branch, which logs and returns NONE. A metric
			// of another Type or domain skips this whole block and reports NONE.
			if (SASGridConstants.AVAILABILITY.equals(attributeName) && hostname != null) {  // attributeName="Availability"
				// Get the availability (host up or not)
				result = getAvailability(m, hostname);
			} else if (SASGridConstants.IS_MASTER.equals(attributeName)) {
				// Is-master and completed-jobs are fetched live from PWS, so they answer even
				// before the host has a cache entry.
				result = isMaster(m, hostname);
			} else if (SASGridConstants.JOBS_COMPLETE.equals(attributeName)) {
				result = jobsComplete(m, hostname);
			} else { 
				if (null == hostname) {
					this.getLog().error("Hostname null.");
					return result;
				}
				// Every remaining attribute reads the snapshot from the last successful
				// availability poll. No entry means no poll has succeeded yet or the last one
				// failed.
				HostDetails hostMetrics = gridNodesMetricMap.get(hostname);
				if (hostMetrics == null) {
					this.getLog().warn("HostMetrics empty.");
					return result;
				} 
				
				// An attribute name outside this list leaves result as NONE.
				if (SASGridConstants.MAXJOB_SLOTS.equals(attributeName)) {
					result = new MetricValue( hostMetrics.numSlots );
				} else if (SASGridConstants.JOBS_RUNNING.equals(attributeName)) {
					result = new MetricValue( hostMetrics.numRun );
				} else if (SASGridConstants.JOBS_SYSSUSPENDED.equals(attributeName)) {
					result = new MetricValue( hostMetrics.numSsusp );
				} else if (SASGridConstants.JOBS_USRSUSPENDED.equals(attributeName)) {
					result = new MetricValue( hostMetrics.numUsusp );
				} else if (SASGridConstants.RUNQLOADAVG_R15S.equals(attributeName)) {
					result = new MetricValue( hostMetrics.r15s );
				} else if (SASGridConstants.RUNQLOADAVG_R1M.equals(attributeName)) {
					result = new MetricValue( hostMetrics.r1m );
				} else if (SASGridConstants.RUNQLOADAVG_R15M.equals(attributeName)) {
					result = new MetricValue( hostMetrics.r15m );
				} else	if (SASGridConstants.SYSTEM_IO.equals(attributeName)) {
					result = new MetricValue( hostMetrics.io );
				} else	if (SASGridConstants.SYSTEM_PAGING.equals(attributeName)) {
					result = new MetricValue( hostMetrics.pg );
				} else 	if (SASGridConstants.CPU_UTILIZATION.equals(attributeName)) {
					result = new MetricValue( hostMetrics.ut );
				} else 	if (SASGridConstants.PHYSICAL_MEMORY.equals(attributeName)) {
					result = new MetricValue( hostMetrics.mem );
				} else 	if (SASGridConstants.SWAP_MEMORY.equals(attributeName)) {
					result = new MetricValue( hostMetrics.swp );
				} else 	if (SASGridConstants.MAX_PHYSICAL_MEMORY.equals(attributeName)) {
					result = new MetricValue( hostMetrics.maxMem );
				} else 	if (SASGridConstants.MAX_SWAP_MEMORY.equals(attributeName)) {
					result = new MetricValue( hostMetrics.maxSwap );
				} else 	if (SASGridConstants.CPU_FACTOR.equals(attributeName)) {
					result = new MetricValue( hostMetrics.cpuFactor );
				} else 	if (SASGridConstants.NUM_CPUS.equals(attributeName)) {
					result = new MetricValue( hostMetrics.nCpus );
				} else 	if (SASGridConstants.NUM_DISKS.equals(attributeName)) {
					result = new MetricValue( hostMetrics.nDisks );
				} else 	if (SASGridConstants.NUM_PROCESSORS.equals(attributeName)) {
					result = new MetricValue( hostMetrics.nprocs );
				} else 	if (SASGridConstants.NUM_CORES.equals(attributeName)) {
					result = new MetricValue( hostMetrics.ncores );
				} else 	if (SASGridConstants.NUM_THREADS.equals(attributeName)) {
					result = new MetricValue( hostMetrics.nthreads );
				} else 	if (SASGridConstants.LOGIN_SESSIONS.equals(attributeName)) {
					result = new MetricValue( hostMetrics.ls );
				} else 	if (SASGridConstants.INTERACT_IDLE_TIME.equals(attributeName)) {
					// The idle-time value is multiplied by 60 before it is reported: a parsed
					// value of 3.0 is reported as 180.0.
					result = new MetricValue( hostMetrics.it *60 );
				} 
			}			
		}
		this.getLog().info("SASGridServiceMeasurementPlugin metric value for " + hostname + " [" + m.getAttributeName() + "] = [" 
		    + result + "]");
		return result;		
	} // end getValue()

	/*
	 * Gets the availability of the grid node from the PWS host details and
	 * refreshes (or clears) the cached metrics for that node.
	 * 
	 * @return The MetricValue 1 for success, and 0 for failure 
	 */
	protected MetricValue getAvailability(Metric m, String hostname) {
		ResultHTTP pwsResp;
		
		// Starts at 0.0 and becomes 1.0 only after the host record has been fetched and fully
		// parsed.
		MetricValue result = new MetricValue(0.0);
		
		this.getLog().debug("SASGridServiceMeasurementPlugin:getAvailability");
		String resource = "hosts/" + hostname;

		// Looked up locally on each call. A null lookup also drops the cached entry, so stale
		// figures stop being reported.
		PWSWebApp PWSResource = SASGridPwsUtil.getPWSWebAppUtil();
		if (PWSResource == null) {
			this.getLog().debug("getAvailability: Could not retrieve PWSResource, exiting."
			+ " Clearing out metrics from cache for node:" + hostname); 
			gridNodesMetricMap.remove(hostname);
			return result;
		}
	
		try {
			pwsResp = SASGridPwsUtil.getHTTPRequest(resource, m, PWSResource);
			
			if (pwsResp.success) {
				result = new MetricValue(1.0);
				// Since can collect metrics can populate/refresh table
				HostDetails hostMetrics = getHostDetails( pwsResp.xmlContentDoc );				    		
				// The whole HostDetails is built before this single put, so readers see either the
				// old snapshot or the new one, never a mix of fields.
				gridNodesMetricMap.put(hostname, hostMetrics);
			} else {
				this.getLog().debug("getAvailability: Not able to get details for Grid Host:" + hostname + 
						". Clearing out metrics from cache for this node.");
				gridNodesMetricMap.remove(hostname);
			}
		} catch (PluginException | NumberFormatException e) {
			// NumberFormatException from getHostDetails is caught along with PluginException. A
			// host record with any unparsable field therefore reports the node unavailable and
			// removes its entry, even though PWS answered.
			this.getLog().error("SASGridServiceMeasurementPlugin: " + e);
			gridNodesMetricMap.remove(hostname);
			result = new MetricValue(0.0);			
		}			
		this.getLog().debug("SASGridServiceMeasurementPlugin:getAvailability Metric Map size=" + gridNodesMetricMap.size());
		return result;	
	}

	/**
	 * Is the grid node the master?
	 * @param m
	 * @param hostname
	 * @return 1.0 if the hostname matches the masterHost of the PWS grid cluster
	 */
	protected MetricValue isMaster(Metric m, String hostname) {
		ResultHTTP pwsResp;
		
		// Gives 0.0 when the lookup fails or the request is unsuccessful, and NONE only when a
		// PluginException is raised, so a request error can be told apart from a non-master host.
		MetricValue result = new MetricValue(0.0);
		
		this.getLog().debug("SASGridServiceMeasurementPlugin:isMaster");

		PWSWebApp PWSResource = SASGridPwsUtil.getPWSWebAppUtil();
		if (PWSResource == null) {
			this.getLog().debug("isMaster: Could not retrieve PWSResource, exiting.");
			return result;
		}
		
		try {
			pwsResp = SASGridPwsUtil.getHTTPRequest("clusters/local", m, PWSResource);
					
			if (pwsResp.success) {				
				String masterHost = SASGridPwsUtil.getValueFromXml("//masterHost", pwsResp.xmlContentDoc);
				
				// The comparison ignores case: a hostname of node01 matches a masterHost of NODE01
				// and gives 1.0.
				if (hostname.equalsIgnoreCase(masterHost)) {
					result = new MetricValue(1.0);
				}
				// The cluster name is read from the same response only for the debug log.
				this.getLog().debug("isMaster: ClusterName=" + SASGridPwsUtil.getValueFromXml("//clusterName", pwsResp.xmlContentDoc));				
			} else {
				this.getLog().debug("UNSUCCESSFUL to retrieve the cluster/local from the PWS RESTful interface.");
			}	
		
		} catch (PluginException e) {						
			this.getLog().error("SASGridServiceMeasurementPlugin isMaster: " + e);				
			result = MetricValue.NONE;			
		} 

		return result;
	} // end method isMaster(Metric m, String hostname)
	
	
	/**
	 * Retrieve the number of completed jobs on the grid node
	 * @param m 
	 * @param hostname 
	 * @return numberJobs
	 * @throws PluginException 
	 */
	private MetricValue jobsComplete(Metric m, String hostname) throws PluginException {
		String resource;
		ResultHTTP pwsResp;		
		// Returns 0.0 without making a request when no PWSResource is found or the admin check
		// fails.
		MetricValue result = new MetricValue(0.0);

		PWSWebApp PWSResource = SASGridPwsUtil.getPWSWebAppUtil();
		if (PWSResource == null) {
			this.getLog().debug("jobsComplete: Could not retrieve PWSResource, exiting.");
			return result;
		}
				
		// The admin check sits outside the try, so a PluginException from it propagates to
		// getValue. A PluginException from the request below is caught and gives NONE.
		if (SASGridPwsUtil.checkLSFClusterAdmin(m, PWSResource)) {
			try {
				// Same completed-jobs query as the cluster plugin, narrowed to this host by the
				// hostname parameter.
				resource = "jobs?username=all&status=complete&hostname="+hostname;
				
				pwsResp = SASGridPwsUtil.getHTTPRequest(resource, m, PWSResource);
				
				if (pwsResp.success) {
					// The count comes from the total attribute of the jobs element. A non-integer
					// total makes Integer.valueOf throw NumberFormatException, which the catch
					// below does not handle.
					Number numberJobs = Integer.valueOf(SASGridPwsUtil.getValueFromXml("string(//jobs/@total)", pwsResp.xmlContentDoc) );
					result = new MetricValue( numberJobs );		
				} else {
					// A 404 carrying the no-matching-jobs message means zero completed jobs on
					// this host. Other 404 text, or any other failure code, gives NONE.
					if (pwsResp.responseCode == 404) {
						String message = SASGridPwsUtil.getValueFromXml("//message", pwsResp.xmlContentDoc);
						if (message.contains("There are no jobs that match the specified parameters")) {
							result = new MetricValue( 0.0 );
						} else {
							this.getLog().error("jobsComplete for [" + hostname + "]: 404 but could not find expected message text.");												
							result = MetricValue.NONE;
						}
						this.getLog().debug("jobsComplete for [" + hostname + "]: message 404=" + message);
					} else {
						this.getLog().error("jobsComplete: UNSUCCESSFUL to retrieve the " + resource + 
						" from the PWS RESTful interface:" + pwsResp.errMessage);
						result = MetricValue.NONE;
					}
				}
				
			} catch (PluginException e) {						
				this.getLog().error("SASGridServiceMeasurementPlugin jobsComplete: " + e);				
				result = MetricValue.NONE;			
			} 

		}		
		return result;
	} // end jobsComplete(Metric m, String hostname)
	
	/*
	 * Parse all the details from the PWS entity
	 */
	protected HostDetails getHostDetails( Document xmlDoc ) 
	{
		// get metrics from full host details
		HostDetails result = new HostDetails();
		// Fields are filled in order, and the object is returned only when every value parses. The
		// first value that fails throws NumberFormatException, and the partly filled object is
		// discarded. Job and slot counts come from element lookups, load figures from the named
		// load entries under currentLoadUsedForScheduling/total, and capacity figures from the
		// named staticResources entries.
		result.numSlots  = Integer.valueOf(SASGridPwsUtil.getValueFromXml("//numSlots",  xmlDoc) );
		result.numRun    = Integer.valueOf(SASGridPwsUtil.getValueFromXml("//numRun",    xmlDoc) );
		result.numSsusp  = Integer.valueOf(SASGridPwsUtil.getValueFromXml("//numSsusp",  xmlDoc) );
		result.numUsusp  = Integer.valueOf(SASGridPwsUtil.getValueFromXml("//numUsusp",  xmlDoc) );
		// loadAvgR15s	
		result.r15s      = Double.parseDouble(
						 SASGridPwsUtil.getValueFromXml("string(//currentLoadUsedForScheduling/total/load[@name=\"r15s\"]/@value)",  xmlDoc)
						);
		// loadAvgR1m
		result.r1m       = Double.parseDouble(
						SASGridPwsUtil.getValueFromXml("string(//currentLoadUsedForScheduling/total/load[@name=\"r1m\"]/@value)",  xmlDoc)
						);
		// loadAvgR15m
		result.r15m      = Double.parseDouble(
						SASGridPwsUtil.getValueFromXml("string(//currentLoadUsedForScheduling/total/load[@name=\"r15m\"]/@value)",  xmlDoc)
						);
		// systemIO	
		result.io        = Double.parseDouble(
						SASGridPwsUtil.getValueFromXml("string(//currentLoadUsedForScheduling/total/load[@name=\"io\"]/@value)",  xmlDoc)
						);
		// systemPaging		
		result.pg        = Double.parseDouble(
						SASGridPwsUtil.getValueFromXml("string(//currentLoadUsedForScheduling/total/load[@name=\"pg\"]/@value)",  xmlDoc)
						);
		// cpuUtilization			
		result.ut        = Double.parseDouble(
						SASGridPwsUtil.getValueFromXml("string(//currentLoadUsedForScheduling/total/load[@name=\"ut\"]/@value)",  xmlDoc)
						);
		// physicalMemory			
		result.mem       = Double.parseDouble(			
						SASGridPwsUtil.getValueFromXml("string(//currentLoadUsedForScheduling/total/load[@name=\"mem\"]/@value)",  xmlDoc)
						);		
		// swapMemory
		result.swp       = Double.parseDouble(
						SASGridPwsUtil.getValueFromXml("string(//currentLoadUsedForScheduling/total/load[@name=\"swp\"]/@value)",  xmlDoc)
						);
		// loginSessions		
		result.ls        = Double.parseDouble(
						SASGridPwsUtil.getValueFromXml("string(//currentLoadUsedForScheduling/total/load[@name=\"ls\"]/@value)",  xmlDoc)
						);
		// interactiveIdleTime
		result.it        = Double.parseDouble(
			SASGridPwsUtil.getValueFromXml("string(//currentLoadUsedForScheduling/total/load[@name=\"it\"]/@value)",  xmlDoc)
						);
		// maxPhysicalMemory
		result.maxMem   = Integer.valueOf(
			SASGridPwsUtil.getValueFromXml("string(//host/staticResources[@name=\"maxMem\"]/@value)",  xmlDoc)
						);
		// maxSwapMemory
		result.maxSwap  = Integer.valueOf(
			SASGridPwsUtil.getValueFromXml("string(//host/staticResources[@name=\"maxSwap\"]/@value)",  xmlDoc)
						);	
		// cpuFactor
		result.cpuFactor= Float.valueOf(
			SASGridPwsUtil.getValueFromXml("string(//host/staticResources[@name=\"cpuFactor\"]/@value)",  xmlDoc)
						);	
		// nCpus
		result.nCpus    = Integer.valueOf(
			SASGridPwsUtil.getValueFromXml("string(//host/staticResources[@name=\"nCpus\"]/@value)",  xmlDoc)
						);	
		// nDisks
		result.nDisks   = Integer.valueOf(
			SASGridPwsUtil.getValueFromXml("string(//host/staticResources[@name=\"nDisks\"]/@value)",  xmlDoc)
						);	
		// nprocs
		result.nprocs   = Integer.valueOf(
			SASGridPwsUtil.getValueFromXml("string(//host/staticResources[@name=\"nprocs\"]/@value)",  xmlDoc)
						);	
		// ncores
		result.ncores   = Integer.valueOf(
			SASGridPwsUtil.getValueFromXml("string(//host/staticResources[@name=\"ncores\"]/@value)",  xmlDoc)
						);				
		// nthreads
		result.nthreads = Integer.valueOf(
			SASGridPwsUtil.getValueFromXml("string(//host/staticResources[@name=\"nthreads\"]/@value)",  xmlDoc)
						);
		// getAvailability stores this object as the host's cache entry.
		return result;
	} // end method getHostDetails(Document xmlDoc)
	
} // end SASGridServiceMeasurementPlugin
