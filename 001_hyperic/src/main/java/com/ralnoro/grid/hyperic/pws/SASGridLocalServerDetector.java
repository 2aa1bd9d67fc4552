package com.ralnoro.grid.hyperic.pws;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.hyperic.hq.product.AutoServerDetector;
import org.hyperic.hq.product.PluginException;
import org.hyperic.hq.product.ServerDetector;
import org.hyperic.hq.product.ServerResource;
import org.hyperic.util.config.ConfigResponse;

/**
 * Detects the processing tier in the local SAS Grid Manager Platform Web Services.
 */
public class SASGridLocalServerDetector extends ServerDetector implements AutoServerDetector {

    /**
     * Per-instance timestamp. It starts at zero, so the first call always scans.
     */
    private long lastPlatformCheck = 0L;
    /**
     * 7,200,000 ms is 2 hours between scans.
     */
    private static final long PWS_TIER_DISCOVERY_INTERVAL = 7200000L; // 2 hours
    private static SimpleDateFormat sdf = new SimpleDateFormat ("HH:mm:ss z");

    /**
     * Triggers discovery of the SAS Grid Manager PWS tier; no server resources are returned here.
     */
    public List<ServerResource> getServerResources(ConfigResponse platformConfig)
        throws PluginException
    {
        getLog().info("SASGridLocalServerDetector:getServerResources");

        /* Platform - Find the local SAS Grid Manager Server Tier */
        disoverGridServerTier(platformConfig);

        // Always null. This detector only triggers tier creation as a side effect.
        return null;
    }

    protected void disoverGridServerTier(ConfigResponse config)
    {
        getLog().info("SASGridLocalServerDetector:disoverGridServerTier");

        // Only proceed with discovery on the SAS Environment Manager Server host
        String evServerHostname = SASGridPwsUtil.getHQAgentProperties().getProperty(SASGridPwsUtil.PROP_SEV_HOST,"UNKNOWN_HOST");
        getLog().debug("SASGridLocalServerDetector: EV Server Hostname (agent.setup.camIP)=" + evServerHostname);
        if (SASGridPwsUtil.isLocalHost(evServerHostname)) {
            // E.g. a last check at 10:00 makes any call before 12:00 return here.
            if ((System.currentTimeMillis() - this.lastPlatformCheck) < PWS_TIER_DISCOVERY_INTERVAL) {
                // Bail out now if not time to check again yet
                this.getLog().info("Next SAS Grid Manager PWS tier scan no earlier than " 
                                + sdf.format(new Date(this.lastPlatformCheck + PWS_TIER_DISCOVERY_INTERVAL)));
                return;
             }
            // Stamped before the scan, so a scan that fails still waits the full interval before
            // retrying.
            this.lastPlatformCheck = System.currentTimeMillis();
    
            this.getLog().info("Searching for SAS Grid Server Tier...");
            if (getLog().isDebugEnabled()) {
                getLog().debug("Platform Config: ");
                for (String key : config.getKeys()) {
                    getLog().debug("\t" + key + " = " + config.getValue(key));
                }
            }
            // See if the PWS server should be created
            SASGridPwsUtil.createSASGridPWSPlatformTier(config);
        } else {
            // Skipped when this host is not the SAS Environment Manager Server host.
            getLog().info("SASGridLocalServerDetector: Skipping check for SAS Grid Manager PWS tier since " 
                            + this.getPlatformName() + " is not the SAS Environment Manager Server host (" + evServerHostname + ")");
        }   	
    }
}
