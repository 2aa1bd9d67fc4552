/*
 * Auto-discovery for the grid in Hyperic. getServerResources creates one server resource, and only
 * on the host named by the environment manager server property and only when a connection is
 * available; it records the connection's ID, base URI and master hosts as custom properties. For
 * the grid cluster server type, discoverServices uses administrator credentials from the server
 * config to request the host list and then the queue list. It creates one service per host and one
 * per queue, putting each name in the product config; the queue measurement plugin reads the queue
 * name back from there. If a list request fails, only that group of services is skipped.
 */
package com.ralnoro.grid.hyperic.sgmg;

import com.ralnoro.grid.representations.Queue;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicHeader;
import org.hyperic.hq.product.AutoServerDetector;
import org.hyperic.hq.product.PluginException;
import org.hyperic.hq.product.ServerDetector;
import org.hyperic.hq.product.ServerResource;
import org.hyperic.hq.product.ServiceResource;
import org.hyperic.util.config.ConfigResponse;

public class SASGridSGMGDetector extends ServerDetector implements
AutoServerDetector {
  
  @Override
  public List<ServerResource> getServerResources(ConfigResponse platformConfig) throws PluginException {
    List<ServerResource> servers = new ArrayList<ServerResource>();
    
    // Auto-discovery of the SAS Workload Orchestrator server resource should only be done from the host where the Environment Manager
    // Server is installed
    String evServerHostname = SASGridSGMGUtil.getHQAgentProperties().getProperty(
        SASGridSGMGUtil.PROP_SEV_HOST, "UNKNOWN_HOST");
    // The agent property is read with "UNKNOWN_HOST" as the default when it is absent; that value
    // then decides the local-host test below.
    getLog().debug("SASGridSGMGDetector: EV Server Hostname (agent.setup.camIP)=" 
        + evServerHostname);

    // Discovery runs only on the environment manager server host, so other agents return an empty
    // list.
    if (!SASGridSGMGUtil.isLocalHost(evServerHostname)) {
      getLog().info("SASGridSGMGDetector: Skipping check for SAS Workload Orchestrator Cluster" +
              " since " + getPlatformName() +
              " is not the SAS Environment Manager Server host (" + evServerHostname + ")");
      return servers;
    }
    
    
    // Without a connection, no server is reported and an empty list is returned.
    SGMGConnection sgmgResource = SASGridSGMGUtil
        .getSGMGWebAppUtil();

    if (sgmgResource == null) {
      return servers;
    }

    String serverResName = "SAS Workload Orchestrator";
    String typeName = getTypeNameProperty();
    
    getLog().info("SASGridSGMGDetector: SAS Workload Orchestrator discovering server resource for [" + typeName + "]");
    
    getLog().debug("Plugin properties [" + getProperties() + "]");
    getLog().debug("SASGridSGMGDetector: getServerResources PlatformConfig keys=[" + platformConfig.getKeys() + "]");
    getLog().debug("Type Properties = " + getTypeProperties());
    
    // Only the plugin type whose name matches this literal creates a server; any other type
    // returns an empty list.
    if (typeName.equals(serverResName)) {
      try {
        // The resource name doubles as the install path, which createServerResource requires.
        String installPath = serverResName;
        ServerResource server = this.createServerResource(installPath);
        server.setName(serverResName);
        server.setDescription("SAS Workload Orchestrator Agent");
        server.setType(serverResName);
        ConfigResponse cprops = new ConfigResponse();
        // GridServer Metadata ID
        cprops.setValue("sgmg.metaId", sgmgResource.getId());
        // Base URI of the connection
        cprops.setValue("sgmg.uri", sgmgResource.getBaseURI());
        // List of known Master Hosts
        cprops.setValue("sgmg.masterhosts", sgmgResource.getMasterHostsString());
        // Records the environment manager host that passed the local-host check above.
        cprops.setValue("agent.host", evServerHostname);
        
        getLog().debug("Setting SAS Workload Orchestrator custom properties to [" + cprops + "]");
        server.setCustomProperties(cprops);
        
        // Empty product and measurement configs are attached so the server can be configured and
        // measured.
        setProductConfig(server, new ConfigResponse());
        setMeasurementConfig(server, new ConfigResponse());
        
        getLog().debug("Adding Grid Server Resource [" + server + "]");
        
        servers.add(server);
      } catch (Exception e) {
        // Any failure while building the resource is wrapped, so the caller receives only
        // PluginException.
        throw new PluginException("SASGridSGMGDetector error: " + e.getMessage(), e);
      }
    }
    return servers;
  }


  /**
   * Builds host and queue services for the grid cluster server; for any other type it returns an
   * empty list.
   */
  protected List<ServiceResource> discoverServices(ConfigResponse serverConfig) throws PluginException {

    ArrayList<ServiceResource> services = new ArrayList<ServiceResource>();
    
    String typeName = getTypeNameProperty();
    getLog().info("SASGridSGMGDetector: SAS Workload Orchestrator discovering services for " + typeName);

    getLog().debug("Plugin properties [" + getProperties() + "]");
    getLog().debug("SASGridSGMGDetector: discoverServices serverConfig keys=[" + serverConfig.getKeys() + "]");

    getLog().debug("Type Properties = " + getTypeProperties());
    // Credentials and the ticket/service URLs are passed directly into each request instead of
    // coming from a metric.
    String user = serverConfig.getValue(SASGridConstants.HQ_GRID_OPT_ADMIN_USER);
    String pwd = serverConfig.getValue(SASGridConstants.HQ_GRID_OPT_ADMIN_PWD);
    String sgmgTicketUrl = serverConfig
        .getValue(SASGridConstants.HQ_GRID_OPT_TICKET_URL);
    String sgmgServiceUrl = serverConfig.getValue(SASGridConstants.HQ_GRID_OPT_SERVICE_URL);

    // Retrieve SGMGConnection from inventory
    SGMGConnection SGMGResource = SASGridSGMGUtil.getSGMGWebAppUtil();

    if (SGMGResource == null) {
      getLog().debug("SASGridSGMGDetector: Could not retrieve SGMGResource, exiting");
      // Returns null rather than an empty list, and does so before the credentials are checked.
      return null;
    }

    getLog().debug("SASGridSGMGDetector: discoverServices: sgmg.Ticket.Url="
        + sgmgTicketUrl
        + "; sgmg.Service.Url="
        + sgmgServiceUrl);

    // Missing credentials make discovery fail with an exception rather than quietly returning no
    // services.
    if (user == null || pwd == null) {
      throw new PluginException("SASGridSGMGDetector: Administrator credentials are required to enable monitoring of SAS Workload Orchestrator.");
    }

    if (typeName.equals(SASGridConstants.HQ_SERVER_GRIDCLUSTER)) {
      try {
        getLog().debug("SASGridSGMGDetector: About to autodiscover gridhosts");

        // Get host information from the REST API using the URL
        RestParms restParms = new RestParms();
        restParms.urlPath = SASGridConstants.SGMG_GRID_HOSTS_PATH;
        restParms.acceptHdr = new BasicHeader(SASGridConstants.ACCEPT_HDR,
            "application/vnd.sas.sasgrid.hosts;version=1;charset=utf-8");
        ResultHTTP response = SASGridSGMGUtil.getHTTPRequest(restParms,
            SGMGResource, user, pwd, sgmgTicketUrl, sgmgServiceUrl);

        List<String> gridHosts = null;

        if (response.success) {
          gridHosts = SASGridSGMGUtil.getHostsNamesFromHostsObject(response.strRespContent);
        } else {
          getLog().debug("SASGridSGMGDetector: Failed to retrieve the hosts.");
        }

        // Null when the host request failed or returned no parsable hosts; host services are
        // skipped, but queue discovery still runs.
        if (gridHosts != null) {
          ConfigResponse productConfig = null;
          for (String hostName : gridHosts) {
            ServiceResource service = new ServiceResource();

            // The service type is derived from this detector's server type plus the host suffix.
            service.setType(this, SASGridConstants.HQ_SERVICE_HOST_SUFFIX);
            service.setName(hostName + " (Host)");

            // Store the hostname as part of the productConfig
            productConfig = new ConfigResponse();
            // The host name in the product config identifies the host for later measurement.
            productConfig.setValue(SASGridConstants.HQ_GRID_OPT_HOSTNAME, hostName);
            setProductConfig(service, productConfig);

            setMeasurementConfig(service, new ConfigResponse());
            getLog().debug("Adding Grid Service Resource [" + service + "]");
            services.add(service);
          }
        }
        
        
        getLog().debug("SASGridSGMGDetector: About to autodiscover gridqueues");

        // Get queues information from the REST API using the URL
        restParms = new RestParms();
        // A new RestParms is built so the host request's path and Accept header are not reused.
        restParms.urlPath = SASGridConstants.SGMG_GRID_QUEUES_PATH;
        restParms.acceptHdr = new BasicHeader(SASGridConstants.ACCEPT_HDR,
        "application/vnd.sas.sasgrid.queues;version=1;charset=utf-8");
        response = SASGridSGMGUtil.getHTTPRequest(restParms, SGMGResource,
            user, pwd, sgmgTicketUrl, sgmgServiceUrl);

        List<Queue> gridQueues = null;

        if (response.success) {
          // Convert to objects
          gridQueues = SASGridSGMGUtil.getQueuesFromQueuesObject(response.strRespContent);
        } else {
          getLog().debug("SASGridSGMGDetector: Failed to retrieve the queues.");
        }

        if (gridQueues != null) {
          ConfigResponse productConfig = null;
          ConfigResponse cprops = null;
          for (Queue queue : gridQueues) {
            ServiceResource service = new ServiceResource();

            service.setType(this, SASGridConstants.HQ_SERVICE_QUEUE_SUFFIX);
            service.setName(queue.getName() + " (Queue)");
            // Send the supplied properties
            cprops = new ConfigResponse();
            // The queue description is shown as a custom property of the service.
            cprops.setValue("queue.description", queue.getDescription());
            service.setCustomProperties(cprops);

            // Store the queuename as part of the productConfig
            productConfig = new ConfigResponse();
            // Stored under the same key that the queue measurement plugin's getValue reads to find
            // its queue.
            productConfig.setValue(SASGridConstants.HQ_GRID_OPT_QUEUENAME, queue.getName());
            setProductConfig(service, productConfig);
            setMeasurementConfig(service, new ConfigResponse());
            getLog().debug("Adding Grid Service Resource [" + service + "]");
            services.add(service);
          }
        }

      } catch (PluginException e) {
        // Request errors are rewrapped with a detector-specific message; host services already
        // built are discarded along with the list.
        throw new PluginException(
            "SASGridSGMGDetector discoverServices error: " + e.getMessage(), e);
      }
    }
    return services;
  }

}
