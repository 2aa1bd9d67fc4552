// Stand-in for HQApi, the client of the Hyperic HQ server (a server that commands other machines): the members the SAS grid plug-ins call.
package org.hyperic.hq.hqapi1.types;

import java.util.ArrayList;
import java.util.List;

public class AgentsResponse extends Response {

    private final List<Agent> agents = new ArrayList<Agent>();

    public List<Agent> getAgent() {
        return agents;
    }
}
