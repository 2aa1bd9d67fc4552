// Stand-in for HQApi, the client of the Hyperic HQ server (a server that commands other machines): the members the SAS grid plug-ins call.
package org.hyperic.hq.hqapi1.types;

public class ResourcePrototype {

    private final String name;

    public ResourcePrototype(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "ResourcePrototype[" + name + "]";
    }
}
