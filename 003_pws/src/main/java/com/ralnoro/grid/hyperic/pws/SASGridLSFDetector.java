/*
 * Discovers the SAS Grid Manager cluster as one server and each grid node as a host service under
 * it, by querying the PWS REST interface. getServerResources acts only when this machine is the
 * SAS Environment Manager server host named in the agent properties and a PWS web app can be
 * found; it then emits a single cluster server whose custom properties hold the PWS and agent
 * details. discoverServices uses the LSF admin credentials from the server config to fetch the
 * local cluster name and the host list, and builds one service per host. Both methods look up the
 * PWS app through SASGridPwsUtil and build resources only for the cluster type name.
 */
package com.ralnoro.grid.hyperic.pws;

import java.util.ArrayList;
import java.util.List;

import org.hyperic.hq.product.AutoServerDetector;
import org.hyperic.hq.product.PluginException;
import org.hyperic.hq.product.ServerDetector;
import org.hyperic.hq.product.ServerResource;
import org.hyperic.hq.product.ServiceResource;
import org.hyperic.util.config.ConfigResponse;

public class SASGridLSFDetector extends ServerDetector implements AutoServerDetector {

	public List<ServerResource> getServerResources(ConfigResponse platformConfig)
			throws PluginException {
		List<ServerResource> servers = new ArrayList<ServerResource>();
		// Check if we are running on the EV Server platform:
		String evServerHostname = SASGridPwsUtil.getHQAgentProperties().getProperty(SASGridPwsUtil.PROP_SEV_HOST, "UNKNOWN_HOST");
		getLog().debug("SASGridLSFDetector: EV Server Hostname (agent.setup.camIP)=" + evServerHostname);
	
		// An agent on any other host returns an empty list, so only the Environment Manager server
		// host reports the cluster server.
		if(!SASGridPwsUtil.isLocalHost(evServerHostname)) {
			this.getLog().info("SASGridLSFDetector: Skipping check for SAS Grid Manager Cluster since "
					+ getPlatformName()+ " is not the SAS Environment Manager Server host (" + evServerHostname + ")");
			return servers;
		}
		
		PWSWebApp pwsResource = SASGridPwsUtil.getPWSWebAppUtil();
		// When no PWS app is found, the result is an empty list, not an error.
		if(pwsResource==null) return servers;
		
		final String serverResName = SASGridConstants.HQ_SERVER_GRIDCLUSTER;

		String typeName = this.getTypeNameProperty();
		this.getLog().info("SASGridLSFDetector: getServerResources discovering [" + typeName + "]");
		this.getLog().debug("Plugin properties [" + this.getProperties() + "]");
		// Only the keys are logged, the config may hold the LSF admin password
		this.getLog().debug("SASGridLSFDetector: getServerResources PlatformConfig keys=[" + platformConfig.getKeys() + "]");
		this.getLog().debug("Type Properties = " + this.getTypeProperties());

		// Any other type name falls through and returns the empty list.
		if (typeName.equals(SASGridConstants.HQ_SERVER_GRIDCLUSTER)) {
			try {
				// The install path is the fixed cluster type name, so every run passes the same
				// path to createServerResource.
				String installPath = serverResName;
				ServerResource server = createServerResource(installPath);
				server.setName(serverResName);
				server.setDescription("SAS Grid Cluster");
				server.setType(SASGridConstants.HQ_SERVER_GRIDCLUSTER);
				ConfigResponse cprops = new ConfigResponse();
				cprops.setValue("pws.details", pwsResource.getName());
				cprops.setValue("pws.metaId", pwsResource.getId());
				cprops.setValue("service.url", pwsResource.getPwsServiceUrl());
				cprops.setValue("cas.url", pwsResource.getCasLogonURL());
				cprops.setValue("agent.host", evServerHostname);
				this.getLog().debug("Setting SAS Grid Manager custom properties to [" + cprops + "]");
				server.setCustomProperties(cprops);
				// Product and measurement configs start empty; the LSF credentials are supplied in
				// the server config that discoverServices later reads.
				this.setProductConfig(server, new ConfigResponse());
				this.setMeasurementConfig(server, new ConfigResponse());

				this.getLog().debug("Adding Grid Server Resource [" + server + "]");
				servers.add(server);
			} catch (Exception e) {
				// Any exception, including runtime ones, is rethrown as a PluginException that
				// keeps the cause.
				throw new PluginException("SASGridLSFDetector error: " + e.getMessage(), e);
			}
		}
		
		return servers;
	}
	
	protected List<ServiceResource> discoverServices(ConfigResponse serverConfig)
			throws PluginException {
		ArrayList<ServiceResource> services = new ArrayList<ServiceResource>();
		String typeName = this.getTypeNameProperty();
		
		this.getLog().info("SASGridLSFDetector: discoverServices for " + typeName);
		this.getLog().debug("Plugin properties [" + this.getProperties() + "]");
		// Only the keys are logged, the config holds the LSF admin password
		this.getLog().debug("SASGridLSFDetector: discoverServices serverConfig keys=[" + serverConfig.getKeys() + "]");
		this.getLog().debug("Type Properties = " + this.getTypeProperties());

		String user = serverConfig.getValue(SASGridConstants.HQ_GRID_OPT_LSF_ADMIN_USER);
		String pwd = serverConfig.getValue(SASGridConstants.HQ_GRID_OPT_LSF_ADMIN_PWD);
		// Check to see if PWS is running
		PWSWebApp PWSResource = SASGridPwsUtil.getPWSWebAppUtil();
		if(PWSResource==null) {
			this.getLog().debug("SASGridLSFDetector: Could not retrieve PWSResource, exiting");
			// A missing PWS app returns null here, not an empty list.
			return null;
		}
		// If either credential is missing, the else branch throws instead of returning nothing.
		if (user != null && pwd != null) {
			if (typeName.equals(SASGridConstants.HQ_SERVER_GRIDCLUSTER)) {
				// If the cluster request fails, the name stays empty, so a node on host node1 is
				// named "node1 Grid Node - ".
				String clusterName = "";
				try {
					ResultHTTP pwsResp = SASGridPwsUtil.getHTTPRequest(
							"clusters/local",
							PWSResource, user, pwd);
					if(pwsResp.success) {
						clusterName = SASGridPwsUtil.getValueFromXml("//clusterName", pwsResp.xmlContentDoc);
					}
					
					pwsResp = SASGridPwsUtil.getHTTPRequest(
							"hosts", PWSResource, user, pwd);
					// If the hosts request fails, the list stays empty and no services are added.
					List<String> gridHosts = new ArrayList<String>();
					if(pwsResp.success) {
						gridHosts = SASGridPwsUtil.getHostsFromXml(pwsResp.xmlContentDoc);
					} else {
						this.getLog().debug("UNSUCCESSFUL to retrieve the hosts from the PWS RESTful interface.");
					}
					for (String hostName : gridHosts) {
						ServiceResource service = new ServiceResource();
						service.setType(this, SASGridConstants.HQ_SERVICE_HOST_SUFFIX);
						// For example, host node1 in cluster c1 gives "node1 Grid Node - c1".
						service.setName(hostName + " Grid Node - " + clusterName);
						service.setDescription("SAS Grid Node");
						ConfigResponse cprops = new ConfigResponse();
						cprops.setValue("cluster.name", clusterName);
						service.setCustomProperties(cprops);
	
						ConfigResponse productConfig = new ConfigResponse();
						// Each service keeps its own host name in product config under the
						// GridHostname key.
						productConfig.setValue(SASGridConstants.HQ_GRID_OPT_HOSTNAME, hostName);
						this.setProductConfig(service, productConfig);
						this.setMeasurementConfig(service, new ConfigResponse());
	
						this.getLog().debug("Adding Grid Service Resource [" + service + "]");
						services.add(service);
					}
				} catch (PluginException e) {
					throw new PluginException("SASGridLSFDetector discoverServices error: " + e.getMessage(), e);
				}
			}
		} else {
			throw new PluginException("SASGridLSFDetector: LSF Administrator credentials are required to enable monitoring of LSF.");
		}
		return services;
	}
}
