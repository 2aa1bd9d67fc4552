// Stand-in for the Hyperic HQ agent's plug-in API (host program): what a detector reports of a resource.
package org.hyperic.hq.product;

import org.hyperic.util.config.ConfigResponse;

/** The common part of the platforms, servers and services a detector reports. */
public class DetectedResource {

    private String name;
    private String description;
    private String type;
    private ConfigResponse customProperties = new ConfigResponse();
    private ConfigResponse productConfig = new ConfigResponse();
    private ConfigResponse measurementConfig = new ConfigResponse();

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public void setCustomProperties(ConfigResponse customProperties) {
        this.customProperties = customProperties;
    }

    public ConfigResponse getCustomProperties() {
        return customProperties;
    }

    public void setProductConfig(ConfigResponse productConfig) {
        this.productConfig = productConfig;
    }

    public ConfigResponse getProductConfig() {
        return productConfig;
    }

    public void setMeasurementConfig(ConfigResponse measurementConfig) {
        this.measurementConfig = measurementConfig;
    }

    public ConfigResponse getMeasurementConfig() {
        return measurementConfig;
    }

    @Override
    public String toString() {
        return "name=" + name + ", type=" + type + ", description=" + description
                + ", custom=" + customProperties + ", product=" + productConfig + ", measurement=" + measurementConfig;
    }
}
