// Stand-in for the Hyperic HQ agent's plug-in API (host program): the members the SAS grid plug-ins call.
package org.hyperic.hq.product;

import java.util.List;

import org.hyperic.util.config.ConfigResponse;

/** Detects the servers of one type, and their services. */
public class ServerDetector extends GenericPlugin {

    protected ServerResource createServerResource(String installPath) {
        ServerResource server = new ServerResource();
        server.setInstallPath(installPath);
        server.setType(getTypeNameProperty());
        return server;
    }

    protected void setProductConfig(DetectedResource resource, ConfigResponse config) {
        resource.setProductConfig(config);
    }

    protected void setMeasurementConfig(DetectedResource resource, ConfigResponse config) {
        resource.setMeasurementConfig(config);
    }

    /** No services unless the plug-in finds some. */
    protected List<ServiceResource> discoverServices(ConfigResponse serverConfig) throws PluginException {
        return null;
    }

    /** Called by the agent with a discovered server's configuration. */
    public List<ServiceResource> getServiceResources(ConfigResponse serverConfig) throws PluginException {
        return discoverServices(serverConfig);
    }
}
