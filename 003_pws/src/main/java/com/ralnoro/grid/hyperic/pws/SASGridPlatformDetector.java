/*
 * Builds the grid platform resource from values already present in its config. The FQDN, type,
 * name and IP are copied in, the CPU count is fixed at one, and the PWS web app's name goes into
 * the pws.details custom property, or "Unknown" when no app is found.
 */
package com.ralnoro.grid.hyperic.pws;

import org.hyperic.hq.product.PlatformDetector;
import org.hyperic.hq.product.PlatformResource;
import org.hyperic.hq.product.PluginException;
import org.hyperic.util.config.ConfigResponse;

public class SASGridPlatformDetector extends PlatformDetector {

	@Override
	public PlatformResource getPlatformResource(ConfigResponse config) throws PluginException {
		PlatformResource platform = null;
		// Only a null config is fatal; later failures are only logged.
		if (config == null)
			throw new PluginException("Cannot detect grid platform with config=null");
		platform = new PlatformResource();
		try {
			String user = config.getValue(SASGridConstants.HQ_GRID_OPT_LSF_ADMIN_USER);
			String platformFQDN = config.getValue("platform.fqdn");
			String platformName = config.getValue("platform.name");
			String platformIP = config.getValue("platform.ip");
			String platformID = config.getValue("platform.id");
			String platformType = config.getValue("platform.type");
			this.getLog().info(
					"Started SASGridPlatformDetector autodetect for config: {" +
					"lsfAdmin_user="+user+", " + 
					"platform.fqdn"+"="+platformFQDN+", " + 
					"platform.name"+"="+platformName+", " + 
					"platform.ip"+"="+platformIP+", " + 
					"platform.id"+"="+platformID+", " +
					"platform.type"+"="+platformType+"}");
			
			// Set Platform FQDN
			platform.setFqdn(platformFQDN);
			// Set Platform Type
			platform.setPlatformTypeName(platformType);
			platform.setName(platformName);
			platform.setDescription("Grid Cluster");
			platform.setCpuCount(new Integer(1)); // Number of CPUs
			// The platform IP becomes the platform's only interface, with the two other interface
			// arguments left null.
			platform.addInterface(platformIP, null, null);
			// Check to see if PWS is running
			PWSWebApp PWSResource = SASGridPwsUtil.getPWSWebAppUtil();
			String pwsDetails = "Unknown";
			if(PWSResource!=null) {
				pwsDetails = PWSResource.getName();
			}
			// set custom properties
			ConfigResponse cprops = new ConfigResponse();
			cprops.setValue("pws.details", pwsDetails);
			this.getLog().debug("Setting SAS Grid PWS Platform custom properties to [" + cprops + "]");
			platform.setCustomProperties(cprops);
			platform.setProductConfig(new ConfigResponse());
			platform.setMeasurementConfig(new ConfigResponse());

			this.getLog().debug("SAS Grid PWS Platform instance detected:\n" + platform);
		} catch (Exception e) {
			this.getLog().warn("Unable to obtain SAS Grid PWS Platform properties", e);
		}
		return platform;
	}
}
