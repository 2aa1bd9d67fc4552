// Stand-in for the Hyperic HQ agent's plug-in API (host program): the members the SAS grid plug-ins call.
package org.hyperic.hq.product;

public class MetricValue {

    /** No value could be collected. */
    public static final MetricValue NONE = new MetricValue(Double.NaN);

    private final double value;

    public MetricValue(double value) {
        this.value = value;
    }

    public MetricValue(Number value) {
        this(value.doubleValue());
    }

    public double getValue() {
        return value;
    }

    @Override
    public String toString() {
        return this == NONE ? "NONE" : Double.toString(value);
    }
}
