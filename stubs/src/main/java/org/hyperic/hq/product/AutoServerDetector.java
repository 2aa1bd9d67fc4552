// Stand-in for the Hyperic HQ agent's plug-in API (host program): the members the SAS grid plug-ins call.
package org.hyperic.hq.product;

import java.util.List;

import org.hyperic.util.config.ConfigResponse;

/** A detector the agent runs on its own, with the platform's configuration. */
public interface AutoServerDetector {

    List<ServerResource> getServerResources(ConfigResponse platformConfig) throws PluginException;
}
