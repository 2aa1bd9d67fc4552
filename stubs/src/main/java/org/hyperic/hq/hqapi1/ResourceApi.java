// Stand-in for HQApi, the client of the Hyperic HQ server (a server that commands other machines): the members the SAS grid plug-ins call.
package org.hyperic.hq.hqapi1;

import java.util.List;
import java.util.Map;

import org.hyperic.hq.hqapi1.types.Agent;
import org.hyperic.hq.hqapi1.types.Ip;
import org.hyperic.hq.hqapi1.types.Resource;
import org.hyperic.hq.hqapi1.types.ResourcePrototype;
import org.hyperic.hq.hqapi1.types.ResourcePrototypeResponse;
import org.hyperic.hq.hqapi1.types.ResourceResponse;

public class ResourceApi {

    private final HQApi api;

    ResourceApi(HQApi api) {
        this.api = api;
    }

    public ResourcePrototypeResponse getResourcePrototype(String name) {
        ResourcePrototypeResponse response = new ResourcePrototypeResponse();
        if (!api.loggedOn) {
            response.fail("Invalid user name or password");
        } else if (!api.list("prototypes").contains(name)) {
            response.fail("Resource prototype " + name + " not found");
        } else {
            response.setResourcePrototype(new ResourcePrototype(name));
        }
        return response;
    }

    /**
     * This stub ignores the verbose and children flags and only searches the platforms
     * createPlatform keeps in memory, unlike HQApi, which asks the HQ server and uses those flags
     * to add configuration and child resources.
     */
    public ResourceResponse getPlatformResourceByFqdn(String fqdn, boolean verbose, boolean children) {
        ResourceResponse response = new ResourceResponse();
        synchronized (HQApi.PLATFORMS) {
            for (Resource platform : HQApi.PLATFORMS) {
                if (api.loggedOn && platform.getFqdn().equals(fqdn)) {
                    response.setResource(platform);
                }
            }
        }
        if (response.getResource() == null) {
            response.fail("Platform with fqdn " + fqdn + " not found");
        }
        return response;
    }

    public ResourceResponse createPlatform(Agent agent, ResourcePrototype prototype, String name, String fqdn,
                                           List<Ip> ips, Map<String, String> config) {
        ResourceResponse response = new ResourceResponse();
        if (!api.loggedOn || prototype == null || getPlatformResourceByFqdn(fqdn, false, false).getResource() != null) {
            response.fail(api.loggedOn ? "Cannot create platform " + fqdn : "Invalid user name or password");
            return response;
        }
        Resource platform = new Resource(agent, prototype, name, fqdn, ips, config);
        synchronized (HQApi.PLATFORMS) {
            HQApi.PLATFORMS.add(platform);
        }
        System.out.println("HQ server: created " + platform);
        response.setResource(platform);
        return response;
    }
}
