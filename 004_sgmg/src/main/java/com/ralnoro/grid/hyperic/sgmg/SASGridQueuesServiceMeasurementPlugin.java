/*
 * Collects per-queue metrics for Hyperic by querying the grid REST service. getValue sends each
 * metric to a handler based on its attribute name. The availability attribute calls
 * getAvailability, which makes two requests: one for the queue's job counts and one for its job
 * list. A QueueDetails entry is stored in the shared static map only when both requests succeed.
 * The pending, running, suspended and pending-time attributes are read only from that map, so they
 * report NONE until an availability poll has stored an entry for the queue. Finished-job counts
 * are instead fetched fresh on each call through jobMetric.
 */
package com.ralnoro.grid.hyperic.sgmg;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralnoro.grid.representations.Job;
import com.ralnoro.grid.representations.Jobs;
import com.ralnoro.grid.representations.Queue;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.message.BasicHeader;
import org.hyperic.hq.product.MeasurementPlugin;
import org.hyperic.hq.product.Metric;
import org.hyperic.hq.product.MetricValue;
import org.hyperic.hq.product.PluginException;

public class SASGridQueuesServiceMeasurementPlugin extends MeasurementPlugin {

  /**
   * Snapshot of one queue's state taken during an availability poll; a pendingTime of -1 marks a
   * failed job-list parse and is reported as NONE.
   */
  private class QueueDetails {
    private int numPend = 0;
    private int numRun = 0;
    private int numSusp = 0;
    private long pendingTime = 0;
  }

  /**
   * Shared by all plugin instances; the map is keyed by queue name and written only by
   * getAvailability.
   */
  private static ObjectMapper mapper = null;
  private static ConcurrentHashMap<String, QueueDetails> gridQueuesMetricMap;

  static {
    mapper = new ObjectMapper();
    // Extra JSON fields in the service's responses are ignored instead of making readValue throw.
    mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    gridQueuesMetricMap = new ConcurrentHashMap<String, QueueDetails>();
  }

  @Override
  public MetricValue getValue(Metric metric) throws PluginException {
    MetricValue result = MetricValue.NONE;

    Properties props = metric.getProperties();

    // Use the custom property to get the queue name
    String queuename = props.getProperty(SASGridConstants.HQ_GRID_OPT_QUEUENAME);
    String user = props.getProperty(SASGridConstants.HQ_GRID_OPT_ADMIN_USER);
    String pwd = props.getProperty(SASGridConstants.HQ_GRID_OPT_ADMIN_PWD);

    getLog()
        .debug(
            "SASGridQueuesServiceMeasurementPlugin:getValue Metric Type="
                + metric.getObjectProperty("Type") + "; Metric name="
                + metric.getAttributeName() + "; " + SASGridConstants.HQ_GRID_OPT_QUEUENAME + "="
                + queuename + "; " + SASGridConstants.HQ_GRID_OPT_ADMIN_USER + "=" + user);

    // Missing credentials stop every attribute, availability included, before any request is made.
    if (user == null || pwd == null) {
      getLog().debug("getValue: Need valid credentials.");
      return result;
    }

    // Only grid queue metrics in the grid domain are handled; any other metric falls through and
    // returns NONE.
    if (SASGridConstants.METRICS_GRIDQUEUE.equals(metric.getObjectProperty("Type"))
        && SASGridConstants.DOMAIN_SASGRID.equals(metric.getDomainName())) {
      // If the queue name is null, availability is not matched here and falls to the else branch,
      // which logs an error and returns NONE.
      String attributeName = metric.getAttributeName();

      // Calculate metric value.
      if (SASGridConstants.AVAILABILITY.equals(attributeName) && queuename != null) {

        result = getAvailability(metric, queuename);

      } else if (SASGridConstants.JOBS_FINISHED.equals(attributeName)) {

        // Unlike the cached attributes, this sends a REST request on every call and does not check
        // the map.
        result = jobsFinished(metric, queuename);

      } else {

        // By now, we better have a queuename
        if (queuename == null) {
          getLog().error("SGMG Queue name null.");
          return result;
        }

        // A missing entry means the last availability poll for this queue failed or has not run
        // yet.
        QueueDetails queueMetrics = gridQueuesMetricMap.get(queuename);

        if (queueMetrics == null) {
          getLog().warn("QueueMetrics empty.");
          return result;
        }

        if (SASGridConstants.JOBS_PENDING.equals(attributeName)) {
          result = new MetricValue(queueMetrics.numPend);
        } else if (SASGridConstants.JOBS_RUNNING.equals(attributeName)) {
          result = new MetricValue(queueMetrics.numRun);
        } else if (SASGridConstants.JOBS_SUSPENDED.equals(attributeName)) {
          result = new MetricValue(queueMetrics.numSusp);
        } else if (SASGridConstants.PENDING_TIME.equals(attributeName)) {
          // Example: the -1 set when the job list fails to parse becomes NONE rather than a value
          // of -1.
          result = queueMetrics.pendingTime == -1 ? MetricValue.NONE
              : new MetricValue(queueMetrics.pendingTime);
        }
      }
    }

    getLog().info(
        "SAS Workload Orchestrator queue metric value for " + queuename + " ["
            + metric.getAttributeName() + "] = [" + result + "]");

    return result;
  }

  private MetricValue getAvailability(Metric metric, String queuename) {
    // Starts at 0 (unavailable); it becomes 1 only when both requests succeed.
    MetricValue result = new MetricValue(0D);

    getLog().debug("SASGridQueuesServiceMeasurementPlugin:getAvailability");

    SGMGConnection sgmgResource = SASGridSGMGUtil
        .getSGMGWebAppUtil();

    if (sgmgResource == null) {
      getLog().debug(
          "getAvailability: Could not retrieve SGMGResource, exiting. "
              + "Clearing out metrics from cache for queue:" + queuename);
      // Dropping the entry stops stale counts being reported for the queue's other attributes.
      gridQueuesMetricMap.remove(queuename);
      return result;
    }

    try {

      // Any PluginException from this check or from the requests jumps to the catch block, which
      // clears the cache entry.
      SASGridSGMGUtil.checkGridAdmin(metric, sgmgResource);
      // Get the queue details
      RestParms restParms = new RestParms();
      restParms.urlPath = "queues/" + queuename;
      restParms.acceptHdr = new BasicHeader(SASGridConstants.ACCEPT_HDR,
          "application/vnd.sas.sasgrid.queue;version=1;charset=utf-8");
      ResultHTTP response = SASGridSGMGUtil.getHTTPRequest(restParms, metric,
          sgmgResource);

      // A fresh object per poll keeps this poll's counts from mixing with the previous snapshot.
      QueueDetails queueMetrics = new QueueDetails();

      if (response.success) {
        getQueueJobDetailsFromJson(response.strRespContent, queueMetrics);
      } else {
        getLog().debug(
            "getAvailability: Failed to get details for Grid Queue:" + queuename
                + " Error: " + response.sgmgErrMsg);
        // Null marks failure; the job-list request is still sent, but its result is not stored.
        queueMetrics = null;
      }

      // Get the pending job times
      restParms.urlPath = SASGridConstants.SGMG_GRID_JOBS_QUEUE_PATH + queuename;
      restParms.acceptHdr = new BasicHeader(SASGridConstants.ACCEPT_HDR,
          "application/vnd.sas.sasgrid.jobs;version=1;charset=utf-8");
      response = SASGridSGMGUtil
          .getHTTPRequest(restParms, metric, sgmgResource);

      if (response.success) {
        if (queueMetrics != null) {
          getQueuePendingTimesFromJson(response.strRespContent, queueMetrics);
        }
      } else {
        getLog().debug(
            "SGMG Queues getAvailability: Failed to get job details for Grid Queue:"
                + queuename + " Error: " + response.sgmgErrMsg);
        queueMetrics = null;
      }

      // only add to the map if everything is found
      if (queueMetrics != null) {
        // Reached only when both requests succeeded, so availability 1 and a cached entry always
        // go together.
        result = new MetricValue(1D);
        gridQueuesMetricMap.put(queuename, queueMetrics);
      } else {
        gridQueuesMetricMap.remove(queuename);
        getLog().debug(
            "SGMG getAvailability: Clearing out metrics from cache for queue:"
                + queuename);
      }
    } catch (PluginException e) {
      getLog().error("SASGridQueuesServiceMeasurementPlugin: " + e);
      // Remove metrics from cache for all other metrics collected as part of
      // this detector. These metrics will be collected and reported as Not
      // Available i.e. no metrics reported as the collection step will be
      // skipped
      gridQueuesMetricMap.remove(queuename);
      result = new MetricValue(0D);
    }
    getLog().debug(
        "SASGridQueuesServiceMeasurementPlugin:getAvailability Metric Map size="
            + gridQueuesMetricMap.size());
    return result;
  }

  private MetricValue jobsFinished(Metric metric, String queuename)
      throws PluginException {
    // Passes the fixed state "finished" into the job query path.
    return jobMetric(metric, queuename, "finished");
  }

  private MetricValue jobMetric(Metric metric, String queuename,
      String jobState) throws PluginException {
    // Stays 0 if the admin check fails, the request fails or the count is negative; only a
    // PluginException turns it into NONE.
    MetricValue result = new MetricValue(0D);

    SGMGConnection sgmgResource = SASGridSGMGUtil
        .getSGMGWebAppUtil();

    if (sgmgResource == null) {
      getLog().debug(
          "jobMetric: Could not retrieve SGMGResource, exiting.");
      return result;
    }

    // The request is sent only when the admin check returns true; otherwise the method returns 0.
    if (SASGridSGMGUtil.checkGridAdmin(metric, sgmgResource)) {
      try {

        // Example: with queue "normal" the path becomes the jobs-state path +
        // "finished&queue=normal".
        String resource = SASGridConstants.SGMG_GRID_JOBS_STATE_PATH + jobState + "&queue=" + queuename;
        // Get job detail information from the REST API using the URL
        RestParms restParms = new RestParms();
        restParms.urlPath = resource;
        restParms.acceptHdr = new BasicHeader(SASGridConstants.ACCEPT_HDR,
            "application/vnd.sas.sasgrid.jobs;version=1;charset=utf-8");
        ResultHTTP response = SASGridSGMGUtil.getHTTPRequest(restParms, metric,
            sgmgResource);

        if (response.success) {
          int numberJobs = SASGridSGMGUtil.getNumOfJobs(response.strRespContent);
          if (numberJobs > -1) {
            result = new MetricValue(numberJobs);
          }
        } else {
          getLog().error(
              "jobMetric: Failed to retrieve the " + resource
                  + " from the SGMG REST API:" + response.errMessage);
        }

      } catch (PluginException e) {
        getLog().error("SASGridQueuesServiceMeasurementPlugin jobMetric: " + e);
        // Reset the Metric Value to a "None"
        result = MetricValue.NONE;
      }
    }
    return result;
  }

  private void getQueueJobDetailsFromJson(String content,
      QueueDetails queueMetrics) {
    try {
      // Parse errors are logged and swallowed, so the counts keep their zero defaults and the
      // queue is still reported available.
      Queue queueObj = mapper.readValue(content, Queue.class);

      Queue.ProcessingInfo pInfo = queueObj.getProcessingInfo();

      if (pInfo != null) {
        queueMetrics.numPend = pInfo.getJobsPending();
        queueMetrics.numRun = pInfo.getJobsRunning();
        queueMetrics.numSusp = pInfo.getJobsSuspended();
      } else {
        getLog().error("SGMG getQueueJobDetailsFromJson: Queue.ProcessingInfo null");
      }
    } catch (Exception e) {
      getLog().error(
          "SGMG getQueueJobDetailsFromJson: Not able to retrieve host details from Json. Reason: " + e);
    }
  }

  /**
   * Averages totalTimePending over the jobs that have processing info and stores the result in
   * queue.pendingTime.
   */
  private void getQueuePendingTimesFromJson(String content, QueueDetails queue) {
    // Convert to objects
    int count = 0;
    long pendingTimes = 0;
    try {
      Job.ProcessingInfo pInfo = null;
      Jobs jobsObj = mapper.readValue(content, Jobs.class);
      List<Job> jobObjects = jobsObj.getJobs();

      for (Job job : jobObjects) {
        pInfo = job.getProcessingInfo();

        if (pInfo != null) {
          // Each value is cut to int before summing. Example: 10, 20 and 35 sum to 65 over a count
          // of 3, giving 21 after integer division.
          pendingTimes += pInfo.getTotalTimePending().intValue();
          count++;
          getLog().debug(
              "SGMG getQueuePendingTimesFromJson: pendingTime="
                  + pInfo.getTotalTimePending());
        }
      }
    } catch (Exception e) {
      getLog().error("SGMG getQueuePendingTimesFromJson: Exception:" + e);
      // If the exception occurs after some jobs were counted, the partial average computed below
      // overwrites this -1.
      queue.pendingTime = -1;
    }
    // With no jobs counted, pendingTime keeps its previous value, which is 0 for a fresh object.
    if (count > 0)
      queue.pendingTime = (pendingTimes / count);

    getLog().debug(
        "SGMG getQueuePendingTimesFromJson: average pending time="
            + queue.pendingTime + "; job count=" + count);
  }

}
