// Stand-in for HQApi, the client of the Hyperic HQ server (a server that commands other machines): the members the SAS grid plug-ins call.
package org.hyperic.hq.hqapi1;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.hyperic.hq.hqapi1.types.Resource;

/**
 * A session with the HQ server. The server's inventory comes from the settings file named by the
 * system property hq.inventory: its user and password, its agents' addresses (agents=a,b) and its
 * resource prototypes (prototypes=name,name). The platforms created are kept in memory.
 */
public class HQApi {

    static final List<Resource> PLATFORMS = new ArrayList<Resource>();

    final Properties inventory = new Properties();
    final boolean loggedOn;

    /**
     * Host, port and isSecure are ignored here; HQApi sends its calls to the HQ server there.
     */
    public HQApi(String host, int port, boolean isSecure, String user, String password) throws IOException {
        InputStream in = new FileInputStream(System.getProperty("hq.inventory", "hq.properties"));
        try {
            inventory.load(in);
        } finally {
            in.close();
        }
        loggedOn = inventory.getProperty("user", "").equals(user) && inventory.getProperty("password", "").equals(password);
    }

    List<String> list(String key) {
        List<String> values = new ArrayList<String>();
        for (String value : inventory.getProperty(key, "").split(",")) {
            if (!value.trim().isEmpty()) {
                values.add(value.trim());
            }
        }
        return values;
    }

    public AgentApi getAgentApi() {
        return new AgentApi(this);
    }

    public ResourceApi getResourceApi() {
        return new ResourceApi(this);
    }
}
