// Stand-in for the Hyperic HQ agent's plug-in API (host program): the members the SAS grid plug-ins call.
package org.hyperic.hq.product;

import java.io.File;

public class ProductPluginManager {

    /** The agent's PDK directory, AGENT_HOME/bundles/agent/pdk, for the agent home in the setting agent.home. */
    public static String getPdkDir() {
        File pdkDir = new File(System.getProperty("agent.home", "."), "bundles/agent/pdk");
        pdkDir.mkdirs();
        return pdkDir.getPath();
    }
}
