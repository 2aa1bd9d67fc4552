// Stand-in for the Hyperic HQ agent's plug-in API (host program): the members the SAS grid plug-ins call.
package org.hyperic.hq.product;

/** Collects one metric's value when the agent asks for it. */
public class MeasurementPlugin extends GenericPlugin {

    public MetricValue getValue(Metric metric) throws PluginException {
        return MetricValue.NONE;
    }
}
