package com.ralnoro.grid.hyperic.pws;

import com.ralnoro.grid.hyperic.iom.IOMConstants;
import com.ralnoro.grid.hyperic.iom.IOMServerUtilException;
import com.ralnoro.grid.hyperic.iom.IOMServerUtils;
import com.ralnoro.grid.hyperic.iom.IOMSoftwareResource;
import com.ralnoro.svcs.security.authentication.client.AuthenticationClient;
import com.ralnoro.svcs.security.authentication.client.LogonFailureException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.hyperic.hq.hqapi1.AgentApi;
import org.hyperic.hq.hqapi1.HQApi;
import org.hyperic.hq.hqapi1.ResourceApi;
import org.hyperic.hq.hqapi1.types.Agent;
import org.hyperic.hq.hqapi1.types.Ip;
import org.hyperic.hq.hqapi1.types.ResourcePrototype;
import org.hyperic.hq.hqapi1.types.ResourceResponse;
import org.hyperic.hq.product.Metric;
import org.hyperic.hq.product.PluginException;
import org.hyperic.hq.product.ProductPluginManager;
import org.hyperic.util.config.ConfigResponse;
import org.springframework.web.client.ResourceAccessException;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Class SASGridPwsUtil handles obtaining the agent.properties configuration
 * properties - the PWSWebApp instance, and creating/updating the SAS Grid
 * PWS Tier resource. Methods in this class require the agent.properties
 * configuration properties.
 *
 */

public class SASGridPwsUtil {

  private static Log log = LogFactory.getLog(SASGridPwsUtil.class);

  public static final String SAS_PROPERTIES = "conf/sas.properties";
  public static final String HQ_AGENT_PROPERTIES = "conf/agent.properties";
  
  public static final String PROP_META_HOST = "sas.meta.host";
  public static final String PROP_META_PORT = "sas.meta.port";
  public static final String PROP_META_USER = "sas.meta.user";
  public static final String PROP_META_PWD = "sas.meta.pwd";
  public static final String PROP_HQ_USER = "hq.user";
  public static final String PROP_HQ_PWD = "hq.pwd";
  public static final String PROP_SAS_CONFIG = "sas.config";
  public static final String PROP_SAS_HOME = "sas.home"; 
  public static final String PROP_SEV_HOST = "agent.setup.camIP";
  public static final String PROP_SEV_PORT = "agent.setup.camPort";
  public static final String PROP_SEV_SSL_PORT = "agent.setup.camSSLPort";
  public static final String PROP_SEV_IS_SECURE = "agent.setup.camSecure";
  
  private static Properties sasProps = null;
  private static long lastLoadedPropTime = 0L;
  private static long lastNotFoundWarningTime = 0L;
  private static final long WAIT_TIME_BETWEEN_NOT_FOUND_WARNINGS = 5*60000L;  // 5 minutes
  
  // The SAS IOM connection object.
  private static IOMServerUtils iomServerUtil = null;
  private static final long IOM_UTIL_VALIDATE_INTERVAL = 5*60000L;   // validate every 5 minutes
  private static long lastIOMUtilValidate = 0;

  private static PWSWebApp pwsWebAppServer = null;

  // Refresh interval for PWS web app server info - 5 minutes (unit is milliseconds)
  private static final long PWS_LOAD_INTERVAL = 5*60000L;
  private static long lastPWSLoad = 0L;  // On startup, initialize so that PWS "software components" are loaded.

  private static String hqAgentDir = null;

  private static Set<String> localIPs = new HashSet<String>();
  private static String localHostname = null;
  
  private static AuthenticationClient authClient = null;
  private static AbstractHttpClient httpClient = new DefaultHttpClient();

  private static String _userid = null;
  private static String _pwd = null;
  private static String _pwsTicketUrl = null;
  private static String _pwsServiceUrl = null;
  
  static {
    // Loopback is always treated as local, even when the host name cannot be resolved.
    localIPs.add("127.0.0.1");

    try {
      localHostname = InetAddress.getLocalHost().getCanonicalHostName();
      for (InetAddress localAddr : InetAddress.getAllByName(localHostname))
        localIPs.add(localAddr.getHostAddress());
      log.info("Local IPs for [" + localHostname + "] are " + localIPs);
    } catch (UnknownHostException hostEx) {
      log.warn("Unable to determine local IP addresses.  Using default of 127.0.0.1");
    }
  }
  
  /**
   * Method isLocalHost returns true if the hostname or IP address represents the local
   * HQ agent host, i.e. this host has an (IP) hostname that resolves to the same IP address
   * as the name passed in.
   *
   * @param hostname the hostname or IP address to test for local host
   *
   * @return true if hostname/IP address matches local host, false otherwise
   */

  public static boolean isLocalHost(String hostname) {
    boolean isLocal = false;

    try {
      // The name counts as local if any of its resolved addresses is one of this host's addresses.
      // A name that cannot be resolved counts as not local.
      InetAddress[] allAddrs = InetAddress.getAllByName(hostname);
      for (InetAddress addr : allAddrs) {
        if (log.isDebugEnabled()) log.debug("isLocalHost: Checking if [" + addr.getHostAddress() + "] matches local IP list [" + localIPs + "]");
        if (localIPs.contains(addr.getHostAddress())) {
          isLocal = true;
          break;
        }
      }
    } catch (UnknownHostException hostEx) { log.warn("Unable to resolve hostname [" + hostname + "] - isLocalHost==false"); }

    log.debug("isLocalHost: [" + hostname + "] = " + isLocal);

    return isLocal;
  }
  
  /**
   * Returns the IOM Utility instance used to connect to the SAS Meta Server.
   *
   * @return an instance of the SAS IOM Utility.
   */

  public static synchronized IOMServerUtils getIOMUtil() {
    ServerConnectionInfo connInfo = getMetadataConnectionInfo();

    try {
      if (iomServerUtil == null) {
        iomServerUtil = createIOMUtil(connInfo);
      } else {
        // An open connection is checked with a real metadata query at most every 5 minutes.
        // Between checks it is returned unverified.
        if (System.currentTimeMillis() - lastIOMUtilValidate > IOM_UTIL_VALIDATE_INTERVAL) {
          lastIOMUtilValidate = System.currentTimeMillis();
          iomServerUtil.getPWSSoftwareComponent();  // throws exception if connection is invalid
        }
      }
    } catch (IOMServerUtilException iomEx) {
      log.warn("Current IOM connection invalid.  Closing and Re-initializing IOM library...", iomEx);
      if (iomServerUtil != null) {
        iomServerUtil.closeOMRConnection();
      }
      iomServerUtil = null;
      // The broken connection is closed and discarded before a single reconnect attempt is made.
      try {
        iomServerUtil = createIOMUtil(connInfo);
      } catch (IOMServerUtilException iomEx2) {
        // If we get an exception here, then the re-initialize failed.  Go ahead and
        // disconnect in case we have reconnected to the metadata server, but are having problems
        // querying.
        log.error("Re-initializing IOM library failed.");
        if (iomServerUtil != null) {
          iomServerUtil.closeOMRConnection();
          iomServerUtil = null;
        }
      }
    }

    return iomServerUtil;
  }

  /**
   * Any initialization failure is rethrown as IOMServerUtilException so getIOMUtil's recovery path
   * handles it.
   */
  private static synchronized IOMServerUtils createIOMUtil(ServerConnectionInfo connInfo) throws IOMServerUtilException {
    log.debug("Creating SAS IOM Server utilities...");

    IOMServerUtils util = new IOMServerUtils(connInfo.getHost(), connInfo.getPort(), connInfo.getUser(), connInfo.getPassword());
    log.debug("SAS IOM Server utilities created");

    try {
      util.initializeOMRConnection();
      log.info("Successfully initialized SAS IOM Server utilities");
    } catch (Exception e) {
      log.error("Error: Unable to initialize connection to SAS Metadata Server.  Detection and measurement collection may not function correctly.", e);
      throw new IOMServerUtilException("Unable to initialize connection to SAS Metadata Server");
    }

    return util;
  }

  /**
   * Returns the properties configuration for the HQ agent.
   *
   * @return the HQ agent configuration properties
   */

  public static Properties getHQAgentProperties() {
    // The file is re-read on every call. When it cannot be read, an empty Properties is returned
    // and callers fall back to their defaults.
    Properties agentProps = new Properties();

    String agentDir = SASGridPwsUtil.getHQAgentDir();
    File f = new File(agentDir, HQ_AGENT_PROPERTIES);
    try (FileInputStream in = new FileInputStream(f)) {
      agentProps.load(in);
    } catch (IOException ioEx) {
      log.error("Unable to find the HQ agent properties file [" + f + "]", ioEx);
    }
    log.debug("HQ properties file is [" + f + "]");

    return agentProps;
  }
  
  /**
   * Method to read the SAS Web App Server environment file and return the value for the key.
   *
   * @param cfgFile - the environment file to read
   * @param key - the key to match
   * @return - the value
   */

  public static String getPWSCfgValue(File cfgFile, String key) {
    log.debug("Retrieving value of [" + key + "] from [" + cfgFile + "]...");
    
    String value = null;
    if (cfgFile != null && cfgFile.exists() && cfgFile.isFile()) {
      try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(cfgFile)))) {
        String line = br.readLine();
        boolean done = false;
        int index = 0;

        // The first line that matches wins. The key is matched case-insensitively anywhere in the
        // line, so prefixes like "export " or "set " are skipped.
        while (!done && line != null) {
          line = line.trim();
          index = line.toLowerCase().indexOf(key.toLowerCase());
          if (index >= 0) {
            line = line.substring(index);
            String[] pair = line.split("=", 2);
            // The name before '=' only has to start with the key, so key "PORT" also matches
            // "PORT_SSL=8443".
            if (pair.length == 2 && pair[0].toLowerCase().startsWith(key.toLowerCase())) {
              int spacePos = pair[1].indexOf(' ');
              // The value stops at the first space. For example, "JAVA_OPTS=-Xmx1g -Dx=1" yields
              // "-Xmx1g". The result is null when the file is absent or no line matches.
              value = (spacePos > -1) ? pair[1].substring(0, spacePos) : pair[1];
              done = true;
            }
          }
          line = br.readLine();
        }
        br.close();
      } catch (IOException ioEx) {
        log.warn("Unable to read SAS Web App Server environment file [" + cfgFile.getAbsolutePath() + "]", ioEx);
      }
    } else {
      log.warn("The SAS Web App Server environment file [" + (cfgFile == null ? null : cfgFile.getAbsolutePath()) + "] does not exist");
    }

    log.debug("The value of [" + key + "] in SAS Web App Server environment file [" + (cfgFile == null ? null : cfgFile.getAbsolutePath()) +
               "] is [" + value + "]");

    return value;
  }

  /**
   * Utility function to return the HQ agent directory
   *
   * @return the HQ agent directory
   */

  public static synchronized String getHQAgentDir() {

    // The directory is resolved once and cached, including the "../.." fallback, so later fixes to
    // the layout need an agent restart.
    if (hqAgentDir == null) {
      try {
        if (log.isDebugEnabled()) {
          log.debug("HQ Agent PDK Dir = [" + ProductPluginManager.getPdkDir() + "]");
          log.debug("Working Canonical Dir = [" + new File(".").getCanonicalPath() + "]");
          log.debug("HQ Agent PDK Canonical Dir = [" + new File(ProductPluginManager.getPdkDir()).getCanonicalPath() + "]");
          log.debug("HQ Agent Canonical Dir = [" + new File(ProductPluginManager.getPdkDir() + "/../../..").getCanonicalPath() + "]");
        }
      } catch (Exception e) {
        log.warn("There was a problem logging HQ agent directories", e);
      }

      // The agent root is taken to be three levels above the PDK directory. It is only accepted if
      // it contains a conf subdirectory.
      String agentDir = ProductPluginManager.getPdkDir() + "/../../..";
      boolean found = false;

      try {
        File f = new File(agentDir);
        if (f.exists() && f.isDirectory()) {
          File confDir = new File(f, "conf");
          if (confDir.exists() && confDir.isDirectory()) {
            agentDir = f.getCanonicalPath();
            found = true;
          } else {
            log.warn("Found HQ agent dir at [" + agentDir + "], but the expected [conf] subdirectory does not exist.");
          }
        } else {
          log.warn("Did not find the HQ agent dir at [" + agentDir + "].");
        }
      } catch (IOException ioEx) {
        log.warn("Unable to determine HQ agent directory", ioEx);
      }

      if (!found) {
        log.warn("Did not find HQ agent dir at expected location of [" + ProductPluginManager.getPdkDir() + "/../../..]...defaulting to [../..]");
        agentDir = "../..";
      }

      log.debug("HQ Agent Dir = [" + agentDir + "]");
      hqAgentDir = agentDir;
    } // hqAgentDir==null

    return hqAgentDir;
  } // getHQAgentDir

  /**
   * For the HQ environment manager agent, create the "SAS Grid Manager" PWS resource.
   */

  public static void createSASGridPWSPlatformTier(ConfigResponse config) {
    log.info("createSASGridPWSPlatformTier: Creating/Updating SAS Grid PWS Platform Resource...");

    try {
      ServerConnectionInfo sasInfo = SASGridPwsUtil.getMetadataConnectionInfo();
      Properties agentProps = SASGridPwsUtil.getHQAgentProperties();
      // Only "yes" (any case) selects HTTPS. The port default then follows the chosen scheme: 7443
      // for HTTPS, 7080 for HTTP.
      boolean isSecure = "yes".equalsIgnoreCase(agentProps.getProperty(SASGridPwsUtil.PROP_SEV_IS_SECURE, "no"));
      String hqServer = agentProps.getProperty(PROP_SEV_HOST, "unknown_sas_env_mgr_hostname");
      String hqPort = "0";
      if (isSecure) {
        hqPort = agentProps.getProperty(PROP_SEV_SSL_PORT, "7443");
      } else {
        hqPort = agentProps.getProperty(PROP_SEV_PORT, "7080");
      }
      String hqUser = sasInfo.getHQUser();
      String hqPwd = sasInfo.getHQPassword();

      // Create an api object for the configured HQ server
      log.debug("HQAPI connection string: hyperic://" + hqUser + ":********@" + hqServer + ":" + hqPort + "/isSecure="+isSecure);
      // A non-numeric port raises NumberFormatException here, which the outer catch logs.
      HQApi api = new HQApi(hqServer, Integer.parseInt(hqPort), isSecure, hqUser, hqPwd);

      // A registered HQ agent will match the ip address of this host
      Agent hqAgent = null;
      AgentApi agentApi = api.getAgentApi();
      List<Agent> agentList = agentApi.getAgents().getAgent();
      log.debug("Found [" + agentList.size() + "] agents");
      if (agentList.size() == 0) {
        log.warn("No agents found.  Are login credentials correct (" + hqUser + ",********)?");
      } else {
        List<String> allAgentIPs = new ArrayList<String>();
        for (Agent agent : agentList) {
          String ip = agent.getAddress();
          log.debug("\tFound agent at [" + ip + "]");
          allAgentIPs.add(ip);
          // If several agents resolve to this host, the last one in the list is used.
          if (isLocalHost(ip)) {
            hqAgent = agent;
            log.debug("Found local agent at : " + ip);
          }
        }
        if (hqAgent == null)
          log.warn("Unable to find local agent in registered agent list : " + allAgentIPs);
      }

      ResourceApi resApi = api.getResourceApi();
      ResourcePrototype sasPrototype = resApi.getResourcePrototype(SASGridConstants.HQ_GRID_PLATFORM).getResourcePrototype();

      PWSWebApp pwsWebAppServer = SASGridPwsUtil.getPWSWebAppUtil();
      if (pwsWebAppServer == null) {
        log.warn("Unable to create SAS Grid Server Tier platform resource.");
        return;
      }

      // The platform's FQDN is the PWS id from metadata, so the existence check below is keyed on
      // that id, not on the host name.
      String pwsPlatformFQDN = pwsWebAppServer.getId();
      String pwsPlatformName = "SAS Grid Manager";
      log.debug("Finding existing SAS Grid Platform Web Svc platform resource [" + pwsPlatformName + "]...");

      // Initialize resource creation parameters
      List<Ip> ips = new ArrayList<Ip>();
      Ip ip = new Ip();
      ip.setAddress(InetAddress.getByName(InetAddress.getLocalHost().getHostName()).getHostAddress());
      ips.add(ip);
      Map<String,String> platformConfig = new HashMap<String,String>();

      // First check to see if the platform resource already exists
      ResourceResponse existingPlatform = resApi.getPlatformResourceByFqdn(pwsPlatformFQDN, false, false);
      // The platform is only ever created here, never updated. When it exists, the method returns
      // without changes.
      if (existingPlatform.getResource() != null) {
        log.debug("The platform [" + pwsPlatformFQDN + "] already exists.  Nothing to create.");
        return;
      }

      // Create the platform resource
      if (hqAgent == null) {
        log.warn("Could not find registered local HQ agent.  Unable to create platform [" + pwsPlatformFQDN + "]");
        return;
      }

      log.info("Creating SAS Grid Manager Tier platform resource [" + pwsPlatformName + "]...");
      log.debug("Creating platform:");
      log.debug("\tagent  = " + hqAgent);
      log.debug("\tproto  = " + sasPrototype);
      log.debug("\tname   = " + pwsPlatformName);
      log.debug("\tfqdn   = " + pwsPlatformFQDN);
      log.debug("\tIPs[" + ips.size() + "] = " + ips);
      log.debug("\tconfig = " + platformConfig);

      ResourceResponse rResp = resApi.createPlatform(hqAgent, sasPrototype, pwsPlatformName, pwsPlatformFQDN, ips, platformConfig);
      if ("SUCCESS" != rResp.getStatus().toString()) {
        log.error("There was a problem creating the Platform Web Svc Tier platform resource: " + rResp.getError().getReasonText());
      }
    } catch (Exception e) {
      log.error("Unable to create the Platform Web Svc Tier platform resource", e);
    }
  }

  /**
   * Method to return the PWSWebApp (data holder) object for the SAS Grid PWS Server in the SAS environment
   *
   * @return the PWSWebApp instance
   */

  public static synchronized PWSWebApp getPWSWebAppUtil() {
    try {
      // Metadata is queried at most every 5 minutes. While no PWS server has been found, the null
      // value makes every call query again.
      if (pwsWebAppServer == null || (System.currentTimeMillis() - lastPWSLoad) > PWS_LOAD_INTERVAL) {
        // The timestamp is set before the query, so a failed lookup keeps any previous value until
        // the interval passes.
        lastPWSLoad = System.currentTimeMillis();
        pwsWebAppServer = getPWSWebAppServer();
      }
    } catch (IOMServerUtilException iomEx) {
      log.warn("getPWSWebAppUtil: Error getting PWSWebApp: " + iomEx);
    }
    return pwsWebAppServer;
  }

  private static synchronized PWSWebApp getPWSWebAppServer() throws IOMServerUtilException {
    PWSWebApp pwsWebAppServer = null;

    log.debug("getPWSWebAppServer: Determining PWS App server from metadata");

    IOMServerUtils iomUtil = getIOMUtil();
    // Returns null, not an exception, when the metadata connection is unavailable.
    if (iomUtil == null) return null;

    List<IOMSoftwareResource> pwsSoftwareResource = iomUtil.getPWSSoftwareComponent();

    if (pwsSoftwareResource.size() == 0) {
      log.info("Did not find any PLATFORMPWS Web App Servers in metadata. Will not create hq resource.");
      pwsWebAppServer = null;

    } else {
      // For now, use the first one found
      IOMSoftwareResource pws = pwsSoftwareResource.get(0);
      
      pwsWebAppServer = new PWSWebApp(pws.getName(), pws.getId(),
      pws.getProperty(IOMConstants.PROP_PLATFORMPWS_CONTEXTROOT), 
      pws.getProperty(IOMConstants.PROP_PLATFORMPWS_SERVICE_URL),
      iomUtil.getCASConnectionURL());
      
      log.debug("Created PWSWebApp: " + pwsWebAppServer.toString());
    }

    log.debug("PWS Web App Server is [" + pwsWebAppServer + "]; Number of pwsSoftwareResources found: " + pwsSoftwareResource.size());
    return pwsWebAppServer;
  }

  public static synchronized ServerConnectionInfo getMetadataConnectionInfo() {
    File f = new File(getHQAgentDir(), SAS_PROPERTIES);
    if (f.exists()) {
      // Reloads when the file's modification time is later than the last successful load time.
      // After an IOException, lastLoadedPropTime is unchanged, so the next call tries again.
      if (lastLoadedPropTime < f.lastModified()) {
        // A fresh object on each reload means keys deleted from the file disappear. It is backed
        // by system properties, so a key missing from the file can still come from a -D option.
        sasProps = new Properties(System.getProperties());
        if (f.exists()) {
          FileInputStream fis = null;
          try {
            fis = new FileInputStream(f);
            sasProps.load(fis);
            log.info("Successfully (re)loaded SAS Metadta Connection information from [" + f + "]");
            lastLoadedPropTime = System.currentTimeMillis();
          } catch (IOException ioEx) {
            log.error("Unable to load SAS Metadata Server connection information from [" + f + "]", ioEx);
          } finally {
            if (fis != null) try { fis.close(); } catch (IOException e) {}
          }
        } else {
          log.warn("Could not find [" + f + "] to load Metadata Server connection information");
        }
      }
    } else {
      // Throttles the missing-file warning to once per 5 minutes, since this method runs on every
      // connection request.
      if ((System.currentTimeMillis() - lastNotFoundWarningTime) > WAIT_TIME_BETWEEN_NOT_FOUND_WARNINGS) {
        log.warn("The SAS configuration file [" + f + "] does not exist.  SAS plugins may not function properly.");
        lastNotFoundWarningTime = System.currentTimeMillis();
      }
    }

    // Fall back to the defaults below when the configuration file has never been loaded
    if (sasProps == null) {
      sasProps = new Properties(System.getProperties());
    }

    String host = sasProps.getProperty(PROP_META_HOST, "localhost");
    String port = sasProps.getProperty(PROP_META_PORT, "8561");
    String user = sasProps.getProperty(PROP_META_USER, "sasadm@saspw");
    String pwd = sasProps.getProperty(PROP_META_PWD);
    // The HQ credentials default to the metadata credentials when hq.user/hq.pwd are not set.
    String hqUser = sasProps.getProperty(PROP_HQ_USER, user);
    String hqPwd = sasProps.getProperty(PROP_HQ_PWD, pwd);

    ServerConnectionInfo result = new ServerConnectionInfo(host, port, user, pwd, hqUser, hqPwd);
    log.debug("SAS connection info: " + result);

    return result;
  }
  
  /**
   * Method to perform a HTTP Get Request
   * @param resource - a URI path
   * @param m - the metric object for the collection request
   * @param PWSResource - the PWS Web App server (object) resource info
   * @return the response result object
   * @throws PluginException
   */

  protected static ResultHTTP getHTTPRequest(String resource, Metric m, PWSWebApp PWSResource) throws PluginException {

    String user = m.getProperties().getProperty(SASGridConstants.HQ_GRID_OPT_LSF_ADMIN_USER);
    String pwd = m.getProperties().getProperty(SASGridConstants.HQ_GRID_OPT_LSF_ADMIN_PWD);
    String pwsTicketUrl = m.getProperties().getProperty(SASGridConstants.HQ_GRID_OPT_PWS_TICKET_URL);
    String pwsServiceUrl = m.getProperties().getProperty(SASGridConstants.HQ_GRID_OPT_PWS_SERVICE_URL);

    return getHTTPRequest(resource, PWSResource, user, pwd, pwsTicketUrl, pwsServiceUrl);
  }

  /**
   * Method to perform a HTTP Get Request
   * @param resource - a URI path
   * @param PWSResource - the PWS Web App server (object) resource info
   * @param user - the user name (of the Administrator)
   * @param pwd - the password of the Administrator
   * @param pwsTicketUrl - the PWS Ticket Service URL
   * @param pwsServiceUrl - the PWS Service Url URL
   * @return the response result object
   * @throws PluginException
   */

  protected static ResultHTTP getHTTPRequest(String resource, PWSWebApp PWSResource, String user, String pwd, String pwsTicketUrl, String pwsServiceUrl) throws PluginException {
    return getHTTPRequestInternal(resource, PWSResource, user, pwd, pwsTicketUrl, pwsServiceUrl, false);
  }
  
  
  /**
   * Method to perform a HTTP Get Request
   * @param resource - a URI path
   * @param PWSResource - the PWS Web App server (object) resource info
   * @param user - the user name (of the Administrator)
   * @param pwd - the password of the Administrator
   * @param pwsTicketUrl - the ticket service URL
   * @param pwsServiceUrl - the PWS Service URL
   * @param useST - flag to indicate if a service ticket should be acquired and used for the request
   * @return the response result object
   * @throws PluginException
   */
  
  protected static synchronized ResultHTTP getHTTPRequestInternal(String resource, PWSWebApp PWSResource, String user, String pwd, String pwsTicketUrl, String pwsServiceUrl, boolean useST)
      throws PluginException {

    String casLogonURL = PWSResource.getCasLogonURL();
    String ticketURL = "";
    String httpGetUrl = "";
    String serviceTicket = null;
    String serviceURL = "";
    boolean credsChanged = false;
    boolean urlsChanged = false;

    ResultHTTP result = new ResultHTTP();

    // Administrator credentials are required
    if (user == null || user.isEmpty() || pwd == null || pwd.isEmpty()) {
      result.success = false;
      log.error("LSF Administrator credentials are required to enable monitoring of LSF.");
      return result;
    }

    log.debug("PWS getHTTPRequest casURL=" + casLogonURL + "; "+SASGridConstants.HQ_GRID_OPT_LSF_ADMIN_USER+"="+user);
    log.debug("pws.ticket.url="+pwsTicketUrl+"; pws.service.url="+pwsServiceUrl);

    // Thrown after the credentials check, so missing credentials are logged, not thrown.
    if (casLogonURL == null) {
      throw new PluginException("CAS Logon URL not found.  Required to reach PWS.");
    }

    // Check if Administrator's credentials are changed
    if (_userid != null && _pwd != null)
      if (!user.equals(_userid) || !pwd.equals(_pwd)) {
        credsChanged = true;
        log.debug("getHTTPRequest: lsf.admin.user/lsf.admin.pwd value changed.");
      }

    // Check if Service URLs changed
    if (!areSame(_pwsTicketUrl, pwsTicketUrl) || !areSame(_pwsServiceUrl, pwsServiceUrl)) {
      urlsChanged = true;
      log.debug("getHTTPRequest: pws.ticket.url/pws.service.url"+
          " value changed. Previous pws.ticket.url="+_pwsTicketUrl+
          "; Previous pws.service.url="+_pwsServiceUrl);
    }
    
    // Revalidate user's grant if user's credentials or service urls have been changed
    if ((credsChanged || urlsChanged) && authClient != null) {
      try {
        log.debug("getHTTPRequest: Attempting to logout current session since "+
          "editable config properties have changed.");
        authClient.logout();
        useST = true;
      }
      catch (Exception e) { // if(ResourceAccessException) TicketGrantingTicket has expired
        if (e instanceof ResourceAccessException)
          log.debug("getHTTPRequest: ResourceAccessException typically means the TicketGrantingTicket has expired.");
        authClient.setTicketGrantingTicket(null); // re-initialize ticket granting ticket
        useST = true;
      }
    }

    // With no pws.ticket.url, the ticket is requested for the PWS base URI plus resource.
    // Otherwise it is "<pwsTicketUrl>/ws/<resource>". The service URL below follows the same rule,
    // so the two can differ.
    if (isEmpty(pwsTicketUrl))
      ticketURL = PWSResource.getBaseURI() + resource;
    else
      ticketURL = pwsTicketUrl + "/ws/" + resource;

    if (isEmpty(pwsServiceUrl))
      serviceURL = PWSResource.getBaseURI() + resource;
    else
      serviceURL = pwsServiceUrl + "/ws/" + resource;
    
    // The first request ever made always logs on and uses a service ticket.
    if (authClient == null) {
      authClient = new AuthenticationClient(casLogonURL);
      useST = true;
    }
    
    if (useST) {
      serviceTicket = getServiceTicketFor(ticketURL, user, pwd, true);
      log.debug("getHTTPRequest: Using Service Ticket to make REST call.");

      // The ticket joins an existing query string with '&'. For example
      // "users?rolenames=cluster_admin" becomes
      // ".../users?rolenames=cluster_admin&ticket=<encoded>".
      if (resource.contains("?"))
        httpGetUrl = serviceURL + "&ticket=" + serviceTicket;
      else
        httpGetUrl = serviceURL + "?ticket=" + serviceTicket;
    } else
      httpGetUrl = serviceURL;

    log.debug("getHTTPRequest get url: " + httpGetUrl);

    try {
      HttpGet get = new HttpGet(httpGetUrl);
      HttpResponse response = null;
      
      HttpParams params = new BasicHttpParams();
      // Redirects are turned off so a redirect to the login page comes back as a 302 and can
      // trigger the ticketed retry below, rather than being followed silently.
      params.setParameter("http.protocol.handle-redirects", false);
     
      get.setHeader("Accept", "application/xml");
      get.setParams(params);
      
      try {
        response = httpClient.execute(get);
      } catch (Exception e) {
        log.error("getHTTPRequest: Failed to execute HTTPGet: " + e + "; Please check configuration URLs.");
        get.abort();
        throw new PluginException(e + " Please check configuration URLs.");
      }

      if (response == null) {
        log.debug("getHTTPRequest: response is null... returning.");
        result.success = false;
        return result;
      }

      if (log.isDebugEnabled()) {
        CookieStore cookieStore = httpClient.getCookieStore();
        if (cookieStore == null)
          log.debug("getHTTPRequest: No Cookies received.");
      }

      int responseCode = response.getStatusLine().getStatusCode();
      
      // Only a request made without a service ticket is retried. The retry passes useST=true, so
      // this recursion goes at most one level deep. A 302/401/403 on the ticketed attempt falls
      // through to the non-200 branch below.
      if ((responseCode == 302 || responseCode == 401 || responseCode == 403) && (!useST)) {
        log.debug("getHTTPRequest: response code: [" + responseCode + "] " + response.getStatusLine().getReasonPhrase());
        // Drain the body before retrying so the shared client's connection is released for the
        // next request.
        if(response.getEntity() != null)
          EntityUtils.consume(response.getEntity());
        return getHTTPRequestInternal(resource, PWSResource,  user, pwd, pwsTicketUrl, pwsServiceUrl, true);
      }

      // 404 is treated like 200 here: the body is parsed and returned, but success stays false.
      if (!(responseCode == 200 || responseCode == 404)) {
        log.warn("getHTTPRequest response code: [" + responseCode + "] " + response.getStatusLine().getReasonPhrase());
        result.success = false;
        result.responseCode = responseCode;
        result.errMessage = response.getStatusLine().getReasonPhrase();
        if(response.getEntity() != null)
          EntityUtils.consume(response.getEntity());       
        return result;
      }

      log.debug("getHTTPRequest response code: [" + responseCode + "] " + response.getStatusLine().getReasonPhrase());
      // The URLs are recorded only after a 200 or 404 response. After any other outcome the next
      // call still sees them as changed and logs out again.
      _pwsServiceUrl = pwsServiceUrl;
      _pwsTicketUrl = pwsTicketUrl;
      HttpEntity entity = response.getEntity();              
      if (entity != null) {
        InputStreamReader instream = new InputStreamReader(entity.getContent());  
      
        try {
          BufferedReader input = new BufferedReader(instream);
          StringBuilder respContentBuffer = new StringBuilder();
          String responseString = "";
          while ((responseString = input.readLine()) != null) {
            respContentBuffer.append(responseString + '\n');
          }
          String output = respContentBuffer.toString();
          input.close();
          
          // Parse the response xml, return xmlDocument
          DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
          // Do not resolve external entities or DTDs from the response
          dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
          dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
          dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
          dbf.setExpandEntityReferences(false);
          DocumentBuilder db = dbf.newDocumentBuilder();
          // The body is parsed before the status is checked. A body that is not XML raises
          // SAXException, and the result returns with success and response code unset by this
          // method.
          result.xmlContentDoc = db.parse(new InputSource(new StringReader(output)));
          if(responseCode == 200) {
            result.success = true;
            return result;
          }
          else {
            result.success = false;
            if(output != "") {
              result.responseCode = responseCode;
              result.errMessage = response.getStatusLine().getReasonPhrase();
            }
            return result;
          }
        } catch (RuntimeException e) {
          get.abort();
          result.success = false;
          result.responseCode = 500;
          log.warn("Not able to get the PWS http response content.");
          return result;
        }
      } else {
        return result;
      }
    } catch (IOException ioEx) {
      log.error("HTTPGet Failed:" + httpGetUrl);
      result.success = false;
      result.responseCode = -1;
      return result;
    } catch (ParserConfigurationException e) {
      log.error("Failed to build XML Content Document.");
      return result;
    } catch (SAXException e) {
      log.error("Failed to parse XML Content Document.");
      return result;
    }    
  } // getHTTPRequestInternal

  /**
   * Logs on only when there is no ticket granting ticket, so a ticket granting ticket that is
   * still held is reused across calls. Call with retry=true to allow exactly one second attempt.
   */
  private static String getServiceTicketFor(String restServiceUri, String user, String pwd, boolean retry) throws PluginException {
    String ticket = null;
    if(authClient.getTicketGrantingTicket() == null) {
      try {
        log.debug("PWS getServiceTicketFor: Attempting logon() to get "
          + "ticket granting ticket for user: " + user);
        authClient.logon(user, pwd);
        log.debug("Logon attempt successful. TicketGrantingTicket acquired.");
        // The credentials are recorded only after a successful logon, so a rejected logon leaves
        // the previous values for the change check.
        _userid = user;
        _pwd = pwd;
      } catch (LogonFailureException e) {
        throw new PluginException(e);
      }
    }
    try {
      log.debug("PWS getServiceTicketFor: Getting new service ticket for : " + restServiceUri);
      ticket = authClient.acquireTicket(restServiceUri);
    } catch (Exception e) {
      log.debug("PWS getServiceTicketFor: Failed to acquire service ticket: " + e);
      if (retry) {
        // Clearing the ticket granting ticket makes the retry log on afresh. Other failures retry
        // with the same ticket granting ticket.
        if (e instanceof ResourceAccessException) { // TicketGrantingTicket has expired.
          log.debug("PWS getServiceTicketFor: ResourceAccessException typically means the TicketGrantingTicket has expired.");
          authClient.setTicketGrantingTicket(null); // re-initialize ticket granting ticket
        }
        log.debug("PWS getServiceTicketFor: About to retry.");
        return getServiceTicketFor(restServiceUri, user, pwd, false);
      }else {
        // If here, already retried. Throw exception...
        throw new PluginException("Failed to acquire CAS service ticket. Verify " +
         "pws.ticket.url configuration property.");
      }
    }

    try {
      // The ticket goes into a query string and must be URL-encoded. Java requires UTF-8 support,
      // so the catch below does not fire in practice.
      ticket = URLEncoder.encode(ticket, "UTF-8");
      log.debug("Encoded ticket: " + ticket);
    } catch (UnsupportedEncodingException e) {
      log.error("Couldn't URL-encode the service ticket for ReST service: " + restServiceUri, e);
    }

    return ticket;
  } // getServiceTicketFor

  /**
   * Parse the PWS xml for the list of LSF Hosts, return a list of the Host names.
   * @param xmlDoc - the PWS xml document
   * @return - the list of LSF Host names found.
   */

  protected static List<String> getHostsFromXml(Document xmlDoc) {
    XPath xPath = XPathFactory.newInstance().newXPath();

    // Only hosts whose serverType is greater than 0 are returned. Empty names are dropped, and an
    // XPath error yields an empty list.
    String expression = "//pseudoHosts/pseudoHost[serverType>0]/hostName";
    List<String> hostNames = new ArrayList<String>();

    try {
      NodeList nodeList = (NodeList) xPath.compile(expression).evaluate(xmlDoc, XPathConstants.NODESET);
      for (int i=0; i<nodeList.getLength(); i++) {
        String nameValue = nodeList.item(i).getTextContent();
        log.debug("getHostsFromXml: expression="+expression+" value="+nameValue);
        if (nameValue != null && nameValue.length() > 0)
          hostNames.add(nameValue);
      }
    } catch (XPathExpressionException ex) {
      log.error("getHostsFromXml: Not able to retrieve [" + expression + "]. Reason:" + ex);
    }

    return hostNames;
  }
  
  /**
   * Parse the PWS xml for the list of LSF Queues, return a list of the Queue names.
   * @param xmlDoc - the PWS xml document
   * @return - the list of LSF Queue names found.
   */
  
  protected static List<String> getQueuesFromXml(Document xmlDoc) {
    XPath xPath = XPathFactory.newInstance().newXPath();

    // Empty queue names are dropped, and an XPath error yields an empty list.
    String expression = "//pseudoQueues/pseudoQueue/queueName";
    List<String> queueNames = new ArrayList<String>();

    try {
      NodeList nodeList = (NodeList) xPath.compile(expression).evaluate(xmlDoc, XPathConstants.NODESET);
      for (int i=0; i<nodeList.getLength(); i++) {
        String nameValue = nodeList.item(i).getTextContent();
        log.debug("getQueuesFromXml: expression="+expression+" value="+nameValue);
        if (nameValue != null && nameValue.length() > 0)
          queueNames.add(nameValue);
      }
    } catch (XPathExpressionException ex) {
      log.error("getQueuesFromXml: Not able to retrieve [" + expression + "]. Reason:" + ex);
    }

    return queueNames;
  }
  
  /**
   * Parse the PWS xml for the Queue description, return the last description found.
   * @param xmlDoc - the PWS xml document
   * @return - the Queue description, or an empty string if none was found.
   */
  
  protected static String getQueueDescriptionFromXml(Document xmlDoc) {
    XPath xPath = XPathFactory.newInstance().newXPath();

    String expression = "//queueDescription";
    String queueDescription = "";

    try {
      NodeList nodeList = (NodeList) xPath.compile(expression).evaluate(xmlDoc, XPathConstants.NODESET);
      // Each match overwrites the previous one, so the last description in document order is
      // returned. The result is "" when none is found.
      for (int i=0; i<nodeList.getLength(); i++) {
        queueDescription = nodeList.item(i).getTextContent();
        log.debug("getQueueDescriptionFromXml: expression="+expression+" value="+queueDescription);
      }
    } catch (XPathExpressionException ex) {
      log.error("getQueueDescriptionFromXml: Not able to retrieve [" + expression + "]. Reason:" + ex);
    }
    
    if (queueDescription == null)
      queueDescription = "";
    
    return queueDescription;
  }
  
  /**
   * Parse the PWS xml to find the expression, return the value of it.
   * @param xmlDoc - the PWS xml document
   * @param expression - the string expression used to parse xml
   * @return - the value of the expression found.
   */
  
  protected static String getValueFromXml(String expression, Document xmlDoc) {
    XPathFactory factory = XPathFactory.newInstance();
    XPath xpath = factory.newXPath();
    String value = "";

    try {
      // String evaluation of an expression that matches nothing gives "". An XPath error also
      // leaves "".
      value = xpath.compile(expression).evaluate(xmlDoc);
    } catch (XPathExpressionException ex) {
      log.error("getValueFromXml: Not able to retrieve [" + expression + "]. Reason:" + ex);
    }
    
    log.debug("getValueFromXml: expression="+expression+"; value="+value);
    return value;
  }
  
  /**
   * Request the list of users with the cluster_admin role using the lsf.admin.user
   * credentials; the check passes if the request succeeds.
   * @param m - the metric object for the collection request
   * @param PWSResource - the PWS Web App server (object) resource info
   * @return true if the request succeeded
   * @throws PluginException if the request did not succeed
   */
  
  protected static boolean checkLSFClusterAdmin(Metric m, PWSWebApp PWSResource) throws PluginException {
    // Never returns false: any unsuccessful response is thrown as PluginException.
    boolean result = false;
    ResultHTTP pwsResp = getHTTPRequest("users?rolenames=cluster_admin", m, PWSResource);
    if(pwsResp.success)
      result = true;
    else
      throw new PluginException("HTTP Response [" + pwsResp.responseCode + "]. Please check configuration properties.");
    return result;
  }
  
  private static boolean isEmpty(String str) {
    return (str == null || str.isEmpty());
  }
  
  /**
   * Null and "" count as the same value. Two non-empty values are compared exactly, case included.
   */
  private static boolean areSame(String str1, String str2) {
    boolean equal = true;
    if (isEmpty(str1)) {
      if (!isEmpty(str2))
        equal = false;
    }
    else {
      if (isEmpty(str2))
        equal = false;
      else
        equal = str1.equals(str2);
    }
    return equal;
  }
}
