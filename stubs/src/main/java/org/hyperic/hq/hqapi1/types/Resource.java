// Stand-in for HQApi, the client of the Hyperic HQ server (a server that commands other machines): the members the SAS grid plug-ins call.
package org.hyperic.hq.hqapi1.types;

import java.util.List;
import java.util.Map;

/** A platform recorded in the HQ inventory. */
public class Resource {

    private final Agent agent;
    private final ResourcePrototype prototype;
    private final String name;
    private final String fqdn;
    private final List<Ip> ips;
    private final Map<String, String> config;

    public Resource(Agent agent, ResourcePrototype prototype, String name, String fqdn, List<Ip> ips, Map<String, String> config) {
        this.agent = agent;
        this.prototype = prototype;
        this.name = name;
        this.fqdn = fqdn;
        this.ips = ips;
        this.config = config;
    }

    public String getFqdn() {
        return fqdn;
    }

    @Override
    public String toString() {
        return "Platform[name=" + name + ", fqdn=" + fqdn + ", " + prototype + ", " + agent + ", ips=" + ips + ", config=" + config + "]";
    }
}
