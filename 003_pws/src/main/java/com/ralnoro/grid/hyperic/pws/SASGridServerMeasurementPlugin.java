/*
 * Answers cluster-wide metric requests for the monitoring agent through getValue, which first
 * rejects metrics outside the sasgrid domain and checks for admin credentials, then branches on
 * the metric's Type property. Cluster metrics query PWS REST resources: the cluster admin check
 * for availability, jobs filtered by status for job counts, and hosts for total slots. Accumulator
 * metrics sum load averages, and average metrics divide summed loads or memory by the host count.
 * Both of those read the per-host cache that SASGridServiceMeasurementPlugin fills when it polls
 * node availability. The static PWSResource is assigned at the start of each cluster request and
 * then read by every PWS helper here.
 */
package com.ralnoro.grid.hyperic.pws;

import java.util.Collection;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.hyperic.hq.product.MeasurementPlugin;
import org.hyperic.hq.product.Metric;
import org.hyperic.hq.product.MetricValue;
import org.hyperic.hq.product.PluginException;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Measurement Plugin to gather resource metrics for the SAS Grid Cluster from Platform Web Services
 *
 */
public class SASGridServerMeasurementPlugin extends MeasurementPlugin {
	private static final String DOMAIN_SASGRID = "sasgrid";
	/**
	 * Shared by all instances. getValue reassigns it before dispatching any cluster metric, and
	 * getAvailability, jobMetric and jobSlots read it, so those helpers depend on that assignment
	 * having run first.
	 */
	private static PWSWebApp PWSResource = null;
	
	/**
	 * Per instance. Once any call has carried both credentials, later calls missing them log an
	 * error and return NONE instead of throwing.
	 */
	AtomicBoolean gotCredentialsBefore = new AtomicBoolean(false);
	
	@Override
	public MetricValue getValue(Metric m) throws PluginException {
		MetricValue result = MetricValue.NONE;
		
		String metricName = m.getAttributeName();
		Properties props = m.getProperties();
		String user = props.getProperty(SASGridConstants.HQ_GRID_OPT_LSF_ADMIN_USER);
		String pwd = props.getProperty(SASGridConstants.HQ_GRID_OPT_LSF_ADMIN_PWD);

		this.getLog().debug(  
			  "SASGridServerMeasurementPlugin:getValue" 
			+ " Metric [Type="		 + m.getObjectProperty("Type")				// get the type of resource 
			+ "; Metric name=" + metricName
			+ "; " + SASGridConstants.HQ_GRID_OPT_LSF_ADMIN_USER + "=" + user				// get the username
			+ "]");            
		
		// A metric from another domain is logged and answered with NONE before any credential
		// check is made.
		if (!DOMAIN_SASGRID.equals(m.getDomainName())) {
			this.getLog().error("SASGridServerMeasurementPlugin:getValue() Domain not " + DOMAIN_SASGRID + ".");
			return result;
		}

		// Both the user and the password properties are required. The first call without them
		// throws, so the agent reports a configuration error.
		if (user == null || pwd == null) {
			if (!gotCredentialsBefore.get()) {
				throw new PluginException("LSF Administrator credentials are required to enable monitoring of LSF.");
			} else {
				this.getLog().error("LSF Administrator credentials are required to enable monitoring of LSF.");
				return result;				
			}
		}
    	// Set on every call that passes the check, not only the first.
    	gotCredentialsBefore.set(true);

		// ====================================================================
		if (SASGridConstants.METRICS_GRIDCLUSTER     .equals( m.getObjectProperty("Type") ) ) {			

			try {
				// Looked up again on each cluster request, so the helpers below see the current
				// web app. A null lookup ends the request with NONE.
				PWSResource = SASGridPwsUtil.getPWSWebAppUtil();
				if (PWSResource == null) {
					this.getLog().debug("getValue: Could not retrieve PWSResource, exiting.");
					return result;
				}
			
				// A metric name that matches none of these branches leaves result as NONE.
				if (SASGridConstants.HEALTH.equals(metricName)) {
					result = getHealth(m);					
				} else if (SASGridConstants.AVAILABILITY.equals(metricName)) {
					result = getAvailability(m);
				} else if (SASGridConstants.JOBS_RUNNING.equals(metricName)) {
					result = jobsRunning(m);
				} else if (SASGridConstants.JOBS_PENDING.equals(metricName)) {
					result = jobsPending(m);
				} else if (SASGridConstants.JOBS_SUSPENDED.equals(metricName)) {
					result = jobsSuspended(m);
				} else if (SASGridConstants.JOBS_COMPLETE.equals(metricName)) {
					result = jobsComplete(m);
				} else if (SASGridConstants.MAXJOB_SLOTS.equals(metricName)) {
					result = jobSlots(m);
				} 								
			} catch (PluginException e) {
				// A PluginException from the helpers is logged and rethrown wrapped, with the
				// original kept as its cause, so the agent sees the failure.
				this.getLog().error("SASGridServerMeasurementPlugin:getValue: " + e);				
				result = new MetricValue(0.0);		
				throw new PluginException( "SASGridServerMeasurementPlugin error: " + e.getMessage(), e );
			}
		// ====================================================================	
		} else if (SASGridConstants.METRICS_ACCUMULATOR.equals( m.getObjectProperty("Type") ) ) {
			// The cache is filled per host by the node plugin's availability polls. When no host
			// has been polled successfully there is nothing to sum, so NONE is returned.
			if (SASGridServiceMeasurementPlugin.gridNodesMetricMap.isEmpty()) {
				this.getLog().debug("getValue: Empty grid node server resource metric data.");
				return result;
			}
			
			// Load averages are summed, not averaged: hosts with r15s of 0.5 and 1.2 give 1.7. An
			// unmatched name leaves NONE.
			if (SASGridConstants.RUNQLOADAVG_R15S.equals(metricName)) {
				double total = 0.0;
				for (HostDetails hostMetric : SASGridServiceMeasurementPlugin.gridNodesMetricMap.values()) {
					total += hostMetric.r15s;
				}
				result = new MetricValue(total);					
			} else 	if (SASGridConstants.RUNQLOADAVG_R1M.equals(metricName)) {
				double total = 0.0;
				for (HostDetails hostMetric : SASGridServiceMeasurementPlugin.gridNodesMetricMap.values()) {
					total += hostMetric.r1m;
				}
				result = new MetricValue(total);
			} else 	if (SASGridConstants.RUNQLOADAVG_R15M.equals(metricName)) {
				double total = 0.0;
				for (HostDetails hostMetric : SASGridServiceMeasurementPlugin.gridNodesMetricMap.values()) {
					total += hostMetric.r15m;
				}
				result = new MetricValue(total);
			}
		// ====================================================================		
		} else if (SASGridConstants.METRICS_AVERAGE.equals( m.getObjectProperty("Type") ) ) {
			// The host count is read once from the live cache view and becomes the divisor below.
			Collection<HostDetails> collMetrics = SASGridServiceMeasurementPlugin.gridNodesMetricMap.values();
			int numOfHosts = collMetrics.size();
			double total = 0.0;
			
			// Returning here keeps the final division from dividing by zero.
			if (numOfHosts <= 0) {
				this.getLog().debug("getValue: No grid nodes in server resource metric data.");
				return result;
			}
			
			if (SASGridConstants.SYSTEM_IO.equals(metricName)) {
				for (HostDetails hostMetric : collMetrics) {
					total += hostMetric.io;
				}
			} else	if (SASGridConstants.SYSTEM_PAGING.equals(metricName)) {
				for (HostDetails hostMetric : collMetrics) {
					total += hostMetric.pg;
				}
			} else 	if (SASGridConstants.CPU_UTILIZATION.equals(metricName)) {
				for (HostDetails hostMetric : collMetrics) {
					total += hostMetric.ut;
				}
			} else if (SASGridConstants.PHYSICAL_MEMORY.equals(metricName)) {
				for (HostDetails hostMetric : collMetrics) {
					total += hostMetric.mem;
				}
			} else if (SASGridConstants.SWAP_MEMORY.equals(metricName)) {
				for (HostDetails hostMetric : collMetrics) {
					total += hostMetric.swp;
				}
			} else if (SASGridConstants.MAX_PHYSICAL_MEMORY.equals(metricName)) {
				for (HostDetails hostMetric : collMetrics) {
					total += hostMetric.maxMem;
				}
			} else if (SASGridConstants.MAX_SWAP_MEMORY.equals(metricName)) {
				for (HostDetails hostMetric : collMetrics) {
					total += hostMetric.maxSwap;
				}
			}
			// Example: CPU utilization of 0.2 and 0.6 on two hosts gives 0.8 / 2 = 0.4. A metric
			// name that matches no branch still reaches this line with a total of 0.0, so it
			// reports 0.0 rather than NONE.
			result = new MetricValue(total / numOfHosts);
		}
		this.getLog().info("SAS Grid Cluster metric value [" + metricName + "] = [" + result + "]");
		return result;
	} // end method getValue()

	/**
	 * Reports 1.0 when checkLSFClusterAdmin succeeds against the current PWSResource, and 0.0 when
	 * it returns false or throws. The exception is logged and not passed on, so availability never
	 * fails the request.
	 */
	private MetricValue getAvailability(Metric m)
	{
		MetricValue result = new MetricValue(0.0);
		
		this.getLog().debug("SASGridServerMeasurementPlugin:getAvailability");

		try {				
			if (SASGridPwsUtil.checkLSFClusterAdmin(m, PWSResource)) {
				result = new MetricValue(1.0);
			} else {
				this.getLog().warn("UNSUCCESSFUL to retrieve the " + "users?rolenames=cluster_admin" +
						" from the PWS RESTful interface.");				
			}
		} catch (PluginException e) {						
			this.getLog().error("SASGridServerMeasurementPlugin:getAvailability: " + e);				
			result = new MetricValue(0.0);			
		} 

        this.getLog().info("SAS Grid Cluster Availability is [" + result + "]");
		return result;
	} // end method getAvailability(Metric m)
	
	private MetricValue getHealth(Metric m)
	{
		MetricValue result = new MetricValue( 1.0 );
		
		// Always reported as healthy: 1.0 = healthy
		
		return result;
	} // end method getHealth(Metric m)

	/**
	 * Retrieve the metric for jobs currently running
	 * @param m 
	 * @return numberJobs
	 * @throws PluginException
	 */
	private MetricValue jobsRunning(Metric m) throws PluginException { 
		// This method and the three wrappers below differ only in the status value placed into the
		// PWS jobs query.
		return jobMetric(m, "running");
	} // end method jobsRunning(Metric m)
	
	/**
	 * Retrieve the metric for jobs currently pending
	 * @param m 
	 * @return numberJobs
	 * @throws PluginException 
	 */
	private MetricValue jobsPending(Metric m) throws PluginException {
		return jobMetric(m, "pending");
	}// end method jobsPending(Metric m)
	
	/**
	 * Retrieve the metric for jobs currently suspended
	 * @param m 
	 * @return numberJobs
	 * @throws PluginException 
	 */
	private MetricValue jobsSuspended(Metric m) throws PluginException {
		return jobMetric(m, "suspended");
	}// end method jobsSuspended(Metric m)
	
	/**
	 * Retrieve the metric for jobs currently complete
	 * @param m 
	 * @return numberJobs
	 * @throws PluginException 
	 */
	private MetricValue jobsComplete(Metric m) throws PluginException {
		return jobMetric(m, "complete");
	}// end method jobsComplete(Metric m)
	
	/**
	 * Retrieve the number of jobs with the given status
	 * @param m 
	 * @param jobStatus 
	 * @return numberJobs
	 * @throws PluginException 
	 */
	private MetricValue jobMetric(Metric m, String jobStatus) throws PluginException {
		// Issues no request and returns 0.0 when the admin check fails. A PluginException from the
		// check or from the request propagates to getValue.
		String resource;
		ResultHTTP pwsResp;		
		MetricValue result = new MetricValue(0.0);
		
		if (SASGridPwsUtil.checkLSFClusterAdmin(m, PWSResource)) {
			resource = "jobs?username=all&status=" + jobStatus;
			
			pwsResp = SASGridPwsUtil.getHTTPRequest(resource, m, PWSResource);
			if (pwsResp.success) {
				// A response whose jobs element has total="12" gives a metric of 12. A total that
				// is not an integer makes Integer.valueOf throw NumberFormatException.
				Number numberJobs = Integer.valueOf(SASGridPwsUtil.getValueFromXml("string(//jobs/@total)", pwsResp.xmlContentDoc) );
				result = new MetricValue( numberJobs );		
			} else {
				// PWS answers 404 with a message when no job has the status, and that counts as
				// zero. A 404 with other text, or any other failure code, gives NONE, so a missing
				// reading is not mistaken for zero jobs.
				if (pwsResp.responseCode == 404) {
					String message = SASGridPwsUtil.getValueFromXml("//message", pwsResp.xmlContentDoc);
					if (message.contains("There are no jobs that match the specified parameters")) {
						result = new MetricValue( 0.0 );
					} else {
						this.getLog().error("jobMetric[" + jobStatus + "]: 404 but could not find expected message text.");						
						result = MetricValue.NONE;
					}
					this.getLog().debug("jobMetric[" + jobStatus + "]: message 404=" + message);
				} else {
					this.getLog().error("jobMetric: UNSUCCESSFUL to retrieve the " + resource +
					    " from the PWS RESTful interface:" + pwsResp.errMessage);
					result = MetricValue.NONE;
				}
			}
		}		
		return result;
	} // end method jobMetric(Metric m, String jobStatus)

	/**
	 * Retrieve the job slots of all hosts
	 * @param m 
	 * @return slots
	 * @throws PluginException 
	 */
	private MetricValue jobSlots(Metric m) throws PluginException {
		ResultHTTP pwsResp;
		
		MetricValue result = new MetricValue(0.0);
		
		pwsResp = SASGridPwsUtil.getHTTPRequest("hosts", m, PWSResource);
		
		if (pwsResp.success) {			
			result = new MetricValue( getSumOfValuesFromXml( "//numSlots", pwsResp.xmlContentDoc) );	
		} else {
			if (pwsResp.responseCode == 404) {
				String message = SASGridPwsUtil.getValueFromXml("//message", pwsResp.xmlContentDoc);
				if (message.contains("No hosts that match the specified criteria found")) {
					result = new MetricValue( 0.0 );
				} else {
					this.getLog().error("jobSlots: 404 but could not find expected message text.");						
					result = MetricValue.NONE;
				}
				this.getLog().debug("jobSlots: message 404=" + message);
			} else {
				this.getLog().error("jobSlots: UNSUCCESSFUL to retrieve job slots from the PWS RESTful interface:"  +
				    pwsResp.errMessage);
				result = MetricValue.NONE;
			}
		}		
		return result;
	} // end method jobSlots(Metric m)
	
	/**
	 * Sums the numeric values of all nodes in the XML document matching [expression]
	 *  
	 * @param expression The xpath expression to find the data in the XML document
	 * @param xmlDoc The XML document classed as a org.w3c.dom.Document
	 * @return total The sum of the matched values
	 */
	private double getSumOfValuesFromXml(String expression, Document xmlDoc)
	{
		// Evaluates the expression as a node set and adds the parsed text of each matched node's
		// first child. No matches leave the total at 0.0.
		XPath xPath =  XPathFactory.newInstance().newXPath();
		String value = "";
		double total = 0.0;

		try {
			NodeList nodeList = (NodeList) xPath.compile(expression)
					                                .evaluate(xmlDoc, XPathConstants.NODESET);
					
			for (int i=0; i < nodeList.getLength(); i++) {
				value = nodeList.item(i).getFirstChild().getNodeValue();
				total += Double.parseDouble(value);
				this.getLog().debug("getSumOfValuesFromXml: expression=" + expression + 
						" value=" + value);
			}
			this.getLog().debug("getSumOfValuesFromXml: total=" + total);
		} catch (XPathExpressionException ex) {
			this.getLog().error("getSumOfValuesFromXml: Not able to retrieve [" + expression + "]." +
			    " Reason:" + ex);
		}
		return total;
	}
	
} // end SASGridServerMeasurementPlugin
