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
 * This class consolidates common routines used by all SAS Grid PWS resources.
 */
public class SASGridPwsUtil {

    private static Log log = LogFactory.getLog(SASGridPwsUtil.class);
    
    public static final String SAS_PROPERTIES = "conf/sas.properties";
    
    /**
     * Location of the HQ agent properties file, relative to the HQ agent directory.
     */
    public static final String HQ_AGENT_PROPERTIES = "conf/agent.properties";

    public static final String PROP_META_HOST = "sas.meta.host";
    public static final String PROP_META_PORT = "sas.meta.port";
    public static final String PROP_META_USER = "sas.meta.user";
    public static final String PROP_META_PWD = "sas.meta.pwd";

    public static final String PROP_HQ_USER = "hq.user";
    public static final String PROP_HQ_PWD = "hq.pwd";

    public static final String PROP_SAS_CONFIG  = "sas.config";
    public static final String PROP_SAS_HOME    = "sas.home";

    //-- HQ Agent properties (appear in conf/agent.properties under the agent dir)
    public static final String PROP_SEV_HOST = "agent.setup.camIP";
    public static final String PROP_SEV_PORT = "agent.setup.camPort";
    public static final String PROP_SEV_SSL_PORT = "agent.setup.camSSLPort";
    public static final String PROP_SEV_IS_SECURE = "agent.setup.camSecure";
    //--

    
    private static Properties sasProps = null;
    /**
     * Starting at 0 makes the first call load any existing file with a positive modification time.
     */
    private static long lastLoadedPropTime = 0;
    private static long lastNotFoundWarningTime = 0;
    private static final long WAIT_TIME_BETWEEN_NOT_FOUND_WARNINGS = 5*60*1000; //5 min.
    
    private static IOMServerUtils iomServerUtil = null;
    private static final long IOM_UTIL_VALIDATE_INTERVAL = 5*60*1000;  // 5min.
    private static long lastIOMUtilValidate = 0;
    
    private static PWSWebApp pwsWebAppServer = null;
    private static final long PWS_LOAD_INTERVAL = 5*60*1000;  // 5min.
    private static long lastPWSLoad = 0;
    
    private static String hqAgentDir = null;
    
    /**
     * Filled once in the static initializer and only read afterwards. Entries are getHostAddress()
     * text, the same form isLocalHost compares against.
     */
    private static Set<String> localIPs = new HashSet<String>();
    private static String localHostname = null;
    
    static {
    	// Init list of localhost IPs
    	localIPs.add("127.0.0.1");
    	try {
    		// Only addresses that the canonical local host name resolves to are added. Interface
    		// addresses not returned for that name are not treated as local.
    		localHostname = InetAddress.getLocalHost().getCanonicalHostName();
    		for (InetAddress localAddr : InetAddress.getAllByName(localHostname))
    			localIPs.add(localAddr.getHostAddress());
    		log.info("Local IPs for [" + localHostname + "] are " + localIPs);
    	} catch (UnknownHostException hostEx) {
    		// Just use default of localhost 127.0.0.1
    		log.warn("Unable to determine local IP addresses.  Using default of 127.0.0.1");
    	}
    }
    
    /**
     * Determines if the passed in hostname resolves to the same host that the HQ agent is running on.
     * 
     * @param hostname - Hostname to check.
     * @return true - If the hostname resolves to one of the local IP addresses.
     *          false - The hostname resolves to a remote host or cannot be resolved
     */
    public static boolean isLocalHost(String hostname) {
    	boolean isLocal = false;
        try {
			InetAddress[] allAddrs = InetAddress.getAllByName(hostname);
			for (InetAddress addr : allAddrs) {
				if (log.isDebugEnabled()) {
					log.debug("isLocalHost: Checking if [" + addr.getHostAddress() + "] matches local IP list [" + localIPs + "]");
				}
				// A host counts as local if any one of its resolved addresses is in the local set.
				if (localIPs.contains(addr.getHostAddress())) {
					isLocal = true;
					break;
				}
			}
		} catch (UnknownHostException hostEx) {
			// Can't determine anything when we can't resolve the hostname
			log.warn("Unable to resolve hostname [" + hostname + "] - isLocalHost==false");
		}
        log.debug("isLocalHost: ["  + hostname + "] = " + isLocal);
        return isLocal;
    }
    
    /**
     * Creates an IOM Utility instance if one has not yet been created. If the instance has already been
     * created, it is returned unless 5 minutes has passed, in which case it is validated to make sure
     * the connection is still valid.
     * 
     * If the connection has become invalid, it is closed and reopened in an attempt to get a new, valid
     * connection.
     * 
     * @return If not already created, a newly created IOMServerUtils instance.  Otherwise the previously
     * created IOM utilities instance with a valid connection.
     */
    public synchronized static IOMServerUtils getIOMUtil() {
        // Connection info is re-read on every call, but an existing IOMServerUtils is only
        // replaced when validation throws. Changed credentials therefore take effect only after
        // the current connection fails.
        ServerConnectionInfo connInfo = getMetadataConnectionInfo();
        try {
            // Creation does not set lastIOMUtilValidate, so the call after the first creation
            // validates at once, because the timestamp is still 0.
            if (iomServerUtil == null)
                iomServerUtil = createIOMUtil(connInfo);
            else if ((System.currentTimeMillis() - lastIOMUtilValidate) > IOM_UTIL_VALIDATE_INTERVAL) {
                // After validate interval time 
                lastIOMUtilValidate = System.currentTimeMillis();
                // Check if current connection is still valid
                iomServerUtil.getPWSSoftwareComponent();
            }
        } catch (IOMServerUtilException iomEx) {
            // The old connection is closed before it is dropped, so a failed connection is not
            // leaked when it is replaced.
            log.warn("Current IOM connection invalid.  Closing and Re-initializing IOM library...", iomEx);
            if (iomServerUtil != null) {
                iomServerUtil.closeOMRConnection();
            }
            iomServerUtil = null;
            try {
            	iomServerUtil = createIOMUtil(connInfo);
            } catch (IOMServerUtilException iomEx2) {
                log.error("Re-initializing IOM library failed.");
                if(iomServerUtil!=null) {
                    iomServerUtil.closeOMRConnection();
                    iomServerUtil = null;
                }
            }
        }
        // May be null when re-creation failed. Callers such as getPWSWebAppServer must check for
        // that.
        return iomServerUtil;
    }
    
    /**
     * Initializes the IOM Utility object and connects to the metadata server (if possible).
     * @param connInfo Metadata server connection information
     * @return The initialized IOM utilities instance
     * @throws IOMServerUtilException If the connection to the metadata server cannot be initialized
     */
    private synchronized static IOMServerUtils createIOMUtil(ServerConnectionInfo connInfo) throws IOMServerUtilException {
        log.debug("Creating SAS IOM Server utilities...");
        
        IOMServerUtils util = new IOMServerUtils(connInfo.getHost(), connInfo.getPort(), connInfo.getUser(), connInfo.getPassword());
        
        log.debug("SAS IOM Server utilities created");
        
        // Connect to the metadata server
        try {
        	util.initializeOMRConnection();
        	log.info("Successfully initialized SAS IOM Server utilities");
        	return util;
        } catch (Exception e) {
            log.error("Error: Unable to initialize connection to SAS Metadata Server.  Detection and measurement collection may not function correctly.", e);
            throw new IOMServerUtilException("Unable to initialize connection to SAS Metadata Server");
        }

    }
    
    /**
     * Loads the HQ Agent properties from conf/agent.properties under the HQ agent directory.
     * 
     * @return Properties set read from the file; empty if the file could not be read.
     */
    public static Properties getHQAgentProperties() {
    	Properties agentProps = new Properties();
    	
    	String agentDir = getHQAgentDir();
    	
    	// If getHQAgentDir fell back to "../..", this path is relative to the working directory.
    	File f = new File(agentDir,HQ_AGENT_PROPERTIES);
    	
    	// A missing or unreadable file leaves agentProps empty, so callers get their own defaults.
    	try (FileInputStream in = new FileInputStream(f)) {
    		agentProps.load(in);
    	} catch (IOException ioEx) {
    		log.error("Unable to find the HQ agent properties file [" + f + "]", ioEx);
    	}
    	log.debug("HQ properties file is [" + f + "]");
    	return agentProps;
    }
    
    
    /**
     * Returns the value of the first line that contains key, compared case-insensitively, or null
     * if there is none or the file is missing. The text from the match is split at the first "=",
     * and the value ends at the first space. Example: key "java_opts" on the line "export
     * JAVA_OPTS=-Xmx1g -Dx=y" gives "-Xmx1g". Because the match is a substring, key "HOME" also
     * matches "SAS_HOME=..." and "HOMEDIR=...". With "KEY = v", the value part starts with a
     * space, so "" is returned.
     */
    public static String getPWSCfgValue(File cfgFile, String key) {
    	// Read the value of the given key from the environment file
    	String value = null;
    	log.debug("Retrieving value of [" + key + "] from [" + cfgFile + "]...");
    	if(cfgFile!=null && cfgFile.exists() && cfgFile.isFile()) {
    		try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(cfgFile)))) {
    			boolean done = false;
    			String line = br.readLine();
    			int index = 0;
    			while(!done && line != null) {
    				line = line.trim();
    				index = line.toLowerCase().indexOf(key.toLowerCase());
    				if(index>=0) {
    					line = line.substring(index);
    					String[] pair = line.split("=",2);
    					if(pair.length==2 && pair[0].toLowerCase().startsWith(key.toLowerCase())) {
    						int spacePos = pair[1].indexOf(' ');
    						value = spacePos>-1?pair[1].substring(0, spacePos):pair[1];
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
        log.debug("The value of [" + key + "] in SAS Web App Server environment file [" + (cfgFile == null ? null : cfgFile.getAbsolutePath()) + "] is [" + value + "]");
        return value;
    }
    
    /**
     * Determines the HQ agent directory, assumed to be three levels above the agent's PDK directory,
     * and caches it for later retrieval.
     * 
     * @return The canonical location of the agent if it contains a conf subdirectory.  Otherwise the
     * relative location "../.." is returned instead.
     */
    public static synchronized String getHQAgentDir() {
	    // Computed once and cached for the life of the class. A directory that appears later is
	    // not picked up.
	    if(hqAgentDir==null) {
	    	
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
            // The agent root is assumed to be three levels above the PDK directory.
            String agentDir = ProductPluginManager.getPdkDir() + "/../../..";
            boolean found = false;

            // Check that the expected agent directory exists and has a conf subdirectory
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
                log.warn("Did not find HQ agent dir at expected location of [" + ProductPluginManager.getPdkDir() + "/../../.." + "]...defaulting to [../..]");
                // The fallback is relative, so it resolves against the process working directory,
                // as does every file built from it.
                agentDir = "../..";
            }
            log.debug("HQ Agent Dir = [" + agentDir + "]");

            hqAgentDir = agentDir;
        }
	    return hqAgentDir;
    }
    
    /**
     * Creates the SAS Grid Manager PWS Tier platform resource in HQ, but only if it does not already exist.
     * 
     * @param config
     */
    public static void createSASGridPWSPlatformTier(ConfigResponse config) {
        log.info("createSASGridPWSPlatformTier: Creating/Updating SAS Grid PWS Platform Resource...");
        try {
            ServerConnectionInfo sasInfo = getMetadataConnectionInfo();
            
            // Get our local HQ agent properties
            Properties agentProps = getHQAgentProperties();
            // Secure mode applies only when the property is "yes", compared case-insensitively;
            // anything else uses the plain port. Defaults are 7443 for SSL and 7080 for plain.
            boolean isSecure = "yes".equalsIgnoreCase(agentProps.getProperty(PROP_SEV_IS_SECURE,"no"));
            String hqServer = agentProps.getProperty(PROP_SEV_HOST, "unknown_sas_env_mgr_hostname");
            String hqPort = "0";
            if (isSecure) hqPort = agentProps.getProperty(PROP_SEV_SSL_PORT, "7443");
            else hqPort = agentProps.getProperty(PROP_SEV_PORT, "7080");

            String hqUser = sasInfo.getHQUser();
            String hqPwd = sasInfo.getHQPassword();

            log.debug("HQAPI connection string: hyperic://" + hqUser + ":" + "********" + "@" + hqServer + ":" + hqPort + "/isSecure=" + isSecure);
            // A non-numeric port property makes parseInt throw NumberFormatException. The
            // catch-all below logs it, and no platform is created.
            HQApi api = new HQApi(hqServer, Integer.parseInt(hqPort), isSecure, hqUser, hqPwd);
            
			// Get the agent ID of the HQ agent running on this local host
			Agent hqServerAgent = null;
			AgentApi agentApi = api.getAgentApi();
			List<Agent> agentList = agentApi.getAgents().getAgent();
			log.debug("Found [" + agentList.size() + "] agents");
			if (agentList.size() == 0)
				log.warn("No agents found.  Are login credentials correct (" + hqUser + "," + "********" + ")?");
			else {
				List<String> allAgentIPs = new ArrayList<String>();
				// The loop does not break, so if several registered agents resolve to this host,
				// the last one wins. Each isLocalHost call does a DNS lookup.
				for (Agent agent : agentList) {
					String ip = agent.getAddress();
					log.debug("\tFound agent at [" + ip + "]");
					allAgentIPs.add(ip);
					if (isLocalHost(ip)) {
						hqServerAgent = agent;
						log.debug("Found local agent at : " + ip);
					}
				}
				if (hqServerAgent == null)
					log.warn("Unable to find local agent in registered agent list : " + allAgentIPs);
			}

            ResourceApi resApi = api.getResourceApi();

            // Get the platform prototype
            ResourcePrototype sasPrototype = resApi.getResourcePrototype(SASGridConstants.HQ_GRID_PLATFORM).getResourcePrototype();

            // This local variable shadows the static cache field of the same name.
            PWSWebApp pwsWebAppServer = getPWSWebAppUtil();
            if (pwsWebAppServer == null) {
            	log.warn("Unable to create SAS Grid Server Tier platform resource.");
            	return;
            }

            // Check if the resource already exists
            String pwsPlatformFQDN = pwsWebAppServer.getId();
            String pwsPlatformName = "SAS Grid Manager";

            log.debug("Finding existing SAS Grid Platform Web Svc platform resource [" + pwsPlatformName + "]...");
            List<Ip> ips = new ArrayList<Ip>();
            Ip ip = new Ip();
            // The platform IP is the address of the local host name. It can differ from the
            // canonical-name addresses collected in localIPs.
            ip.setAddress(InetAddress.getByName(InetAddress.getLocalHost().getHostName()).getHostAddress());
            ips.add(ip);

            Map<String, String> platformConfig = new HashMap<String, String>();
            
            // The platform is keyed by the PWS metadata id used as FQDN, so one platform is
            // created per PWS id. Existence is checked before the local agent is required, so an
            // existing platform is left alone even when no local agent was found.
            ResourceResponse existingPlatform = resApi.getPlatformResourceByFqdn(pwsPlatformFQDN, false, false);
            if (existingPlatform.getResource() != null) { // Exists
                log.debug("The platform [" + pwsPlatformFQDN + "] already exists.  Nothing to create.");
                return;
            } else if (hqServerAgent == null) {
                log.warn("Could not find registered local HQ agent.  Unable to create platform [" + pwsPlatformFQDN + "]");
                return;
            } else { // Create the resource

                log.info("Creating SAS Grid Manager Tier platform resource [" + pwsPlatformName + "]...");
                log.debug("Creating platform:");
                log.debug("\tagent  = " + hqServerAgent);
                log.debug("\tproto  = " + sasPrototype);
                log.debug("\tname   = " + pwsPlatformName);
                log.debug("\tfqdn   = " + pwsPlatformFQDN);
                log.debug("\tIPs[" + ips.size() + "] = " + ips);
                log.debug("\tconfig = " + platformConfig);
                ResourceResponse rResp = resApi.createPlatform(hqServerAgent, sasPrototype, pwsPlatformName, pwsPlatformFQDN, ips, platformConfig);
                if ("SUCCESS" != rResp.getStatus().toString())
                    log.error("There was a problem creating the Platform Web Svc Tier platform resource: " + rResp.getError().getReasonText());
            }

        } catch (Exception e) {
            log.error("Unable to create the Platform Web Svc Tier platform resource", e);
        }
    }
    
    /**
     * Returns the cached PWS web app, reloading it from metadata when it is missing or older than 5 minutes.
     */
    public synchronized static PWSWebApp getPWSWebAppUtil() {
        try {
            // lastPWSLoad is stamped before loading. If the load throws, the previous cached app
            // is kept and no retry happens for 5 minutes. A null result, meaning no PWS in
            // metadata, is cached as null, and because of the null check it is reloaded on every
            // later call.
            if (pwsWebAppServer == null || (System.currentTimeMillis() - lastPWSLoad) > PWS_LOAD_INTERVAL) {
            	lastPWSLoad = System.currentTimeMillis();
                pwsWebAppServer = getPWSWebAppServer();
            } 
        }  catch (IOMServerUtilException iomEx) {
        	log.warn("getPWSWebAppUtil: Error getting PWSWebApp: " + iomEx);
        }
        return pwsWebAppServer;
    }
    
    /**
     * Determines the Platform Web Svc web app as defined in metadata.
     * 
     * @return The first Platform Web Svc resource found in metadata, or null if there aren't any.
     * @throws IOMServerUtilException 
     */
    private synchronized static PWSWebApp getPWSWebAppServer() throws IOMServerUtilException {
        PWSWebApp pwsWebAppServer = null;
        
        log.debug("getPWSWebAppServer: Determining PWS App server from metadata");
        
        IOMServerUtils iomUtil = getIOMUtil();
        if (iomUtil == null)
        	return null;
        
        List<IOMSoftwareResource> pwsSoftwareResource = iomUtil.getPWSSoftwareComponent();
        if (pwsSoftwareResource.size() == 0) {
            // No pws - simple log this and do nothing
        	log.info("Did not find any PLATFORMPWS Web App Servers in metadata. Will not create hq resource.");
        	pwsWebAppServer = null;
        } else { // > 0 number of pws... create PWS instance for the first one in
            // metadata
        	IOMSoftwareResource pws = pwsSoftwareResource.get(0);
        	pwsWebAppServer = new PWSWebApp(pws.getName(), 
        	                                                      pws.getId(),
        	                                                      pws.getProperty(SASGridConstants.PROP_PLATFORMPWS_CONTEXTROOT),
        	                                                      pws.getProperty(SASGridConstants.PROP_PLATFORMPWS_SERVICE_URL),
        	                                                      iomUtil.getCASConnectionURL());
      	
        	log.debug("Created PWSWebApp: " + pwsWebAppServer.toString());
        }
        log.debug("PWS Web App Server is [" + pwsWebAppServer + "]; Number of pwsSoftwareResources found: " + pwsSoftwareResource.size());
        return pwsWebAppServer;
    }
        
    /**
     * Retrieves the SAS Metadata Server and HQ connection properties from conf/sas.properties,
     * using default values for properties that are not defined.
     */
    public synchronized static ServerConnectionInfo getMetadataConnectionInfo() {
        File f = new File(getHQAgentDir(), SAS_PROPERTIES);
        if (f.exists()) {
	        // Reload only when the file's modification time is newer than the last successful
	        // load. lastLoadedPropTime is set only after load() succeeds, so a failed read is
	        // retried on the next call. Each reload starts from a fresh Properties backed by
	        // System properties, so keys deleted from the file stop applying instead of lingering.
	        if (lastLoadedPropTime < f.lastModified()) {
	            // The file has been modified and needs to be reloaded
	            // Always load the System properties and then override with those found
	            // in this property file.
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
	                    if (fis != null) {
	                        try {
	                            fis.close();
	                        } catch (IOException ioe) {
	                            // Ignore
	                        }
	                    }
	                }
	            } else {
	                log.warn("Could not find [" + f + "] to load Metadata Server connection information");
	            }
	        }
        } else {  // File does not exist 
        	// If 5 minutes has elapsed, print out a warning message in the log
        	if ((System.currentTimeMillis() - lastNotFoundWarningTime) > WAIT_TIME_BETWEEN_NOT_FOUND_WARNINGS) {
        		log.warn("The SAS configuration file [" + f + "] does not exist.  SAS plugins may not function properly.");
        		lastNotFoundWarningTime = System.currentTimeMillis();
        	}
        }
        
        
        // Nothing loaded yet, so fall back to the system properties and the defaults below
        if (sasProps == null)
            sasProps = new Properties(System.getProperties());
        // Unset keys fall back to System properties and then to these defaults. The metadata
        // password has no default and is null when unset. The HQ user and password default to the
        // metadata user and password.
        String host = sasProps.getProperty(PROP_META_HOST, "localhost");
        String port = sasProps.getProperty(PROP_META_PORT, "8561");
        String user = sasProps.getProperty(PROP_META_USER, "sasadm@saspw");
        String pwd = sasProps.getProperty(PROP_META_PWD);
        String hqUser = sasProps.getProperty(PROP_HQ_USER, user);
        String hqPwd = sasProps.getProperty(PROP_HQ_PWD, pwd);
        ServerConnectionInfo result = new ServerConnectionInfo(host, port, user, pwd, hqUser, hqPwd);
        log.debug("SAS connection info: " + result);
        return result;
    }
    
    protected static ResultHTTP getHTTPRequest(String resource, Metric m, PWSWebApp PWSResource) throws PluginException {
        // Credentials come from the metric's properties. If either is absent, the request is not
        // attempted.
        String user = m.getProperties().getProperty(SASGridConstants.HQ_GRID_OPT_LSF_ADMIN_USER);
        String pwd = m.getProperties().getProperty(SASGridConstants.HQ_GRID_OPT_LSF_ADMIN_PWD);
        return getHTTPRequest(resource, PWSResource, user, pwd);
    }

    protected static ResultHTTP getHTTPRequest(String resource, PWSWebApp PWSResource, String user, String pwd) throws PluginException {        
    	String casLogonURL = PWSResource.getCasLogonURL();
        ResultHTTP result = new ResultHTTP();

        // Both credentials are required. Without them no request is made and the result reports
        // failure.
        if (user != null && pwd != null) {
            log.debug("PWS getHTTPRequest casURL: " + casLogonURL + ", lsfAdmin_user: " + user);
            if (casLogonURL == null) {
                throw new PluginException("CAS Logon URL not found.  Required to reach PWS.");
            }

            // PlatformPWS logon
            AuthenticationClient authClient = new AuthenticationClient(casLogonURL);
            try {
            	log.debug("PWS getHTTPRequest: about to call logon() to get ticket granting ticket.");
                // A logon failure is raised as PluginException, while a failure to get a service
                // ticket below only returns an unsuccessful result.
                authClient.logon(user, pwd);
            } catch (LogonFailureException e) {
                throw new PluginException(e);
            }

            String serviceURL = PWSResource.getBaseURI() + resource;
            String serviceTicket = null;
            log.debug("PWS getHTTPRequest: About to acquireTicket for serviceURL: " + serviceURL);
            try {
                serviceTicket = authClient.acquireTicket(serviceURL);
            }
            catch(Exception e) {
                log.error("getHTTPRequest: Failed to acquire service ticket: " + e);
            }

            if(serviceTicket == null) {
                log.error("getHTTPRequest: Failed to acquire service ticket. Can't authenticate to CAS server.");
                result.success = false;
                return result;
            }

            String httpGetUrl = "";
            // The separator is chosen from resource, not from the base URI. Example:
            // "users?rolenames=cluster_admin" gets "&ticket=", and "version" gets "?ticket=".
            if (resource.contains("?")) // For URLs that already contain ? as delimiter, add ticket parameter
                                        // (e.g., "&ticket=")
                httpGetUrl = serviceURL + "&ticket=" + serviceTicket;
            else
                // For URLs that do not already contain ? as delimiter (no query string), add the ticket parameter
                httpGetUrl = serviceURL + "?ticket=" + serviceTicket;
            
            // The service ticket is masked so that it never reaches the log.
            log.debug("http get url: " + httpGetUrl.replace(serviceTicket, "********"));
            
            try {
            	// Do HTTP Get
            	HttpGet get = new HttpGet(httpGetUrl);
            	get.setHeader("Accept", "application/xml");
            	HttpResponse response = new DefaultHttpClient().execute(get);

            	// Save response contents
            	int responseCode = response.getStatusLine().getStatusCode();
            	// A 404 is handled like a 200: the body is read and parsed, but success ends up
            	// false. Other codes record the code and reason without reading the body.
            	if (responseCode != 200 && responseCode != 404) { // Any other response code is recorded
                                                                  // as a failure
            		log.warn("getHTTPRequest response code: [" + responseCode + "] "+ response.getStatusLine().getReasonPhrase());
            		result.success = false;
            		result.responseCode = responseCode;
            		result.errMessage = response.getStatusLine().getReasonPhrase();               
                } else { 
                	// 200 or 404 HTTP response
                    log.debug("getHTTPRequest response code: [" + responseCode + "] "+ response.getStatusLine().getReasonPhrase());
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
                            // Make sure version resource response content is not converted to xml document
                            // as other resources 
                            if (!resource.equalsIgnoreCase("version")) {
                                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                                // Do not resolve external entities or DTDs in the response
                                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                                dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                                DocumentBuilder db = dbf.newDocumentBuilder();
                                // A 404 body that is not XML throws SAXException here, before
                                // success, responseCode or errMessage are set by this branch. A
                                // 200 with malformed XML is never marked successful.
                                result.xmlContentDoc = db.parse(new InputSource(new StringReader(output)));
                            }
                            if (responseCode == 200) {
                                // HTTP resource exists, so set metric to avail.
                                result.success = true;
                            }
                            else {
                                //HTTP resource does not exist.  Set metric to not avail.
                                result.success = false;
                                // A 404 with an empty body leaves responseCode and errMessage
                                // unset.
                                if (!output.isEmpty()) { // Store HTTP 404 error message.
                                    result.responseCode = responseCode;
                                    result.errMessage = response.getStatusLine().getReasonPhrase();
                                }
                            }
                        }
                        catch (RuntimeException e) {
                            // Aborting releases the connection. The 500 is set here locally; it is
                            // not the server's status.
                            get.abort();
                            result.success = false;
                            result.responseCode = 500;
                            log.warn("Not able to get the PWS http response content.");
                        }
                    }
                }
            }
            catch(IOException ioEx) {
                log.error("HTTPGet Failed.");
            }
            catch (ParserConfigurationException e) {
                log.error("Failed to build XML Content Document.");
            }
            catch (SAXException e) {
                log.error("Failed to parse XML Content Document.");
            }
        } else {
            result.success = false;
            log.error("LSF Administrator credentials are required to enable monitoring of LSF.");
        }
        return result;
    }
    
    protected static List<String> getHostsFromXml(Document xmlDoc) {
        XPathFactory factory = XPathFactory.newInstance();
        XPath xPath = factory.newXPath();
        // Selects the hostName of each pseudoHost under hosts whose serverType child equals 1.
        // Empty names are dropped.
        String expression = "//hosts/pseudoHost[serverType=1]/hostName";
        List<String> hostNames = new ArrayList<String>();
        try {
            NodeList nodeList = (NodeList)xPath.compile(expression).evaluate(xmlDoc, XPathConstants.NODESET);
            for (int i = 0; i < nodeList.getLength(); i++ ) {
                String nameValue = nodeList.item(i).getTextContent();
                log.debug("getHostsFromXml: expression=" + expression + " value=" + nameValue);

                if (nameValue != null && nameValue.length() > 0)
                    hostNames.add(nameValue);
            }
        }
        catch(XPathExpressionException ex) {
            log.error("getHostsFromXml: Not able to retrieve [" + expression + "]. Reason:" + ex);
        }
        return hostNames;
   }

   protected static String getValueFromXml(String expression, Document xmlDoc) {
        XPathFactory factory = XPathFactory.newInstance();
        XPath xpath = factory.newXPath();
        String value = "";
        
        try {
            // XPath string evaluation yields "" when nothing matches. An invalid expression also
            // leaves "", so callers cannot tell the two apart.
            value = xpath.compile(expression).evaluate(xmlDoc);

        } catch(XPathExpressionException ex) {
            log.error("getValueFromXml: Not able to retrieve [" + expression + "]. Reason:" + ex);
        }
        log.debug("getValueFromXml: expression=" + expression + "; value=" + value);
        return value;
    }

    // Checks that the configured LSF administrator can read the users in the cluster_admin role.
    protected static boolean checkLSFClusterAdmin(Metric m, PWSWebApp PWSResource) throws PluginException {
        boolean result = false;
        // Success means the configured user can list cluster_admin users.
        ResultHTTP pwsResp = getHTTPRequest("users?rolenames=cluster_admin", m, PWSResource);
        if (pwsResp.success) {
            result = true;
        } else {
            // A 403 means the user authenticated but lacks rights, and it is raised as an error.
            // Any other failure just returns false.
            if (pwsResp.responseCode == 403) {
                throw new PluginException("LSF Cluster Administrator credentials required.");
            }
        }
        return result;
    }
}
