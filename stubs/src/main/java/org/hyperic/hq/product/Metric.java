// Stand-in for the Hyperic HQ agent's plug-in API (host program): the members the SAS grid plug-ins call.
package org.hyperic.hq.product;

import java.util.Properties;

/** A metric template, domain:Key=Value,...:Attribute, with the resource's properties. */
public class Metric {

    private final String domainName;
    private final Properties objectProperties = new Properties();
    private final String attributeName;
    private final Properties properties;

    public Metric(String template, Properties properties) {
        String[] parts = template.split(":", 3);
        if (parts.length != 3) {
            throw new IllegalArgumentException("Metric template must be domain:properties:attribute: " + template);
        }
        domainName = parts[0];
        for (String pair : parts[1].split(",")) {
            String[] keyValue = pair.split("=", 2);
            objectProperties.setProperty(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
        }
        attributeName = parts[2];
        this.properties = properties;
    }

    public String getDomainName() {
        return domainName;
    }

    public String getObjectProperty(String name) {
        return objectProperties.getProperty(name);
    }

    public String getAttributeName() {
        return attributeName;
    }

    public Properties getProperties() {
        return properties;
    }

    @Override
    public String toString() {
        return domainName + ":" + objectProperties + ":" + attributeName;
    }
}
