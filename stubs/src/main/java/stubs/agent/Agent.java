// Stand-in for the Hyperic HQ agent (host program): runs a plug-in's discovery or one of its metrics and prints the result.
package stubs.agent;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.hyperic.hq.product.AutoServerDetector;
import org.hyperic.hq.product.GenericPlugin;
import org.hyperic.hq.product.MeasurementPlugin;
import org.hyperic.hq.product.Metric;
import org.hyperic.hq.product.PlatformDetector;
import org.hyperic.hq.product.ServerDetector;
import org.hyperic.hq.product.ServerResource;
import org.hyperic.hq.product.ServiceResource;
import org.hyperic.util.config.ConfigResponse;

/**
 * Usage: Agent discover|platform|metric PLUGIN_CLASS TYPE_NAME [METRIC_TEMPLATE] [key=value ...]
 * <ul>
 * <li>discover: getServerResources with the given config as the platform config, then discoverServices
 * for each server found, with the server's config plus the given config;</li>
 * <li>platform: getPlatformResource with the given config;</li>
 * <li>metric: getValue of the template (such as sasgrid:Type=GridHost:Availability) with the given config.</li>
 * </ul>
 * The agent's settings are system properties: agent.home (its conf/agent.properties and conf/sas.properties),
 * sas.metadata.repository and hq.inventory (the stand-in servers' data).
 * Several commands, split by "--", run one after another in this one agent, as the plug-ins' caches live on between them.
 */
public class Agent {

    public static void main(String[] args) throws Exception {
        int from = 0;
        for (int i = 0; i <= args.length; i++) {
            if (i == args.length || "--".equals(args[i])) {
                run(Arrays.copyOfRange(args, from, i));
                from = i + 1;
            }
        }
    }

    private static void run(String[] args) throws Exception {
        if (args.length < 3 || ("metric".equals(args[0]) && args.length < 4)) {
            System.err.println("Usage: Agent discover|platform|metric PLUGIN_CLASS TYPE_NAME [METRIC_TEMPLATE] [key=value ...] [-- ...]");
            System.exit(2);
        }
        GenericPlugin plugin = (GenericPlugin) Class.forName(args[1]).newInstance();
        plugin.init(args[2], InetAddress.getLocalHost().getCanonicalHostName());
        int first = "metric".equals(args[0]) ? 4 : 3;
        ConfigResponse config = new ConfigResponse();
        for (int i = first; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            config.setValue(pair[0], pair.length > 1 ? pair[1] : "");
        }

        if ("metric".equals(args[0])) {
            Properties properties = new Properties();
            properties.putAll(config.toMap());
            System.out.println(args[3] + " = " + ((MeasurementPlugin) plugin).getValue(new Metric(args[3], properties)));
        } else if ("platform".equals(args[0])) {
            System.out.println(((PlatformDetector) plugin).getPlatformResource(config));
        } else {
            List<ServerResource> servers = ((AutoServerDetector) plugin).getServerResources(config);
            System.out.println("servers: " + (servers == null ? 0 : servers.size()));
            for (ServerResource server : servers == null ? Collections.<ServerResource>emptyList() : servers) {
                System.out.println(server);
                ConfigResponse serverConfig = new ConfigResponse();
                serverConfig.merge(server.getProductConfig());
                serverConfig.merge(server.getMeasurementConfig());
                serverConfig.merge(config);
                List<ServiceResource> services = ((ServerDetector) plugin).getServiceResources(serverConfig);
                System.out.println("services: " + (services == null ? 0 : services.size()));
                for (ServiceResource service : services == null ? Collections.<ServiceResource>emptyList() : services) {
                    System.out.println("  " + service);
                }
            }
        }
    }
}
