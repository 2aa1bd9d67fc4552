// Stand-in for HQApi, the client of the Hyperic HQ server (a server that commands other machines): the members the SAS grid plug-ins call.
package org.hyperic.hq.hqapi1;

import org.hyperic.hq.hqapi1.types.Agent;
import org.hyperic.hq.hqapi1.types.AgentsResponse;

public class AgentApi {

    private final HQApi api;

    AgentApi(HQApi api) {
        this.api = api;
    }

    /** The agents registered with the server; none for a session whose logon was refused. */
    public AgentsResponse getAgents() {
        AgentsResponse response = new AgentsResponse();
        if (!api.loggedOn) {
            response.fail("Invalid user name or password");
            return response;
        }
        for (String address : api.list("agents")) {
            response.getAgent().add(new Agent(address));
        }
        return response;
    }
}
