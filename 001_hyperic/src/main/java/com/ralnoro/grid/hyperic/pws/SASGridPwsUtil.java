/*
 * Static helpers that let HQ agent plugins find the agent directory, read connection settings from
 * conf/sas.properties and conf/agent.properties, keep a cached IOMServerUtils connection to the
 * metadata server, and fetch XML from the PWS web service using a CAS service ticket.
 * getMetadataConnectionInfo feeds getIOMUtil, and getPWSWebAppServer uses that connection to build
 * a PWSWebApp from the first PWS component found in metadata. getPWSWebAppUtil caches the
 * PWSWebApp and refreshes it every five minutes. createSASGridPWSPlatformTier combines these with
 * HQApi to register one platform resource for the web tier under the local agent. getHTTPRequest
 * logs on with admin credentials, appends a service ticket to the PWS URL and parses the reply,
 * which getHostsFromXml, getValueFromXml and checkLSFClusterAdmin then read. Cached state lives in
 * static fields shared by the whole JVM, and most methods that write it are synchronized on the
 * class.
 */
package com.ralnoro.grid.hyperic.pws;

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
import java.net.InetAddress;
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
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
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
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Every member is static, so the cached fields below are shared by all callers in the agent JVM
 * and no instance is ever needed.
 */
public class SASGridPwsUtil {
    private static Log log = LogFactory.getLog(SASGridPwsUtil.class);

    // Properties file to load SAS information
    public static final String SAS_PROPERTIES    = "conf/sas.properties";
    /**
     * Resolved against getHQAgentDir(), like SAS_PROPERTIES, but read fresh on every
     * getHQAgentProperties call with no caching.
     */
    public static final String HQ_AGENT_PROPERTIES = "conf/agent.properties";

    // Properties keys in SAS properties file found in conf directory of HQ agent
    public static final String PROP_META_HOST     = "sas.meta.host";
    public static final String PROP_META_PORT     = "sas.meta.port";
    public static final String PROP_META_USER     = "sas.meta.user";
    public static final String PROP_META_PWD      = "sas.meta.pwd";
    /**
     * When hq.user or hq.pwd is absent, getMetadataConnectionInfo falls back to the metadata user
     * and password, so one credential pair can serve both servers.
     */
    public static final String PROP_HQ_USER       = "hq.user";
    public static final String PROP_HQ_PWD        = "hq.pwd";
    

    //SAS config location
    public static final String PROP_SAS_CONFIG    = "sas.config";
    
    //SAS home location
    public static final String PROP_SAS_HOME      = "sas.home";

    // Properties keys in HQ properties file found in conf directory of HQ agent
    public static final String PROP_SEV_HOST    = "agent.setup.camIP";
    public static final String PROP_SEV_PORT    = "agent.setup.camPort";
    public static final String PROP_SEV_SSL_PORT= "agent.setup.camSSLPort";
    /**
     * Compared case-insensitively with "yes"; that selects camSSLPort with default 7443, while any
     * other value or absence selects camPort with default 7080.
     */
    public static final String PROP_SEV_IS_SECURE = "agent.setup.camSecure";

    // Properties from sas.properties
    private static Properties sasProps        = null;
    /**
     * Time of the last successful load, compared with the file's lastModified stamp to decide
     * whether to reload; the initial 0 forces a load on the first call when the file exists.
     */
    private static long lastLoadedPropTime      = 0L;
    private static long lastNotFoundWarningTime = 0L;
    /**
     * Throttles the missing-file warning to at most once per 1000 * 60 * 5 = 300000 ms, i.e. five
     * minutes.
     */
    private static final long WAIT_TIME_BETWEEN_NOT_FOUND_WARNINGS = 1000L * 60 * 5;

    /**
     * Connection handed out by getIOMUtil; null means it has not been created yet or the last
     * re-creation failed.
     */
    private static IOMServerUtils iomServerUtil = null;
    /**
     * getIOMUtil probes an existing connection only when more than five minutes have passed since
     * lastIOMUtilValidate; creation does not set that stamp, so the first call after a fresh
     * connection probes it.
     */
    private static final long IOM_UTIL_VALIDATE_INTERVAL = 1000L * 60 * 5;
    private static long lastIOMUtilValidate = 0L;
    
    /**
     * Reloaded by getPWSWebAppUtil when null or older than PWS_LOAD_INTERVAL; a refresh that
     * throws leaves the previous object in place.
     */
    private static PWSWebApp pwsWebAppServer = null;
    private static final long PWS_LOAD_INTERVAL = 1000L * 60 * 5;
    private static long lastPWSLoad = 0L;

    /**
     * Set once by getHQAgentDir and never cleared, so the first resolution holds for the rest of
     * the JVM's life.
     */
    private static String hqAgentDir = null;
    
    private static Set<String> localIPs = new HashSet<String>();
    
    /**
     * Stays null if getLocalHost throws.
     */
    private static String localHostname = null;
    
    static 
    {
        localIPs.add("127.0.0.1");
        try
        {
            // Resolving the canonical name, rather than keeping only getLocalHost's own address,
            // collects every address the resolver returns for that name, so a host with two
            // interfaces under one name contributes both.
            localHostname = java.net.InetAddress.getLocalHost().getCanonicalHostName();
            for (InetAddress localAddr : InetAddress.getAllByName(localHostname))
            {
                localIPs.add(localAddr.getHostAddress());
            }
            log.info("Local IPs for ["+localHostname+"] are "+localIPs);
        }
        catch (UnknownHostException hostEx)
        {
            log.warn("Unable to determine local IP addresses.  Using default of 127.0.0.1");
        }
    }
    /**
     * Determine if the hostname resolves to a local IP address.
     * 
     * @param hostname The hostname to check
     * @return boolean True if hostname resolves to an IP associated with this host
     */
    public static boolean isLocalHost(String hostname)
    {
        boolean isLocal = false;
        try
        {
            // A name with several addresses counts as local if any one of them is in localIPs; an
            // IP literal resolves to itself without a lookup, so agent addresses can be passed in
            // directly.
            InetAddress[] allAddrs = InetAddress.getAllByName(hostname);
            for (InetAddress addr : allAddrs)
            {
                if (log.isDebugEnabled())
                {
                    log.debug("isLocalHost: Checking if ["+addr.getHostAddress()+"] matches local IP list ["+localIPs+"]");
                }
                if (localIPs.contains(addr.getHostAddress()))
                {
                    isLocal = true;
                    break;
                }
            }
        }
        catch(UnknownHostException hostEx)
        {
            // An unresolvable name is treated as remote instead of passing the exception on.
            log.warn("Unable to resolve hostname ["+hostname+"] - isLocalHost==false");
        }

        log.debug("isLocalHost: ["+hostname+"] = "+isLocal);
        return isLocal;
    }
    
    /**
     * Provide a connection to the SAS Metadata service (via IOM).
     * If the connection goes down, the connection is automatically restarted. 
     */
    public static synchronized IOMServerUtils getIOMUtil()
    {
        // Computed on every call but used only when a connection is created, so changed settings
        // take effect only after the current connection fails validation.
        ServerConnectionInfo connInfo = getMetadataConnectionInfo();
        try
        {
            if (iomServerUtil == null)
            {
                // First time we initialized , so create 
                iomServerUtil = createIOMUtil(connInfo);
            }
            else if (System.currentTimeMillis() - lastIOMUtilValidate >  IOM_UTIL_VALIDATE_INTERVAL)
            {
                // Periodically check if the connection is still valid
                lastIOMUtilValidate = System.currentTimeMillis();
                // The result is discarded; the call serves as a liveness probe, and an
                // IOMServerUtilException from it leads into the reconnect path below.
                iomServerUtil.getPWSSoftwareComponent();
            }
        }
        catch(IOMServerUtilException iomEx)
        {
            // Current IOM connection closed, so re-create 
            log.warn("Current IOM connection invalid.  Closing and Re-initializing IOM library...", iomEx);
            // The broken connection is closed before its reference is dropped.
            if (iomServerUtil != null) {
                iomServerUtil.closeOMRConnection();
            }
            // Cleared first so that, if the retry throws, the method returns null rather than the
            // closed connection.
            iomServerUtil = null;
            try
            {
                iomServerUtil = createIOMUtil(connInfo);
            }
            catch(IOMServerUtilException iomEx2)
            {
                // The failure is logged and swallowed, and the method returns null, which callers
                // such as getPWSWebAppServer must check.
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
     * Attempt to create the iomServerUtil object
     */
    private static synchronized IOMServerUtils createIOMUtil(ServerConnectionInfo connInfo) throws IOMServerUtilException
    {
        // initialize the IOM connection
        log.debug("Creating SAS IOM Server utilities...");
        IOMServerUtils util = new IOMServerUtils(connInfo.getHost(), connInfo.getPort(), connInfo.getUser(), connInfo.getPassword());
        log.debug("SAS IOM Server utilities created");
        try 
        {
            // Any exception here, checked or runtime, becomes IOMServerUtilException so that
            // getIOMUtil's catch handles it; the cause is logged but not chained to the new
            // exception.
            util.initializeOMRConnection();
            log.info("Successfully initialized SAS IOM Server utilities");
            return util;
        }
        catch(Exception e)
        {
            log.error("Error: Unable to initialize connection to SAS Metadata Server.  Detection and measurement collection may not function correctly.", e);
            throw new IOMServerUtilException("Unable to initialize connection to SAS Metadata Server");
        }
    }
    
    /**
     * Get agent properties.
     */
    public static Properties getHQAgentProperties()
    {
        // On a missing or unreadable file the error is logged and an empty Properties is returned,
        // so callers fall back to their per-key defaults.
        Properties agentProps = new Properties();

        String agentDir = getHQAgentDir();
        File f = new File(agentDir, HQ_AGENT_PROPERTIES);
        try (FileInputStream in = new FileInputStream(f))
        {
            agentProps.load(in);
        }
        catch(IOException ioEx)
        {
            log.error("Unable to find the HQ agent properties file ["+f+"]", ioEx);
        }

        log.debug("HQ properties file is ["+f+"]");

        return agentProps;
    }

    /**
     * Get the value of the given entry from the PWS config file.
     */
    public static String getPWSCfgValue(File cfgFile, String key)
    {
    	log.debug("Retrieving value of [" + key + "] from [" + cfgFile + "]...");
        String value = null;
        // A null, missing or non-regular file returns null without throwing.
        if ((cfgFile != null) && (cfgFile.exists()) && (cfgFile.isFile()))
        {
            try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(cfgFile))))
            {
                boolean done = false;
                String line = br.readLine();
                int index = 0;
                while (!done && line != null)
                {
                    line = line.trim(); 
                    // The match ignores case and the key may appear anywhere in the trimmed line;
                    // with key "port", the line "export PORT=8080 -x" becomes "PORT=8080 -x" after
                    // the substring below.
                    index = line.toLowerCase().indexOf(key.toLowerCase());
                    if (index >=0)
                    {
                        // Just look for the line starting w/ the key we want to extract
                        line = line.substring(index);
                        // Limit 2 keeps any further '=' inside the value.
                        String[] pair = line.split("=", 2);

                        // Requires an '=' after the matched text; pair[0] only has to start with
                        // the key, so with key "port" the line "PORT_X=1" also matches.
                        if ((pair.length==2) && (pair[0].toLowerCase().startsWith(key.toLowerCase())))
                        {
                            // Only the text up to the first space is kept: "8080 -x" yields
                            // "8080", and a value that begins with a space, as in "PORT= 8080",
                            // yields an empty string.
                            int spacePos = pair[1].indexOf(' ');
                            value = (spacePos>-1) ? pair[1].substring(0, spacePos) : pair[1];
                            // The first matching line wins, and the loop stops after it.
                            done = true;
                        }
                    }
                    line = br.readLine();
                }
                br.close();
            }
            catch(IOException ioEx)
            {
                log.warn("Unable to read SAS Web App Server environment file ["+cfgFile.getAbsolutePath()+"]", ioEx);
            }
        }
        else
        {
            log.warn("The SAS Web App Server environment file ["+(cfgFile == null ? null : cfgFile.getAbsolutePath())+"] does not exist");
        }

        log.debug("The value of ["+key+"] in SAS Web App Server environment file ["+(cfgFile == null ? null : cfgFile.getAbsolutePath())+"] is ["+value+"]");

        return value;
    }
    
    /**
     * Get the directory where the HQ agent is running from.
     */
    public static synchronized String getHQAgentDir()
    {
        // Resolved lazily once; because the method is synchronized, concurrent first callers
        // cannot race on the field.
        if (hqAgentDir == null)
        {
            try
            {
                // Diagnostic logging only; its failures are caught separately so they cannot stop
                // the lookup below.
                if (log.isDebugEnabled())
                {
                    log.debug("HQ Agent PDK Dir = ["+ProductPluginManager.getPdkDir()+"]");
                    log.debug("Working Canonical Dir = [" + new File(".").getCanonicalPath() + "]");
                    log.debug("HQ Agent PDK Canonical Dir = [" + new File(ProductPluginManager.getPdkDir()).getCanonicalPath() + "]");
                    log.debug("HQ Agent Canonical Dir = [" + new File(ProductPluginManager.getPdkDir() + "/../../..").getCanonicalPath() + "]");
                }
            }
            catch (Exception e)
            {
                log.warn("There was a problem logging HQ agent directories", e);
            }
            
            // The PDK dir is expected three levels below the agent root: <root>/a/b/pdk plus
            // /../../.. gives <root>.
            String agentDir = ProductPluginManager.getPdkDir() + "/../../..";
            boolean found = false;
            try
            {
                File f = new File(agentDir);
                if (f.exists() && f.isDirectory())
                {
                    File confDir = new File(f, "conf");
                    // A conf subdirectory is required because both properties files are looked up
                    // under conf.
                    if (confDir.exists() && confDir.isDirectory())
                    {
                        // The canonical path removes the ../ segments before the value is cached.
                        agentDir = f.getCanonicalPath();
                        found = true;
                    }
                    else
                    {
                        log.warn("Found HQ agent dir at ["+agentDir+"], but the expected [conf] subdirectory does not exist.");
                    }
                }
                else
                {
                    log.warn("Did not find the HQ agent dir at ["+agentDir+"].");
                }
            }
            catch(IOException ioEx)
            {
                log.warn("Unable to determine HQ agent directory", ioEx);
            }
    
            if (!found)
            {
                log.warn("Did not find HQ agent dir at expected location of ["+ProductPluginManager.getPdkDir()+"/../../..]...defaulting to [../..]");
                // This relative fallback resolves against the process working directory.
                agentDir = "../..";
            }
    
            log.debug("HQ Agent Dir = ["+agentDir+"]");
            hqAgentDir = agentDir;
        }
        
        return hqAgentDir;
    }
    
    /**
     * Create a platform to represent the entire SAS Grid Manager Web Server Tier.
     */
    public static void createSASGridPWSPlatformTier(ConfigResponse config)
    {
        log.info("createSASGridPWSPlatformTier: Creating/Updating SAS Grid PWS Platform Resource...");
        try
        {
            // The metadata connection info is used here only for its HQ user and password.
            ServerConnectionInfo sasInfo   = getMetadataConnectionInfo();
            Properties agentProps      = getHQAgentProperties();
            boolean isSecure           = "yes".equalsIgnoreCase(agentProps.getProperty(PROP_SEV_IS_SECURE,"no"));

            String hqServer = agentProps.getProperty(PROP_SEV_HOST,"unknown_sas_env_mgr_hostname");
            String hqPort   = "0";
            if (isSecure)
            {
                hqPort = agentProps.getProperty(PROP_SEV_SSL_PORT, "7443");
            }
            else
            {
                hqPort = agentProps.getProperty(PROP_SEV_PORT, "7080");
            }

            String hqUser = sasInfo.getHQUser();
            String hqPwd  = sasInfo.getHQPassword();
            
            log.debug("HQAPI connection string: hyperic://"+hqUser+":********@"+hqServer+":"+hqPort+"/isSecure="+isSecure );
            // Integer.parseInt throws NumberFormatException on a non-numeric port value; the outer
            // catch logs it and abandons the whole operation.
            HQApi       api     = new HQApi(hqServer, Integer.parseInt(hqPort), isSecure, hqUser, hqPwd);
            Agent       hqServerAgent = null;

            // Find the agent for this localhost
            AgentApi    agentApi = api.getAgentApi();
            
            List<Agent> agentList = agentApi.getAgents().getAgent();

            log.debug("Found ["+agentList.size()+"] agents");
            if (agentList.size() == 0)
            {
                log.warn("No agents found.  Are login credentials correct ("+hqUser+",********)?");
            }
            else
            {
                List<String> allAgentIPs = new ArrayList<String>();
                // Each agent is tested and the loop has no break, so when several registered
                // agents resolve to local addresses, the last one in the list is used.
                for (Agent agent : agentList)
                {
                    String ip = agent.getAddress();
                    log.debug("\tFound agent at ["+ip+"]");
                    allAgentIPs.add(ip);
                    
                    // Look for an IP of any of the local network interfaces in the list of registered agents
                    if (isLocalHost(ip))
                    {
                        hqServerAgent = agent;
                        log.debug("Found local agent at : " + ip);
                    }
                }
                
                if (hqServerAgent == null)
                {
                    log.warn("Unable to find local agent in registered agent list : "+allAgentIPs);
                }
            }

            ResourceApi resApi = api.getResourceApi();
            
            // Get the proto for the SAS Grid Server
            ResourcePrototype sasPrototype = resApi.
                                                 getResourcePrototype(SASGridConstants.HQ_GRID_PLATFORM).
                                                 getResourcePrototype();
            // May return a cached object up to five minutes old, or null when metadata is
            // unreachable or lists no PWS component; null ends the method before any platform
            // lookup.
            PWSWebApp pwsWebAppServer = getPWSWebAppUtil();
            
            if (pwsWebAppServer == null) {
            	log.warn ("Unable to create SAS Grid Server Tier platform resource.");
            	return;
            }
            
            // The metadata id of the PWS component serves as the platform FQDN, so an existing
            // platform is found by that id, not by the fixed display name.
            String pwsPlatformFQDN = pwsWebAppServer.getId();
            String pwsPlatformName = "SAS Grid Manager";
            
            log.debug("Finding existing SAS Grid Platform Web Svc platform resource [" + pwsPlatformName + "]...");

            // Create a platform for the SAS Grid Server
            List<Ip> ips = new ArrayList<Ip>();
            Ip ip = new Ip();
            // The local hostname is resolved again to a single address, and only that one IP is
            // attached to the platform.
            ip.setAddress( InetAddress.getByName( InetAddress.getLocalHost().getHostName() ).getHostAddress() );
            ips.add(ip);

            // Don't send any platform config
            Map<String,String> platformConfig = new HashMap<String,String>();

            // Existence is checked before the agent, so an already-registered platform returns
            // quietly even when no local agent was found.
            ResourceResponse existingPlatform = resApi.getPlatformResourceByFqdn(pwsPlatformFQDN, false, false);
            
            if (existingPlatform.getResource() != null)
            {
                log.debug("The platform [" + pwsPlatformFQDN + "] already exists.  Nothing to create.");
                return;
            }
            
            if (hqServerAgent == null)
            {
                log.warn("Could not find registered local HQ agent.  Unable to create platform ["+pwsPlatformFQDN+"]");
                return;
            }
            
            log.info("Creating SAS Grid Manager Tier platform resource ["+pwsPlatformName+"]...");
            log.debug("Creating platform:");
            log.debug("\tagent  = "+hqServerAgent);
            log.debug("\tproto  = "+sasPrototype);
            log.debug("\tname   = "+pwsPlatformName);
            log.debug("\tfqdn   = "+pwsPlatformFQDN);
            log.debug("\tIPs["+ips.size()+"] = "+ips);
            log.debug("\tconfig = "+platformConfig);

            // Create the platform
            ResourceResponse rResp = resApi.createPlatform(hqServerAgent, sasPrototype, pwsPlatformName, pwsPlatformFQDN, ips, platformConfig);
            
            // Status is compared through its string form; any result other than SUCCESS is logged
            // with the server's reason text and is not retried.
            if (!"SUCCESS".equals(rResp.getStatus().toString()))
            {
                log.error("There was a problem creating the Platform Web Svc Tier platform resource: "+rResp.getError().getReasonText());
            }
        }
        catch (Exception e)
        {
            // All failures, including HQApi and network errors, are logged here and never reach
            // the caller.
            log.error("Unable to create the Platform Web Svc Tier platform resource", e);
        }
    }
    
    /**
     * Returns the cached PWSWebApp, reloading it from metadata when none is cached or more than
     * five minutes have passed. lastPWSLoad is stamped before the load, so a load that throws is
     * not retried until the next interval, while a null result is retried on the very next call
     * because the null check forces a reload.
     */
    public static synchronized PWSWebApp getPWSWebAppUtil()
    {
    	try {
    		if ((pwsWebAppServer == null) || (System.currentTimeMillis() - lastPWSLoad > PWS_LOAD_INTERVAL))
    		{
    			lastPWSLoad = System.currentTimeMillis();
    			pwsWebAppServer = getPWSWebAppServer();
    		}
    	} catch(IOMServerUtilException iomEx) {
    		log.warn("getPWSWebAppUtil: Error getting PWSWebApp: "+iomEx);
    	}
    	return pwsWebAppServer;	
    }

    
    /**
     * Get the SAS Grid Manager Web Server from metadata
     */
    private static synchronized PWSWebApp getPWSWebAppServer() throws IOMServerUtilException
    {
        // This local shadows the static cache; only getPWSWebAppUtil writes the field.
        PWSWebApp pwsWebAppServer = null;

        log.debug("getPWSWebAppServer: Determining PWS App server from metadata");
        
        // A null connection means it could not be established, and the method then returns null
        // without throwing.
        IOMServerUtils iomUtil = SASGridPwsUtil.getIOMUtil();
        
        if (iomUtil == null) {
        	return null;        	
        } 
                
        // An IOMServerUtilException from this query propagates to getPWSWebAppUtil, which keeps
        // its previous cached value.
        List<IOMSoftwareResource> pwsSoftwareResource = iomUtil.getPWSSoftwareComponent();
        
        if (pwsSoftwareResource.size() == 0)
        {
        	log.info("Did not find any PLATFORMPWS Web App Servers in metadata. Will not create hq resource.");
        	pwsWebAppServer = null;
        }
        else
        {
            // When metadata lists several components, only the first is used; its context root,
            // its service URL and the CAS URL from iomUtil configure the PWSWebApp.
            IOMSoftwareResource pws = pwsSoftwareResource.get(0);
           //construct settings consumable by PWSWebApp constructor
            pwsWebAppServer = new PWSWebApp(pws.getName(), pws.getId(), pws.getProperty(SASGridConstants.PROP_PLATFORMPWS_CONTEXTROOT), pws.getProperty(SASGridConstants.PROP_PLATFORMPWS_SERVICE_URL), iomUtil.getCASConnectionURL());
            log.debug("Created PWSWebApp: " + pwsWebAppServer.toString());
        }
        
        log.debug("PWS Web App Server is ["+ pwsWebAppServer + "]; Number of pwsSoftwareResources found: " + pwsSoftwareResource.size());

        return pwsWebAppServer;
    }
    
    /**
     * Returns connection settings from sas.properties in the agent directory and reloads the file
     * only when it changes. Each call builds a new ServerConnectionInfo from the current sasProps.
     */
    public static synchronized ServerConnectionInfo getMetadataConnectionInfo()
    {
        File f = new File(SASGridPwsUtil.getHQAgentDir(), SAS_PROPERTIES);        

        if (f.exists())
        {
            // Reloads when the file is newer than the last successful load; at startup the stamp
            // is 0, so a load always happens. The fresh Properties is installed before reading, so
            // a failed read leaves only system-property defaults in effect, and because the stamp
            // stays unchanged, the next call tries again.
            if ( lastLoadedPropTime < f.lastModified() )
            {
                // Reload properties from the file if it's changed
                sasProps = new Properties(System.getProperties());
    
                if (f.exists())
                {
                    FileInputStream fis = null;
                    try
                    {
                        fis = new FileInputStream(f);
                        sasProps.load(fis);
                        log.info("Successfully (re)loaded SAS Metadta Connection information from ["+f+"]");
                        lastLoadedPropTime = System.currentTimeMillis();
                    } 
                    catch(IOException ioEx)
                    {
                        log.error("Unable to load SAS Metadata Server connection information from ["+f+"]", ioEx);
                    } 
                    finally 
                    {
                        if (fis != null)
                        {
                            try
                            {
                                fis.close();
                            } catch(IOException ioe) {
                                // ignored
                            }
                        }
                    }
                }
                else
                {
                    log.warn("Could not find ["+f+"] to load Metadata Server connection information");
                }
            }
        }
        else
        {
            // A missing file keeps whatever sasProps was loaded earlier, so settings survive the
            // file being removed.
            if ( System.currentTimeMillis() - lastNotFoundWarningTime > WAIT_TIME_BETWEEN_NOT_FOUND_WARNINGS)
            {
                log.warn("The SAS configuration file ["+ f +"] does not exist.  SAS plugins may not function properly.");
                lastNotFoundWarningTime = System.currentTimeMillis();
            }
        }

        if (sasProps == null)
        {
            // Nothing loaded yet, so fall back to system properties and defaults
            sasProps = new Properties(System.getProperties());
        }
        
        // Defaults apply per key: an empty file gives host localhost, port 8561, the default user
        // and a null password. Because sasProps chains to System.getProperties(), a JVM system
        // property with the same key wins over these literal defaults.
        String host   = sasProps.getProperty(PROP_META_HOST, "localhost");
        String port   = sasProps.getProperty(PROP_META_PORT, "8561" );
        String user   = sasProps.getProperty(PROP_META_USER, "sasadm@saspw");
        String pwd    = sasProps.getProperty(PROP_META_PWD, null );
        String hqUser = sasProps.getProperty(PROP_HQ_USER, user);
        String hqPwd  = sasProps.getProperty(PROP_HQ_PWD,  pwd );

        ServerConnectionInfo result = new ServerConnectionInfo(host,port,user,pwd,hqUser,hqPwd);    
        log.debug("SAS connection info: "+result);
        
        return result;        
    }
    
    /**
     * Retrieval HTTP GET request

     * @param resource          HTTP Resource to retrieve
     * @param m                 host hyperic Metric
     * @param PWSResource       PWS resource whose config is being used
     * @return ResultHTTP
     * @throws PluginException
     */
    protected static ResultHTTP getHTTPRequest(String resource, Metric m, PWSWebApp PWSResource) throws PluginException {

    	// Credentials and optional URL overrides come from the metric's properties; any of them
    	// may be null, which the overload below handles.
    	String user = m.getProperties().getProperty(SASGridConstants.HQ_GRID_OPT_LSF_ADMIN_USER);
		String pwd = m.getProperties().getProperty(SASGridConstants.HQ_GRID_OPT_LSF_ADMIN_PWD);
		String pwsTicketUrl = m.getProperties().getProperty(SASGridConstants.HQ_GRID_OPT_PWS_TICKET_URL);
		String pwsServiceUrl = m.getProperties().getProperty(SASGridConstants.HQ_GRID_OPT_PWS_SERVICE_URL);
		return getHTTPRequest(resource, PWSResource, user, pwd, pwsTicketUrl, pwsServiceUrl);

    
    }    
    /**
     * Retrieval HTTP GET request

     * @param resource          HTTP Resource to retrieve
     * @param PWSResource       PWS resource whose config is being used
     * @param user LSF administrator user
     * @param pwd LSF administrator password
     * @param pwsTicketUrl platform pws ticket url (serviceTicketURL)
     * @param pwsServiceUrl platform pws service url (serviceURL)
     * @return ResultHTTP
     * @throws PluginException
     */
    protected static ResultHTTP getHTTPRequest(String resource, PWSWebApp PWSResource, String user, String pwd, 
    		String pwsTicketUrl, String pwsServiceUrl) throws PluginException {
                 
		AuthenticationClient authClient = null;

		String casLogonURL = PWSResource.getCasLogonURL();
		String ticketURL = ""; //used to acquire service ticket
		String serviceURL = ""; //used to get service
		ResultHTTP result = new ResultHTTP();
		
		// Missing or empty credentials return an unsuccessful result without contacting any
		// server, whereas a missing CAS URL throws.
		if ((user == null) || (user.isEmpty()) || (pwd == null) || (pwd.isEmpty())) {
			result.success = false;
			log.error("LSF Administrator credentials are required to enable monitoring of LSF.");
			return result;
		}

		log.debug("PWS getHTTPRequest casURL=" + casLogonURL + "; " + SASGridConstants.HQ_GRID_OPT_LSF_ADMIN_USER + "=" + user);
		log.debug("pws.ticket.url=" + pwsTicketUrl + "; pws.service.url=" + pwsServiceUrl);
		if (casLogonURL == null) {
			throw new PluginException("CAS Logon URL not found.  Required to reach PWS.");
		}
		
		// An absent or empty override uses the PWS base URI plus the resource; otherwise "/ws/" is
		// inserted, so an override <url> with resource "hosts" gives <url>/ws/hosts.
		if ((pwsTicketUrl == null) || (pwsTicketUrl.isEmpty())) {
			ticketURL = PWSResource.getBaseURI() + resource;
		} else {
			ticketURL = pwsTicketUrl + "/ws/" + resource;
		}

		// Ticket and service URLs are derived independently, so the ticket can be issued for one
		// base while the request goes to another.
		if ((pwsServiceUrl == null) || (pwsServiceUrl.isEmpty())) {
			serviceURL = PWSResource.getBaseURI() + resource;
		} else {
			serviceURL = pwsServiceUrl + "/ws/" + resource;
		}
		
		// Each request creates a new client and logs on again; no ticket-granting ticket is kept
		// between calls.
		authClient = new AuthenticationClient(casLogonURL);
		try {
			log.debug("PWS getHTTPRequest: about to call logon() to get ticket granting ticket.");
			authClient.logon(user, pwd);
		} catch (LogonFailureException e) {
			throw new PluginException(e);
		}

		String serviceTicket = null;

		log.debug("PWS getHTTPRequest: About to acquireTicket for service ticket URL: " + ticketURL);
		try {
			// Attempt to acquire service ticket to test authentication
			serviceTicket = authClient.acquireTicket(ticketURL);
		} catch (Exception e) {
			log.error("getHTTPRequest: Failed to acquire service ticket: " + e);
			throw new PluginException("Failed to acquire CAS service ticket. Verify pws.ticket.url configuration property.");
		}


		// A null ticket returned without an exception gives an unsuccessful result instead of a
		// throw.
		if (serviceTicket == null) {
			log.error("getHTTPRequest: Failed to acquire service ticket. Can't authenticate to CAS server. Verify pws.ticket.url.");
			result.success = false;
			return result;
		}

		String httpGetUrl = "";
		// The separator is chosen from the resource text alone: "users?rolenames=cluster_admin"
		// gets "&ticket=", while "hosts" gets "?ticket=".
		if (resource.contains("?")) {
			httpGetUrl = serviceURL + "&ticket=" + serviceTicket; // The URL contains a question mark, so append
		} else {
			httpGetUrl = serviceURL + "?ticket=" + serviceTicket;
		}

		// The service ticket is a credential, so only the service URL is logged
		log.debug("getHTTPRequest get url: " + serviceURL);
		try {
			HttpGet get = new HttpGet(httpGetUrl);
			HttpResponse response = null;

			// Asks for XML, which the parser below expects for every resource except "version".
			get.setHeader("Accept", "application/xml");

			try {
				// A new DefaultHttpClient is used for each request; an execution failure aborts
				// the request and is rethrown as PluginException.
				response = new DefaultHttpClient().execute(get);
			} catch (Exception e) {
				log.error("getHTTPRequest: Failed to execute HTTPGet: " + e + "; Please check configuration URLs.");
				get.abort();
				throw new PluginException(e + " Please check configuration URLs.");
			}

			if (response != null) {
				int responseCode = response.getStatusLine().getStatusCode();

				// Only 200 and 404 read the body; 404 is let through because some queries return
				// it, for example with an empty body.
				if ((responseCode == 200) || (responseCode == 404)) {
					log.debug("getHTTPRequest response code: [" + responseCode + "] "+ response.getStatusLine().getReasonPhrase());

					HttpEntity entity = response.getEntity();
					// A null entity leaves result untouched apart from what was set before.
					if (entity != null) {
						InputStreamReader instream = new InputStreamReader(entity.getContent());
						try {
							BufferedReader input = new BufferedReader(instream);
							StringBuilder respContentBuffer = new StringBuilder();
							String responseString = "";

							while ((responseString = input.readLine()) != null) {
								respContentBuffer.append(responseString + '\n');
							}
							//convert into xml stream
							String output = respContentBuffer.toString();						
							input.close();
							
							DocumentBuilderFactory dbf;
							DocumentBuilder db;
							// The "version" resource is read but not parsed, so xmlContentDoc
							// stays unset for it.
							if (!resource.equalsIgnoreCase("version")){
								dbf = DocumentBuilderFactory.newInstance();
								// Don't resolve external entities from the response
								dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
								dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
								dbf.setExpandEntityReferences(false);
								db = dbf.newDocumentBuilder();							
								// A body that is not well-formed XML throws SAXException, which is
								// caught below before success is assigned.
								result.xmlContentDoc = db.parse(new InputSource(new StringReader(output)));
							}
														
							if (responseCode==200) {
								//Success
								result.success = true;
							} else {
								// 404 is reported as a failure
								result.success = false;
								// A 404 with an empty body records neither code nor message, so
								// callers see only success false.
								if (!output.isEmpty()) { //For rolenames it will give 404 with empty response												
									result.responseCode = responseCode;
									result.errMessage = response.getStatusLine().getReasonPhrase();
							   }
							}
						} catch (RuntimeException e) {
							// A runtime failure while reading or parsing is reported as code 500.
							get.abort();
							result.success = false;
							result.responseCode = 500;
							log.warn("Not able to get the PWS http response content.");
						}
					}
				}else {
					// Unexpected response code
					log.warn("getHTTPRequest response code: [" + responseCode + "] "+ response.getStatusLine().getReasonPhrase());
					// Any other status records its code and reason phrase with no body read.
					result.success = false;
					result.responseCode = responseCode;
					result.errMessage = response.getStatusLine().getReasonPhrase();

				} 
			} else {
				log.debug("getHTTPRequest: response is null... returning.");
				result.success = false;
			}

		} catch (java.io.IOException ioEx) {
			// An IOException while reading the body reports code -1 and returns at once.
			log.error("HTTPGet Failed:" + serviceURL);
			result.success = false;
			result.responseCode = -1;
			return result;
		} catch (ParserConfigurationException e) {
			// Parser errors are only logged; result is returned with success not assigned by this
			// method.
			log.error("Failed to build XML Content Document.");
		} catch (SAXException e) {
			log.error("Failed to parse XML Content Document.");
		}
		
		return result;
	}
    
	/**
	 * Extract the hosts from the inputXML.
	 * 
	 * @param xmlDoc
	 * @return List of hostnames
	 */
	protected static List<String> getHostsFromXml(Document xmlDoc) 
	{
		XPath xPath = XPathFactory.newInstance().newXPath();
		// Selects hostName under pseudoHost entries whose serverType child equals 1; two
		// pseudoHosts with serverType 1 and 2 yield only the first one's name.
		String expression = "//hosts/pseudoHost[serverType=1]/hostName";
		List<String> hostNames = new ArrayList<String>();
		// An XPath error is logged and an empty list is returned.
		try {
			NodeList nodeList = (NodeList) xPath.compile(expression).evaluate(xmlDoc, XPathConstants.NODESET);

			for (int i=0; i<nodeList.getLength();i++)
			{
	            String nameValue = nodeList.item(i).getTextContent();
		        log.debug("getHostsFromXml: expression="+expression+ " value="+nameValue);
	            // Null or empty names are dropped, so the list can be shorter than the node count.
	            if (nameValue!=null && nameValue.length()>0) {
	            	hostNames.add(nameValue);
	            }
			}
		} catch (XPathExpressionException ex) {
			log.error("getHostsFromXml: Not able to retrieve [" + expression + "]. Reason:" + ex);
		}
		return hostNames;
	}
	
	/**
	 * Evaluates the expression as a string against xmlDoc. XPath string conversion gives the text
	 * of the first matching node, or "" when nothing matches; "" is also returned after a logged
	 * XPath error.
	 */
	protected static String getValueFromXml(String expression, Document xmlDoc) {
		  XPathFactory factory = XPathFactory.newInstance();
		  XPath xpath = factory.newXPath();
		  String value = "";
		  try {
			  value = xpath.compile(expression).evaluate(xmlDoc);
		  } catch (XPathExpressionException ex) {
			  log.error("getValueFromXml: Not able to retrieve [" + expression + "]. Reason:" + ex);
		  }
		  
		  log.debug("getValueFromXml: expression="+expression+ "; value="+value);
		  
		  return value;
	}

	
	/**
	 * Check that the configured user can query the LSF cluster admins through PWS.
	 * @return true if the request succeeded
	 * @throws PluginException if the request did not succeed
	 */
	protected static boolean checkLSFClusterAdmin(Metric m, PWSWebApp PWSResource) throws PluginException {
		// Returns true or throws, never false; the request goes through the Metric overload, so
		// credentials and URL overrides come from the metric's properties.
		boolean result = false;
		ResultHTTP pwsResp = getHTTPRequest("users?rolenames=cluster_admin", m, PWSResource);
		// For whatever reason we did not get the result with the expected status.
		if (pwsResp.success==true) {
			result=true;
		} else {		
	     	// responseCode shows whatever the failed request recorded; a 404 with an empty body or
	     	// a missing credential leaves it as getHTTPRequest found it, because neither path sets
	     	// it.
	     	throw new PluginException("HTTP Response ["+pwsResp.responseCode+"]. Please check configuration properties.");	       
		}		
		return result;
	}  
	
}
