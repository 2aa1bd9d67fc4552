package stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import stubs.pws.PWSServer;
import stubs.sgmg.SGMGServer;

/**
 * For the plug-ins' tests: the stand-in servers on free ports of 127.0.0.1, and the agent's settings
 * pointed at copies of the example data (stubs/example) that name those ports. Started once per JVM,
 * as the plug-ins keep the agent's directory and their connections in static fields.
 */
public class StandIns {

    public static final File EXAMPLE = new File("../stubs/example");

    private static File agentHome;
    private static int port;
    private static int sgmgPort;
    private static final List<Logger> debugged = new ArrayList<Logger>(); // java.util.logging holds loggers weakly

    /**
     * Starts the PWS + CAS stand-in with the given layout (old or new) and the SGMG stand-in, and sets the
     * agent's settings.
     * @return the PWS + CAS stand-in's port
     */
    public static synchronized int start(String layout) throws IOException {
        if (agentHome != null) {
            return port;
        }
        port = PWSServer.fromFile(new File(EXAMPLE, "pws.properties"), layout).start(0);
        sgmgPort = new SGMGServer(new File(EXAMPLE, "sgmg.properties")).start(0);
        File work = Files.createTempDirectory("standins").toFile();
        agentHome = new File(work, "agent");
        new File(agentHome, "conf").mkdirs();
        copy("agent/conf/agent.properties", new File(agentHome, "conf/agent.properties"));
        copy("agent/conf/sas.properties", new File(agentHome, "conf/sas.properties"));
        copy("metadata.xml", new File(work, "metadata.xml"));
        copy("hq.properties", new File(work, "hq.properties"));
        System.setProperty("agent.home", agentHome.getPath());
        System.setProperty("sas.metadata.repository", new File(work, "metadata.xml").getPath());
        System.setProperty("hq.inventory", new File(work, "hq.properties").getPath());
        return port;
    }

    /** The SGMG stand-in's port. */
    public static int sgmgPort() {
        return sgmgPort;
    }

    /** Copies an example file, with the stand-ins' ports in place of the example's. */
    private static void copy(String example, File to) throws IOException {
        String text = new String(Files.readAllBytes(new File(EXAMPLE, example).toPath()), StandardCharsets.UTF_8);
        Files.write(to.toPath(), text.replace("18080", Integer.toString(port)).replace("18081", Integer.toString(sgmgPort)).getBytes(StandardCharsets.UTF_8));
    }

    /** Sets one of the agent's properties (conf/agent.properties). */
    public static void setAgentProperty(String key, String value) throws IOException {
        File file = new File(agentHome, "conf/agent.properties");
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        }
        properties.setProperty(key, value);
        try (OutputStream out = new FileOutputStream(file)) {
            properties.store(out, null);
        }
    }

    /** Turns on the debug log of the class (commons-logging over java.util.logging), and returns what it logs from then on. */
    public static List<String> debugLog(Class<?> logging) {
        final List<String> messages = new ArrayList<String>();
        Logger logger = Logger.getLogger(logging.getName());
        logger.setLevel(Level.FINE);
        logger.addHandler(new Handler() {
            public void publish(LogRecord record) {
                messages.add(record.getMessage());
            }
            public void flush() {
            }
            public void close() {
            }
        });
        debugged.add(logger);
        return messages;
    }
}
