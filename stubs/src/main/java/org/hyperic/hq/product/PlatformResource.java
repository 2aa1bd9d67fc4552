// Stand-in for the Hyperic HQ agent's plug-in API (host program): the members the SAS grid plug-ins call.
package org.hyperic.hq.product;

import java.util.ArrayList;
import java.util.List;

public class PlatformResource extends DetectedResource {

    private String fqdn;
    private Integer cpuCount;
    private final List<String> addresses = new ArrayList<String>();

    public void setFqdn(String fqdn) {
        this.fqdn = fqdn;
    }

    public void setPlatformTypeName(String typeName) {
        setType(typeName);
    }

    public void setCpuCount(Integer cpuCount) {
        this.cpuCount = cpuCount;
    }

    /**
     * Only the address is kept in this stub; Hyperic's PlatformResource also records the netmask
     * and MAC address.
     */
    public void addInterface(String address, String netmask, String macAddress) {
        addresses.add(address);
    }

    @Override
    public String toString() {
        return "Platform[" + super.toString() + ", fqdn=" + fqdn + ", cpuCount=" + cpuCount + ", ips=" + addresses + "]";
    }
}
