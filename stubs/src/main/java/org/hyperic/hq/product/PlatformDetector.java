// Stand-in for the Hyperic HQ agent's plug-in API (host program): the members the SAS grid plug-ins call.
package org.hyperic.hq.product;

import org.hyperic.util.config.ConfigResponse;

/** Detects the platform the agent reports for its configuration. */
public abstract class PlatformDetector extends GenericPlugin {

    public abstract PlatformResource getPlatformResource(ConfigResponse config) throws PluginException;
}
