/*
 * Collects per-queue job metrics from a REST web service (resources "queues/<name>" and
 * "jobs?...") and returns them as monitoring metric values. getValue first requires both admin
 * credentials, then dispatches on the attribute name. The availability attribute makes two
 * requests, builds a QueueDetails snapshot and stores it in the static map, or removes the entry
 * on failure. The job-count and pending-time attributes only read that map, so they return NONE
 * until an availability check has succeeded for the queue. The complete, done and exited counts
 * bypass the map and query the service on every call.
 */
package com.ralnoro.grid.hyperic.pws;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.hyperic.hq.product.MeasurementPlugin;
import org.hyperic.hq.product.Metric;
import org.hyperic.hq.product.MetricValue;
import org.hyperic.hq.product.PluginException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SASGridQueuesServiceMeasurementPlugin extends MeasurementPlugin {

    /**
     * Snapshot of one queue's job counts plus its average pending time; each field keeps 0 until
     * filled from the service response.
     */
    private class QueueDetails {
        private int numJob = 0;
        private int numPend = 0;
        private int numRun = 0;
        private int numSsusp = 0;
        private int numUsusp = 0;
        /**
         * Milliseconds, from Date.getTime differences; stays 0 when no started job was counted,
         * and -1 marks a failed calculation, which getValue reports as NONE.
         */
        private long pendingTime = 0;
    };

    /**
     * Static, so shared by every instance of this plugin and keyed by queue name; only
     * getAvailability puts or removes entries, and a stored snapshot is replaced whole rather than
     * modified afterwards.
     */
    protected static ConcurrentHashMap<String, QueueDetails> gridQueuesMetricMap = new ConcurrentHashMap<String, QueueDetails>();

    public MetricValue getValue(Metric m) throws PluginException {
        MetricValue result = MetricValue.NONE;
        Properties props = m.getProperties();
        String queuename = props.getProperty(SASGridConstants.HQ_GRID_OPT_QUEUENAME);

        String user = props.getProperty(SASGridConstants.HQ_GRID_OPT_LSF_ADMIN_USER);
        String pwd = props.getProperty(SASGridConstants.HQ_GRID_OPT_LSF_ADMIN_PWD);

        getLog().debug(
                "SASGridQueuesServiceMeasurementPlugin:getValue Metric Type=" + m.getObjectProperty("Type") + "; Metric name=" + m.getAttributeName() + "; "
                        + SASGridConstants.HQ_GRID_OPT_QUEUENAME + "=" + queuename + "; " + SASGridConstants.HQ_GRID_OPT_LSF_ADMIN_USER + "=" + user);

        // Both credentials must be present for every attribute, availability included; otherwise
        // NONE is returned without logging the result.
        if (user == null || pwd == null) {
            getLog().debug("getValue: Need valid credentials.");
            return result;
        }

        // Metrics of any other type or domain skip all branches and are logged and returned as
        // NONE.
        if (SASGridConstants.METRICS_GRIDQUEUE.equals(m.getObjectProperty("Type")) && SASGridConstants.DOMAIN_SASGRID.equals(m.getDomainName())) {

            String attributeName = m.getAttributeName();

            // When the queue name is null, availability falls through to the final branch, which
            // logs an error and returns NONE.
            if (SASGridConstants.AVAILABILITY.equals(attributeName) && queuename != null) {
                result = getAvailability(m, queuename);
            } else if (SASGridConstants.JOBS_COMPLETE.equals(attributeName)) {
                // These three counts are fetched live per call rather than from the cached
                // snapshot.
                result = jobsComplete(m, queuename);
            } else if (SASGridConstants.JOBS_DONE.equals(attributeName)) {
                result = jobsDone(m, queuename);
            } else if (SASGridConstants.JOBS_EXITED.equals(attributeName)) {
                result = jobsExit(m, queuename);
            } else {
                if (queuename == null) {
                    getLog().error("Queue name null.");
                    return result;
                }

                // Get queue specific metrics from cache
                QueueDetails queueMetrics = gridQueuesMetricMap.get(queuename);

                // No entry means availability has not yet succeeded for this queue or its last
                // check failed, so there is nothing to report.
                if (queueMetrics == null) {
                    getLog().warn("QueueMetrics empty.");
                    return result;
                }

                if (SASGridConstants.JOBS_NJOBS.equals(attributeName)) {
                    result = new MetricValue(queueMetrics.numJob);
                } else if (SASGridConstants.JOBS_PENDING.equals(attributeName)) {
                    result = new MetricValue(queueMetrics.numPend);
                } else if (SASGridConstants.JOBS_RUNNING.equals(attributeName)) {
                    result = new MetricValue(queueMetrics.numRun);
                } else if (SASGridConstants.JOBS_SYSSUSPENDED.equals(attributeName)) {
                    result = new MetricValue(queueMetrics.numSsusp);
                } else if (SASGridConstants.JOBS_USRSUSPENDED.equals(attributeName)) {
                    result = new MetricValue(queueMetrics.numUsusp);
                } else if (SASGridConstants.PENDING_TIME.equals(attributeName)) {
                    // A pending time of 0 is still reported, meaning no started job was found;
                    // only -1 becomes NONE.
                    result = (queueMetrics.pendingTime == -1) ? MetricValue.NONE : new MetricValue(queueMetrics.pendingTime);
                }
            }
        }

        // An unrecognised attribute of the right type reaches here with result still NONE.
        getLog().info("SAS Grid Manager for Platform queue metric value for " + queuename + " [" + m.getAttributeName() + "] = [" + result + "]");
        return result;
    }

    // Check the queue and cache its job metrics for the other attributes
    private MetricValue getAvailability(Metric m, String queuename) {
        // The queue counts as down (0.0) unless both requests yield usable data, in which case it
        // becomes 1.0.
        MetricValue result = new MetricValue(0.0);

        getLog().debug("SASGridQueuesServiceMeasurementPlugin:getAvailability");

        PWSWebApp PWSResource = SASGridPwsUtil.getPWSWebAppUtil();
        if (PWSResource == null) {
            getLog().debug("getAvailability: Could not retrieve PWSResource, exiting. Clearing out metrics from cache for queue:" + queuename);
            gridQueuesMetricMap.remove(queuename);
            return result;
        }

        try {
            // A failure here nulls the snapshot, but the job request below is still issued; its
            // outcome then cannot restore the snapshot.
            ResultHTTP pwsResp = SASGridPwsUtil.getHTTPRequest("queues/" + queuename, m, PWSResource);

            QueueDetails queueMetrics = new QueueDetails();
            if (pwsResp.success) {
                getQueueJobDetailsFromXml(pwsResp.xmlContentDoc, queueMetrics);
            } else {
                getLog().debug("getAvailability: Not able to get details for Grid Queue:" + queuename);
                queueMetrics = null;
            }

            // The job list feeds only the pending-time average. A 404 carrying the "no jobs"
            // message keeps the snapshot with pendingTime 0; any other failure discards it.
            pwsResp = SASGridPwsUtil.getHTTPRequest("jobs?username=all&queuename=" + queuename, m, PWSResource);

            if (pwsResp.success) {
                if (queueMetrics != null) {
                    getQueuePendingTimesFromXml(pwsResp.xmlContentDoc, queueMetrics);
                }
            } else if (pwsResp.responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                String message = SASGridPwsUtil.getValueFromXml("//message", pwsResp.xmlContentDoc);

                if (!message.contains("There are no jobs that match the specified parameters")) {
                    getLog().error("SASGridQueuesServiceMeasurementPlugin:getAvailability: 404 but could not find expected message text.");
                    queueMetrics = null;
                }
            } else {
                getLog().debug("getAvailability: Not able to get job details for Grid Queue:" + queuename);
                queueMetrics = null;
            }

            if (queueMetrics != null) {
                result = new MetricValue(1.0);

                // Replaces any earlier snapshot for this queue, so the count attributes now read
                // these fresh values.
                gridQueuesMetricMap.put(queuename, queueMetrics);
            } else {
                gridQueuesMetricMap.remove(queuename);
                getLog().debug("getAvailability: Clearing out metrics from cache for queue:" + queuename);
            }
        } catch (PluginException e) {
            getLog().error("SASGridQueuesServiceMeasurementPlugin: " + e);

            gridQueuesMetricMap.remove(queuename);

            result = new MetricValue(0.0);
        }

        getLog().debug("SASGridQueuesServiceMeasurementPlugin:getAvailability Metric Map size=" + gridQueuesMetricMap.size());

        return result;
    }

    /**
     * Each of these three wrappers only fixes the status parameter passed to jobMetric.
     */
    private MetricValue jobsComplete(Metric m, String queuename) throws PluginException {
        return jobMetric(m, queuename, "complete");
    }

    private MetricValue jobsDone(Metric m, String queuename) throws PluginException {
        return jobMetric(m, queuename, "done");
    }

    private MetricValue jobsExit(Metric m, String queuename) throws PluginException {
        return jobMetric(m, queuename, "exit");
    }

    // Get count of jobs in specified state for this queue for any user (clusteradmin only)
    private MetricValue jobMetric(Metric m, String queuename, String jobStatus) throws PluginException {
        // Returns 0.0 when the web app is unavailable or the cluster-admin check fails, and NONE
        // when a request fails.
        MetricValue result = new MetricValue(0.0);

        PWSWebApp PWSResource = SASGridPwsUtil.getPWSWebAppUtil();
        if (PWSResource == null) {
            getLog().debug("jobMetric: Could not retrieve PWSResource, exiting.");
            return result;
        }

        if (SASGridPwsUtil.checkLSFClusterAdmin(m, PWSResource)) {
            try {
                String resource = "jobs?username=all&queuename=" + queuename + "&status=" + jobStatus;
                ResultHTTP pwsResp = SASGridPwsUtil.getHTTPRequest(resource, m, PWSResource);

                // The count is the total attribute of the pseudoJobs element, parsed with
                // Integer.valueOf; for example, total="7" gives 7.
                if (pwsResp.success) {
                    // get number of jobs
                    Number numberJobs = Integer.valueOf(SASGridPwsUtil.getValueFromXml("string(//pseudoJobs/@total)", pwsResp.xmlContentDoc));
                    result = new MetricValue(numberJobs);
                } else if (pwsResp.responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                    //HttpURLConnection.HTTP_NOT_FOUND=404 i.e. default metric value when there are no jobs in that state
                    //This distinguishes 404 from the node being down to avoid a metric with no value when it is up
                    String message = SASGridPwsUtil.getValueFromXml("//message", pwsResp.xmlContentDoc);

                    if (message.contains("There are no jobs that match the specified parameters")) {
                        result = new MetricValue(0.0);
                    } else {
                        getLog().error("jobMetric[" + jobStatus + "]: 404 but could not find expected message text.");
                        result = MetricValue.NONE;
                    }

                    getLog().debug("jobMetric[" + jobStatus + "]: message 404=" + message);
                } else {
                    // Any non-404 failure yields NONE instead of 0, so an unreachable service is
                    // not reported as zero jobs.
                    getLog().error("jobMetric: UNSUCCESSFUL to retrieve the " + resource + " from the PWS RESTful interface:" + pwsResp.errMessage);
                    result = MetricValue.NONE;
                }
            } catch (PluginException e) {
                getLog().error("SASGridQueuesServiceMeasurementPlugin jobMetric: " + e);
                result = MetricValue.NONE;
            }
        }

        return result;
    }

    /**
     * Each value is the first matching element anywhere in the document, parsed with
     * Integer.valueOf. A missing or non-numeric value throws NumberFormatException, which is not a
     * PluginException and so leaves getAvailability uncaught.
     */
    private void getQueueJobDetailsFromXml(Document xmlDoc, QueueDetails queue) {
        queue.numJob = Integer.valueOf(SASGridPwsUtil.getValueFromXml("//numJob", xmlDoc));
        queue.numPend = Integer.valueOf(SASGridPwsUtil.getValueFromXml("//numPend", xmlDoc));
        queue.numRun = Integer.valueOf(SASGridPwsUtil.getValueFromXml("//numRun", xmlDoc));
        queue.numSsusp = Integer.valueOf(SASGridPwsUtil.getValueFromXml("//numSsusp", xmlDoc));
        queue.numUsusp = Integer.valueOf(SASGridPwsUtil.getValueFromXml("//numUsusp", xmlDoc));
    }

    // Average pending time (start - submit) over the queue's started jobs
    private void getQueuePendingTimesFromXml(Document xmlDoc, QueueDetails queue) {
        // The Z pattern expects an RFC 822 offset such as +0000. The formatter is created per call
        // because SimpleDateFormat instances are not thread-safe.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

        XPath xPath = XPathFactory.newInstance().newXPath();

        int count = 0;
        long pendingTimes = 0;

        // Calculate average pendtime
        try {
            // Relative path, evaluated against each startTime node to reach its sibling submitTime
            // that has text; it is compiled once before the loop.
            XPathExpression expressionSiblingSubmit = xPath.compile("../submitTime[text()]");

            // Only jobs that have a startTime element are visited, so jobs not yet started are
            // excluded from the average.
            NodeList nodeList = (NodeList) xPath.compile("//pseudoJobs/pseudoJob/startTime").evaluate(xmlDoc, XPathConstants.NODESET);
            for (int i = 0; i < nodeList.getLength(); ++i) {
                Node startNode = nodeList.item(i);

                // start time
                String startTimeTxt = startNode.getFirstChild().getNodeValue();

                // submit time - sibling of startTime
                String submitTimeTxt = expressionSiblingSubmit.evaluate(startNode, XPathConstants.STRING).toString();

                getLog().debug("getQueuePendingTimesFromXml: startTimeTxt=" + startTimeTxt);
                getLog().debug("getQueuePendingTimesFromXml: submitTimeTxt=" + submitTimeTxt);

                // A job whose start or submit text is empty is skipped and not counted. An empty
                // startTime element has no child, so the line above throws and the generic catch
                // sets -1.
                if (startTimeTxt != null && startTimeTxt.length() > 0 && submitTimeTxt != null && submitTimeTxt.length() > 0) {
                    Date startTime = format.parse(startTimeTxt);
                    Date submitTime = format.parse(submitTimeTxt);

                    // Example: submit 10:00:00 and start 10:00:30 add 30000 ms; a second job with
                    // 90000 ms gives a total of 120000 over 2 jobs.
                    pendingTimes += (startTime.getTime() - submitTime.getTime());

                    ++count;

                    getLog().debug("getQueuePendingTimesFromXml: pendingTime=" + (startTime.getTime() - submitTime.getTime()));
                }
            }

            // Only update if any jobs were counted
            if (count > 0) {
                // Integer division truncates, so in the example 120000 / 2 = 60000 ms; with count
                // 0 the previous value (0 for a new snapshot) is kept.
                queue.pendingTime = pendingTimes / count;
            }
        } catch (XPathExpressionException ex) {
            getLog().error("getQueuePendingTimesFromXml: Not able to retrieve expression. Reason:" + ex);
            // Any failure discards the partial sums and sets -1, which getValue turns into NONE
            // for the pending-time attribute.
            queue.pendingTime = -1;
        } catch (ParseException ex) {
            getLog().error("getQueuePendingTimesFromXml: Not able to parse time string into Date. Reason:" + ex);
            queue.pendingTime = -1;
        } catch (Exception ex) {
            getLog().error("getQueuePendingTimesFromXml: Exception:" + ex);
            queue.pendingTime = -1;
        }

        getLog().debug("getQueuePendingTimesFromXml: average pending time=" + queue.pendingTime + "; count=" + count);
    }
}
