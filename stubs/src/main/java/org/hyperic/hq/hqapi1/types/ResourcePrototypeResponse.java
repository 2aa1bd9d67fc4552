// Stand-in for HQApi, the client of the Hyperic HQ server (a server that commands other machines): the members the SAS grid plug-ins call.
package org.hyperic.hq.hqapi1.types;

public class ResourcePrototypeResponse extends Response {

    private ResourcePrototype prototype;

    public void setResourcePrototype(ResourcePrototype prototype) {
        this.prototype = prototype;
    }

    public ResourcePrototype getResourcePrototype() {
        return prototype;
    }
}
