package com.ralnoro.grid.hyperic.pws;

import java.util.ArrayList;
import java.util.List;

import org.hyperic.hq.product.AutoServerDetector;
import org.hyperic.hq.product.PluginException;
import org.hyperic.hq.product.ServerDetector;
import org.hyperic.hq.product.ServerResource;
import org.hyperic.hq.product.ServiceResource;
import org.hyperic.util.config.ConfigResponse;

/**
 * Reports the cluster as one server resource, and its hosts and queues as services. Only the agent
 * on the Environment Manager Server host reports anything.
 */
public class SASGridLSFDetector extends ServerDetector implements AutoServerDetector {

    public List<ServerResource> getServerResources(ConfigResponse platformConfig) throws PluginException {
        List<ServerResource> servers = new ArrayList<ServerResource>();
        String evServerHostname = SASGridPwsUtil.getHQAgentProperties().getProperty(SASGridPwsUtil.PROP_SEV_HOST, "UNKNOWN_HOST");
        getLog().debug("SASGridLSFDetector: EV Server Hostname (agent.setup.camIP)=" + evServerHostname);
        // Every other agent returns an empty list, so the cluster is discovered once rather than
        // once per grid host.
        if (!SASGridPwsUtil.isLocalHost(evServerHostname)) {
            getLog().info("SASGridLSFDetector: Skipping check for SAS Grid Manager for Platform Cluster since "
                    + getPlatformName() + " is not the SAS Environment Manager Server host (" + evServerHostname + ")");
            return servers;
        }

        PWSWebApp pwsResource = SASGridPwsUtil.getPWSWebAppUtil();
        // Without the web application details there is nothing to point the properties at, so
        // discovery yields no server and raises no error.
        if (pwsResource == null) {
            return servers;
        }
        String serverResName = "SAS Grid Manager for Platform";
        String typeName = getTypeNameProperty();
        getLog().info("SASGridLSFDetector: " + serverResName + " discovering server resource for [" + typeName + "]");
        getLog().debug("Plugin properties [" + getProperties() + "]");
        getLog().debug("SASGridLSFDetector: getServerResources PlatformConfig keys=[" + platformConfig.getKeys() + "]");
        getLog().debug("Type Properties = " + getTypeProperties());

        // Any other type name gets an empty list.
        if (typeName.equals(SASGridConstants.HQ_SERVER_GRIDCLUSTER)) {
            try {
                // The install path is this fixed label, not a filesystem location.
                String installPath = serverResName;
                ServerResource server = createServerResource(installPath);
                server.setName(serverResName);
                server.setDescription(serverResName + " Agent");
                server.setType(SASGridConstants.HQ_SERVER_GRIDCLUSTER);

                ConfigResponse cprops = new ConfigResponse();
                // These custom properties are copied from the web application found above.
                cprops.setValue("pws.details", pwsResource.getName());
                cprops.setValue("pws.metaId", pwsResource.getId());
                cprops.setValue("service.url", pwsResource.getPwsServiceUrl());
                cprops.setValue("cas.url", pwsResource.getCasLogonURL());
                cprops.setValue("agent.host", evServerHostname);

                getLog().debug("Setting " + serverResName + " custom properties to [" + cprops + "]");
                server.setCustomProperties(cprops);
                // also set any product and measurement configuration (even
                // though blank here)
                setProductConfig(server, new ConfigResponse());
                setMeasurementConfig(server, new ConfigResponse());

                getLog().debug("Adding Grid Server Resource [" + server + "]");
                servers.add(server);
            } catch (Exception e) {
                // Any failure while building the resource is rethrown as a PluginException,
                // keeping the cause.
                throw new PluginException("SASGridLSFDetector error: " + e.getMessage(), e);
            }
        }
        return servers;
    }

    protected List<ServiceResource> discoverServices(ConfigResponse serverConfig) throws PluginException {
        ArrayList<ServiceResource> services = new ArrayList<ServiceResource>();
        String typeName = getTypeNameProperty();
        getLog().info("SASGridLSFDetector: SAS Grid Manager for Platform discovering services for " + typeName);
        getLog().debug("Plugin properties [" + getProperties() + "]");
        getLog().debug("SASGridLSFDetector: discoverServices serverConfig keys=[" + serverConfig.getKeys() + "]");
        getLog().debug("Type Properties = " + getTypeProperties());

        String user = serverConfig.getValue(SASGridConstants.HQ_GRID_OPT_LSF_ADMIN_USER);
        String pwd = serverConfig.getValue(SASGridConstants.HQ_GRID_OPT_LSF_ADMIN_PWD);
        String pwsTicketUrl = serverConfig.getValue(SASGridConstants.HQ_GRID_OPT_PWS_TICKET_URL);
        String pwsServiceUrl = serverConfig.getValue(SASGridConstants.HQ_GRID_OPT_PWS_SERVICE_URL);

        PWSWebApp PWSResource = SASGridPwsUtil.getPWSWebAppUtil();
        if (PWSResource == null) {
            getLog().debug("SASGridLSFDetector: Could not retrieve PWSResource, exiting");
            // Returns null here, not an empty list, and does so before the credential check below.
            return null;
        }

        getLog().debug("SASGridLSFDetector: discoverServices: pws.Ticket.Url=" + pwsTicketUrl + "; pws.Service.Url=" + pwsServiceUrl);

        // Both the user and the password must be present. A missing one fails discovery rather
        // than skipping it.
        if (user == null || pwd == null) {
            throw new PluginException("SASGridLSFDetector: " + "LSF Administrator credentials are required to enable monitoring of LSF.");
        }

        if (typeName.equals(SASGridConstants.HQ_SERVER_GRIDCLUSTER)) {

            // Stays empty if the cluster request fails, so the service names below then end in " -
            // ".
            String clusterName = "";
            try {
                ResultHTTP pwsResp;

                // first get the cluster name
                pwsResp = SASGridPwsUtil.getHTTPRequest("clusters/local", PWSResource, user, pwd, pwsTicketUrl, pwsServiceUrl);
                if (pwsResp.success) {
                    clusterName = SASGridPwsUtil.getValueFromXml("//clusterName", pwsResp.xmlContentDoc);
                }

                getLog().debug("About to autodiscover gridhosts");
                pwsResp = SASGridPwsUtil.getHTTPRequest("hosts", PWSResource, user, pwd, pwsTicketUrl, pwsServiceUrl);
                List<String> gridHosts = null;
                if (pwsResp.success) {
                    gridHosts = SASGridPwsUtil.getHostsFromXml(pwsResp.xmlContentDoc);
                } else {
                    getLog().debug("UNSUCCESSFUL to retrieve the hosts from the PWS RESTful interface.");
                }

                // A failed hosts request leaves this null. Host services are skipped, but queue
                // discovery still runs.
                if (gridHosts != null) {
                    for (String hostName : gridHosts) {
                        ServiceResource service = new ServiceResource();
                        service.setType(this, SASGridConstants.HQ_SERVICE_HOST_SUFFIX);
                        service.setName(hostName + " Grid Node - " + clusterName);
                        service.setDescription("SAS Grid Node");

                        // set custom properties so that we can reference in any
                        // alerts/metrics
                        ConfigResponse cprops = new ConfigResponse();
                        cprops.setValue("cluster.name", clusterName);

                        service.setCustomProperties(cprops);
                        ConfigResponse productConfig = new ConfigResponse();
                        // The host name is stored in product config so the measurement for this
                        // service knows which node it covers.
                        productConfig.setValue(SASGridConstants.HQ_GRID_OPT_HOSTNAME, hostName);
                        setProductConfig(service, productConfig);
                        setMeasurementConfig(service, new ConfigResponse());

                        getLog().debug("Adding Grid Service Resource [" + service + "]");
                        services.add(service);
                    }
                }

                // discover all the Grid Queue names
                getLog().debug("About to autodiscover gridqueues");
                pwsResp = SASGridPwsUtil.getHTTPRequest("queues", PWSResource, user, pwd, pwsTicketUrl, pwsServiceUrl);
                List<String> gridQueues = null;
                if (pwsResp.success) {
                    gridQueues = SASGridPwsUtil.getQueuesFromXml(pwsResp.xmlContentDoc);
                } else {
                    getLog().debug("UNSUCCESSFUL to retrieve the queues from PWS.");
                }
                if (gridQueues != null) {
                    for (String queueName : gridQueues) {
                        // Stays empty if the per-queue detail request fails. The queue service is
                        // still added.
                        String queueDescription = "";
                        ServiceResource service = new ServiceResource();
                        service.setType(this, SASGridConstants.HQ_SERVICE_QUEUE_SUFFIX);
                        service.setName(queueName + " Grid Queue - " + clusterName);
                        service.setDescription("SAS Grid Queue");
                        String resource = "queues/" + queueName;
                        // Get more detail about each queue to get description
                        pwsResp = SASGridPwsUtil.getHTTPRequest(resource, PWSResource, user, pwd, pwsTicketUrl, pwsServiceUrl);
                        if (pwsResp.success) {
                            queueDescription = SASGridPwsUtil.getQueueDescriptionFromXml(pwsResp.xmlContentDoc);
                        } else {
                            getLog().debug("UNSUCCESSFUL to retrieve " + resource + " from PWS.");
                        }
                        ConfigResponse cprops = new ConfigResponse();
                        cprops.setValue("cluster.name", clusterName);
                        cprops.setValue("queue.description", queueDescription);

                        service.setCustomProperties(cprops);

                        ConfigResponse productConfig = new ConfigResponse();
                        // The queue measurement plugin reads the queue name back from this key.
                        productConfig.setValue(SASGridConstants.HQ_GRID_OPT_QUEUENAME, queueName);
                        setProductConfig(service, productConfig);
                        setMeasurementConfig(service, new ConfigResponse());

                        getLog().debug("Adding Grid Service Resource [" + service + "]");
                        services.add(service);
                    }
                }
            } catch (PluginException e) {
                throw new PluginException("SASGridLSFDetector discoverServices error: " + e.getMessage(), e);
            }
        }

        return services;
    }
}
