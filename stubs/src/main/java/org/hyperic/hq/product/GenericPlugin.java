// Stand-in for the Hyperic HQ agent's plug-in API (host program): the members the SAS grid plug-ins call.
package org.hyperic.hq.product;

import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** Base of all plug-ins; the agent sets the resource type a plug-in instance serves. */
public class GenericPlugin {

    private String typeName;
    private String platformName;
    private final Properties typeProperties = new Properties();
    private final Properties properties = new Properties();

    /** Called by the agent before it uses the plug-in. */
    public void init(String typeName, String platformName) {
        this.typeName = typeName;
        this.platformName = platformName;
    }

    public Log getLog() {
        return LogFactory.getLog(getClass());
    }

    public String getTypeNameProperty() {
        return typeName;
    }

    public String getPlatformName() {
        return platformName;
    }

    public String getTypeProperty(String name) {
        return typeProperties.getProperty(name);
    }

    public Properties getTypeProperties() {
        return typeProperties;
    }

    public Properties getProperties() {
        return properties;
    }
}
