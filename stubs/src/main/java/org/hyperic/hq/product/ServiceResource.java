// Stand-in for the Hyperic HQ agent's plug-in API (host program): the members the SAS grid plug-ins call.
package org.hyperic.hq.product;

public class ServiceResource extends DetectedResource {

    /** A service type is named after the server type of the plug-in that reports it. */
    public void setType(GenericPlugin plugin, String serviceType) {
        setType(plugin.getTypeNameProperty() + " " + serviceType);
    }

    @Override
    public String toString() {
        return "Service[" + super.toString() + "]";
    }
}
