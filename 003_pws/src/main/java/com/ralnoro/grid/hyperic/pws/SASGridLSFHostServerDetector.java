/*
 * Reports each grid node as its own server resource for the host type name, using the same PWS
 * queries that cluster service discovery uses. getServerResources reads the LSF admin credentials
 * from the platform config, looks up the PWS app, fetches the local cluster name and the host
 * list, and builds one server per host with an identifier qualified by the platform FQDN.
 * getValueFromXml evaluates an XPath expression on a returned document.
 */
package com.ralnoro.grid.hyperic.pws;

import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.hyperic.hq.product.AutoServerDetector;
import org.hyperic.hq.product.PluginException;
import org.hyperic.hq.product.ServerDetector;
import org.hyperic.hq.product.ServerResource;
import org.hyperic.util.config.ConfigResponse;
import org.w3c.dom.Document;

public class SASGridLSFHostServerDetector extends ServerDetector implements AutoServerDetector {

	public List<ServerResource> getServerResources(ConfigResponse platformConfig) throws PluginException {
		List<ServerResource> servers = new ArrayList<ServerResource>();
		String typeName = this.getTypeNameProperty();
		String type = this.getTypeProperty("GRID_METRIC_TYPE");

		this.getLog().info("SASGridLSFHostServerDetector: Discovering [" + typeName + "]...");
		this.getLog().debug("Plugin properties [" + this.getProperties() + "]");
		this.getLog().debug("Type Properties = " + this.getTypeProperties());

		String platformName = platformConfig.getValue("platform.name");
		String platformFQDN = platformConfig.getValue("platform.fqdn");
		String platformIP = platformConfig.getValue("platform.ip");
		String platformID = platformConfig.getValue("platform.id");
		String platformType = platformConfig.getValue("platform.type");
		String user = platformConfig.getValue(SASGridConstants.HQ_GRID_OPT_LSF_ADMIN_USER);
		String pwd = platformConfig.getValue(SASGridConstants.HQ_GRID_OPT_LSF_ADMIN_PWD);
		// Only the user is logged; the password is left out of the message.
		this.getLog().debug("{" +
				"lsfAdmin_user="+user+", " + 
				"platform.fqdn"+"="+platformFQDN+", " + 
				"platform.name"+"="+platformName+", " + 
				"platform.ip"+"="+platformIP+", " + 
				"platform.id"+"="+platformID+", " +
				"platform.type"+"="+platformType+", " +
				"getTypeNameProperty="+typeName+", "+
				"getTypeProperty(GRID_METRIC_TYPE)="+type+"}");
		
		// If either credential is missing, the method returns null rather than an empty list.
		if (user != null && pwd != null) {
			// Check to see if PWS is running
			PWSWebApp PWSResource = SASGridPwsUtil.getPWSWebAppUtil();
			if(PWSResource==null) {
				this.getLog().debug("SASGridLSFHostServerDetector: Could not retrieve PWSResource, exiting");
				// A missing PWS app also yields null.
				return null;
			}
			
			// Only the host type name builds servers; other types return an empty list.
			if (typeName.equals(SASGridConstants.HQ_SERVICE_HOST_SUFFIX)) {
				String clusterName = "";
				try {
					ResultHTTP pwsResp = SASGridPwsUtil.getHTTPRequest(
							"clusters/local",
							PWSResource, user, pwd);
					if(pwsResp.success) {
						// Uses this class's own XPath helper, which logs through this detector.
						clusterName = getValueFromXml("//clusterName", pwsResp.xmlContentDoc);
					}
					
					pwsResp = SASGridPwsUtil.getHTTPRequest(
							"hosts", PWSResource, user, pwd);
					List<String> gridHosts = new ArrayList<String>();
					if(pwsResp.success) {
						gridHosts = SASGridPwsUtil.getHostsFromXml(pwsResp.xmlContentDoc);
					} else {
						this.getLog().debug("UNSUCCESSFUL to retrieve the hosts from the PWS RESTful interface.");
					}
					for (String hostName : gridHosts) {
						// For example, host node1 in cluster c1 gives the install path
						// "node1/gridnode/c1".
						String installPath = hostName + "/gridnode/"
								+ clusterName;
						ServerResource server = createServerResource(installPath);
						server.setName(hostName + " Grid Node - " + clusterName);
						server.setDescription("SAS Grid Node");
						// With platform FQDN F and host node1, the identifier is "F.H_node1", so
						// nodes on different platforms stay distinct.
						server.setIdentifier(platformFQDN + ".H_" + hostName);
						ConfigResponse cprops = new ConfigResponse();
						cprops.setValue("cluster.name", clusterName);
						server.setCustomProperties(cprops);
	
						ConfigResponse productConfig = new ConfigResponse();
						productConfig.setValue(SASGridConstants.HQ_GRID_OPT_HOSTNAME,
								hostName);
						this.setProductConfig(server, productConfig);
						this.setMeasurementConfig(server, new ConfigResponse());
	
						this.getLog().debug(
								"Adding Grid Server Resource [" + server + "]");
						servers.add(server);
					}
				} catch (PluginException e) {
					throw new PluginException(
							"SASGridLSFHostServerDetector error: " + e.getMessage(), e);
				}
			}
		} else {
			this.getLog().debug("SASGridLSFHostServerDetector: Config does not have the user/pwd credentials. Exiting.");
			return null;
		}
		return servers;
	}
	
	/**
	 * Both compile and evaluate can throw XPathExpressionException; either one is logged and the
	 * empty string is returned, so callers cannot tell a failure from an empty match.
	 */
	String getValueFromXml(String expression, Document xmlDoc) {
		XPathFactory factory = XPathFactory.newInstance();
		XPath xpath = factory.newXPath();
		String value = "";
		try {
			value = xpath.compile(expression).evaluate(xmlDoc);
		} catch (XPathExpressionException ex) {
			getLog().error("getxmlValue: Not able to retrieve [" + expression + "]. Reason:" + ex);
		}
		getLog().debug("getXmlValue: expression=" + expression + "; value=" + value);
		return value;
	}
}
