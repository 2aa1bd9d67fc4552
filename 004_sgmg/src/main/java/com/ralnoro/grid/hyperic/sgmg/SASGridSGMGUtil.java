package com.ralnoro.grid.hyperic.sgmg;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralnoro.grid.hyperic.iom.IOMConstants;
import com.ralnoro.grid.hyperic.iom.IOMServerUtilException;
import com.ralnoro.grid.hyperic.iom.IOMServerUtils;
import com.ralnoro.grid.hyperic.iom.IOMSoftwareResource;
import com.ralnoro.grid.representations.ErrorResponse;
import com.ralnoro.grid.representations.Host;
import com.ralnoro.grid.representations.Hosts;
import com.ralnoro.grid.representations.Jobs;
import com.ralnoro.grid.representations.Queue;
import com.ralnoro.grid.representations.Queues;
import com.ralnoro.util.BASE64;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.hyperic.hq.product.Metric;
import org.hyperic.hq.product.PluginException;
import org.hyperic.hq.product.ProductPluginManager;

/**
 * Provides common utility methods for other SGMG detection and measurment plugins.
 *
 */

public class SASGridSGMGUtil {

	// Logger
	private static Log log = LogFactory.getLog(SASGridSGMGUtil.class);

	// Property constants

	// SAS Metadata Repository (OMR) properties
	public static final String SAS_PROPERTIES = "conf/sas.properties";
	public static final String HQ_AGENT_PROPERTIES = "conf/agent.properties";

	// Constants for reference into properties file
	public static final String PROP_META_HOST = "sas.meta.host";
	public static final String PROP_META_PORT = "sas.meta.port";
	public static final String PROP_META_USER = "sas.meta.user";
	public static final String PROP_META_PWD = "sas.meta.pwd";
	public static final String PROP_HQ_USER = "hq.user";		// HQ web console username
	public static final String PROP_HQ_PWD = "hq.pwd";			// HQ web console password
	public static final String PROP_SAS_CONFIG = "sas.config";
	public static final String PROP_SAS_HOME = "sas.home";

	// HQ Server Connectivity Information
	public static final String PROP_SEV_HOST = "agent.setup.camIP";
	public static final String PROP_SEV_PORT = "agent.setup.camPort";
	public static final String PROP_SEV_SSL_PORT = "agent.setup.camSSLPort";
	public static final String PROP_SEV_IS_SECURE = "agent.setup.camSecure";

	// Caches the last loaded properties from the config file
	private static Properties sasProps = null;
	private static long lastLoadedPropTime = 0;
	private static long lastNotFoundWarningTime = 0;
	/**
	 * 1000 * 60 * 5 = 300000 ms.
	 */
	private static final long WAIT_TIME_BETWEEN_NOT_FOUND_WARNINGS = 1000 * 60 * 5;

	// Initialize the SAS IOM utilities to talk to the metadata server
	private static IOMServerUtils iomServerUtil = null;
	private static final long IOM_UTIL_VALIDATE_INTERVAL = 1000 * 60 *5; // 5 minutes
	private static long lastIOMUtilValidate = 0;

	// SGMG metadata
	private static SGMGConnection sgmgConnection = null;
	private static final long SGMG_LOAD_INTERVAL = 1000 * 60 *5; // 5 minutes
	private static long lastSGMGLoad = 0;

	private static String hqAgentDir = null;

	private static Set<String> localIPs = new HashSet<String>();
	
	private static String localHostname = null;

	// admin credential
	private static AbstractHttpClient httpClient = new DefaultHttpClient();
	private static String _userid = null;
	private static String _pwd = null;	
	private static String _sgmgTicketUrl = null;
	private static String _sgmgServiceUrl = null;
	private static ObjectMapper mapper = new ObjectMapper();

	// Initialize the SGMG plugin utility
	static {

		localIPs.add("127.0.0.1");

		//  Return the local IP of this machine
		try {
			// Only the addresses that the canonical local name resolves to are collected, plus the
			// loopback entry above.
			localHostname = InetAddress.getLocalHost().getCanonicalHostName();
			for(InetAddress localAddr : InetAddress.getAllByName(localHostname)) {
				localIPs.add(localAddr.getHostAddress());
			}
			log.info("Local IPs for [" + localHostname + "] are " + localIPs);
		} catch (UnknownHostException e) {
			log.warn("Unable to determine local IP addresses.  Using default of 127.0.0.1");
		}

		// Disable the FAIL_ON_UNKNOWN_PROPERTIES so that Jackson will not fail
		// on new properties in the REST API responses.
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	}


	/**
	 * Returns TRUE if the supplied hostname is the hostname the local HQ agent
	 *
	 * @return
	 */
	public static boolean isLocalHost(String hostname) {

		boolean isLocal = false;
		try {
			InetAddress[] allAddrs = InetAddress.getAllByName(hostname);

			for(InetAddress addr : allAddrs) {

				if(log.isDebugEnabled()) {
					log.debug("isLocalHost: Checking if [" + addr.getHostAddress() + "] matches local IP list ["+ localIPs + "]");
				}

				// A single matching address is enough. An unresolvable name is treated as not
				// local.
				if(localIPs.contains(addr.getHostAddress())) {
					isLocal = true;
					break;
				}
			}
		} catch (UnknownHostException uhEx) {
			log.warn("Unable to resolve hostname [" + hostname + "] - isLocalHost==false");
		}

		// DEBUG - log this at debug level
		log.debug("isLocalHost: [" + hostname + "] = " + isLocal);

		return isLocal;
	}


	/**
	 * Retrieves a SAS IOM Server Connecton and returns a IOM Server Utilities object for interaction
	 * with a SAS metadata server.  If a connection to the metadata server does not yet exist and error
	 * will be logged.  If the connection is invalid, this method will attept to re-initialize the connection.
	 *
	 * @return
	 */
	public static synchronized IOMServerUtils getIOMUtil(){

		// Connection info is re-read on every call, but it only takes effect when the utility is
		// created or recreated. A valid cached utility keeps its original host and credentials.
		ServerConnectionInfo connInfo = getMetadataConnectionInfo();

		// Create a new utility
		try {
			if(iomServerUtil == null) {
				iomServerUtil = createIOMUtil(connInfo);
			}
			else if(System.currentTimeMillis() - lastIOMUtilValidate > IOM_UTIL_VALIDATE_INTERVAL) {
				lastIOMUtilValidate = System.currentTimeMillis();

				// Validate
				iomServerUtil.getSgmgSoftwareComponentFromMetadata();
			}
		} catch (IOMServerUtilException e) {
			// Attempt cleanup
			log.warn("Current IOM connection invalid.  Closing and Re-initializing IOM library...", e);
			if (iomServerUtil != null) {
				iomServerUtil.closeOMRConnection();
			}
			// After one failed recreate attempt this method returns null until a later call
			// succeeds. Callers must handle null.
			iomServerUtil = null;


			try {
				iomServerUtil = createIOMUtil(connInfo);

			} catch (IOMServerUtilException ie) {
				log.error("Re-initializing IOM library failed.");
				// Cleanup /shutdown failed connection
				if (iomServerUtil != null) {
					iomServerUtil.closeOMRConnection();
					iomServerUtil = null;
				}
			}


		}

		return iomServerUtil;
	}


	/**
	 * Creates an IOM Server Utility for interacting with a SAS metadata server.
	 *
	 * @param connInfo
	 * @throws IOMServerUtilException
	 */
	private static synchronized IOMServerUtils createIOMUtil(ServerConnectionInfo connInfo) throws IOMServerUtilException {
		IOMServerUtils util = null;

		log.debug("Creating SAS IOM Server utilities...");
		util = new IOMServerUtils(
				connInfo.getHost(),
				connInfo.getPort(),
				connInfo.getUser(),
				connInfo.getPassword());

		log.debug("SAS IOM Server utilities created");
		try {
			util.initializeOMRConnection();
			log.info("Successfully initialized SAS IOM Server utilities");
		} catch (Exception e) {
			log.error("Error: Unable to initialize connection to SAS Metadata Server.  Detection and measurement collection may not function correctly.", e);
			// Any initialization failure, checked or not, becomes IOMServerUtilException so that
			// getIOMUtil's recovery path sees it.
			throw new IOMServerUtilException("Unable to initialize connection to SAS Metadata Server");
		}
		return util;
	}

	/**
	 * Returns the HQ agent properties file
	 * @return
	 */
	public static Properties getHQAgentProperties() {

		// Never returns null. A missing or unreadable file yields empty Properties.
		Properties agentProps = new Properties();
		String agentDir = getHQAgentDir();
		File f = new File(agentDir, HQ_AGENT_PROPERTIES);
		try (FileInputStream in = new FileInputStream(f)) {
			agentProps.load(in);
		} catch (IOException e) {
			log.error("Unable to find the HQ agent properties file [" + f + "]", e);
		}

		log.debug("HQ properties file is [" + f + "]");

		return agentProps;
	}


	/**
	 * Returns the HQ agent diretory
	 * @return
	 */
	public static synchronized String getHQAgentDir() {

		// if null then resolve it
		if (hqAgentDir == null) {
			// Logging for debugging
			try {
				if(log.isDebugEnabled()) {
					log.debug("HQ Agent PDK Dir = [" + ProductPluginManager.getPdkDir() + "]");
					log.debug("Working Canonical Dir = [" + new File(".").getCanonicalPath() +"]");
					log.debug("HQ Agent PDK Canonical Dir = [" + new File(ProductPluginManager.getPdkDir()).getCanonicalPath() +"]");
					log.debug("HQ Agent Canonical Dir = [" + new File(ProductPluginManager.getPdkDir() + "/../../..").getCanonicalPath() +"]");
				}
			} catch(Exception e) {
				log.warn("There was a problem logging HQ agent directories", e);
			}

			// The agent dir is three levels above the PDK dir. For example,
			// /opt/agent/bundles/a/pdk resolves to /opt/agent.
			String agentDir = ProductPluginManager.getPdkDir() + "/../../..";
			boolean found = false;

			try {
				File f = new File(agentDir);

				if(f.exists() && f.isDirectory()) {
					// A directory is accepted only if it has a conf subdirectory, because both
					// properties files are read from there.
					File confDir = new File(f, "conf");

					if(confDir.exists() && confDir.isDirectory()) {
						agentDir = f.getCanonicalPath();
						found = true;
					}
					else {
						log.warn("Found HQ agent dir at [" + agentDir + "], but the expected [conf] subdirectory does not exist.");
					}
				}
				else {
					log.warn("Did not find the HQ agent dir at [" + agentDir + "].");
				}

			} catch (IOException ioEx) {
				log.warn("Unable to determine HQ agent directory", ioEx);
			}

			if(!found) {
				log.warn("Did not find HQ agent dir at expected location of [" + ProductPluginManager.getPdkDir() + "/../../..]...defaulting to [../..]");
				// Relative to the process working directory. The fallback is cached like a found
				// dir and is never resolved again.
				agentDir = "../..";
			}

			log.debug("HQ Agent Dir = [" + agentDir + "]");

			hqAgentDir = agentDir;
		}

		return hqAgentDir;
	}


	/**
	 * Returns the cached SGMG connection, reloading it from metadata when it is missing or stale.
	 *
	 * @return
	 */
	public static synchronized SGMGConnection getSGMGWebAppUtil() {
		// Create a new connection or re-load it if it's been a while.
		try {
			// Reloaded at most every 300000 ms. The timestamp is set first, so a failed load is
			// not retried before the interval ends. On exception the previous connection is kept.
			// A null result replaces it and forces a reload on the next call.
			if(sgmgConnection == null
					|| System.currentTimeMillis() - lastSGMGLoad > SGMG_LOAD_INTERVAL) {
				lastSGMGLoad = System.currentTimeMillis();
				sgmgConnection = getSGMGConnection();
			}
		} catch (IOMServerUtilException e) {
			log.warn("getSGMGWebAppUtil: Error getting SGMGConnection: " + e );
		}

		return sgmgConnection;
	}

	/**
	 * Builds an SGMG connection from the SAS Workload Orchestrator metadata.
	 *
	 * @return
	 */
	private static synchronized SGMGConnection getSGMGConnection() throws IOMServerUtilException {

		SGMGConnection sgmgConnection = null;
		Map<String, String> tcpipMetadata = null;	// TCP/IP connection info
		IOMSoftwareResource sgmgSoftwareMeta = null;
		String masterHostsStr = "";
		
		log.debug("getSGMGMetadata: Getting SGMG info from metadata");

		IOMServerUtils iomUtil = getIOMUtil();

		if (iomUtil == null) {
			return null;
		}

		// Get the TCP/IP info
		tcpipMetadata = iomUtil.getSgmgTCPIPmetadata();
		
		// Get SGMG software information
		sgmgSoftwareMeta = iomUtil.getSgmgSoftwareComponentFromMetadata();
		
		// Get master host list
		masterHostsStr = iomUtil.getSgmgMasterHostsFromMetadata();

		// Both the TCP/IP info and the software component are required; the master host list may
		// be empty.
		if(!tcpipMetadata.isEmpty() && sgmgSoftwareMeta != null) {

			sgmgConnection = new SGMGConnection("SAS Workload Orchestrator",
					sgmgSoftwareMeta.getId(),
					tcpipMetadata.get(IOMConstants.TCPIP_COMM_PROTOCOL),
					tcpipMetadata.get(IOMConstants.TCPIP_HOSTNAME),
					tcpipMetadata.get(IOMConstants.TCPIP_PORT),
					masterHostsStr);
			log.debug("Created SGMGConnection: " + sgmgConnection.toString());
			
		} else {
			log.info("Did not find the SAS Workload Orchestrator components in metadata. Will not create hq resource.");
			sgmgConnection = null;
		}



		log.debug("SGMG Connection is [" + sgmgConnection + "]");

		return sgmgConnection;
	}


	/**
	 * Gets SAS Metadata Connection Information from the associated properties file.
	 * The properties file is [HQ agent dir]/conf/sas.properties
	 *
	 * @return
	 */
	public static synchronized ServerConnectionInfo getMetadataConnectionInfo() {

		// Load the appropriate SAS properties file only if it exists and if it's changed since the last time it was loaded.
		File f = new File(getHQAgentDir(), SAS_PROPERTIES);
		if(f.exists()) {
			// lastLoadedPropTime records when the load finished, not the file's timestamp. A
			// failed load leaves it unchanged, so the read is retried on the next call.
			if(lastLoadedPropTime < f.lastModified()) {
				// Lazy init and (re)load the map of properties
				sasProps = new Properties(System.getProperties());

				// Checked again in case the file is removed between the two checks.
				if(f.exists()) {
					// Load the properties as key=value
					FileInputStream fis = null;
					try {
						fis = new FileInputStream(f);
						sasProps.load(fis);
						log.info("Successfully (re)loaded SAS Metadta Connection information from [" + f + "]");
						lastLoadedPropTime = System.currentTimeMillis();

					} catch (IOException ioEx) {
						log.error("Unable to load SAS Metadata Server connection information from [" + f + "]", ioEx);
					}
					finally {
						if(fis != null)
							try { fis.close(); } catch(IOException ioE) {}
					}
				}
				else {
					log.warn("Could not find [" + f + "] to load Metadata Server connection information");
				}
			}
		}

		else {
			// The missing-file warning is logged at most once every 300000 ms.
			if(System.currentTimeMillis() - lastNotFoundWarningTime > WAIT_TIME_BETWEEN_NOT_FOUND_WARNINGS) {
				log.warn("The SAS configuration file [" + f + "] does not exist.  SAS plugins may not function properly.");
				lastNotFoundWarningTime = System.currentTimeMillis();
			}
		}
		


		if(sasProps == null) {
			sasProps = new Properties(System.getProperties());
		}
		// Read each property from the properties file, falling back to the system properties and then the defaults
		String host = sasProps.getProperty(PROP_META_HOST,"localhost");
		String port = sasProps.getProperty(PROP_META_PORT,"8561");
		String user = sasProps.getProperty(PROP_META_USER,"sasadm@saspw");
		// There is no default password, so pwd may be null.
		String pwd = sasProps.getProperty(PROP_META_PWD);
		// Agent console credentials fall back to the metadata user and password.
		String hqUser = sasProps.getProperty(PROP_HQ_USER, user);
		String hqPwd = sasProps.getProperty(PROP_HQ_PWD, pwd);

		ServerConnectionInfo result = new ServerConnectionInfo(host, port, user, pwd, hqUser, hqPwd);

		log.debug("SAS connection info: " + result);

		return result;
	}

	/**
	 * SGMG HTTP get
	 *
	 * @param restParms
	 * @param m
	 * @param sgmgResource
	 * @return
	 * @throws PluginException
	 */
	protected static ResultHTTP getHTTPRequest(RestParms restParms,
			Metric m,
			SGMGConnection sgmgResource) throws PluginException {
		// A missing metric property comes through as null and is handled by the credential and URL
		// checks downstream.
		String user = m.getProperties().getProperty(SASGridConstants.HQ_GRID_OPT_ADMIN_USER);
		String pwd = m.getProperties().getProperty(SASGridConstants.HQ_GRID_OPT_ADMIN_PWD);
		String sgmgTicketUrl = m.getProperties().getProperty(SASGridConstants.HQ_GRID_OPT_TICKET_URL);
		String sgmgServiceUrl = m.getProperties().getProperty(SASGridConstants.HQ_GRID_OPT_SERVICE_URL);

		return getHTTPRequest(restParms, sgmgResource, user, pwd, sgmgTicketUrl, sgmgServiceUrl);
	}


	/**
	 * 
	 * @param restParms
	 * @param sgmgResource
	 * @param user
	 * @param pwd
	 * @param sgmgTicketUrl
	 * @param sgmgServiceUrl
	 * @return
	 * @throws PluginException
	 */
	protected static ResultHTTP getHTTPRequest(RestParms restParms,
			SGMGConnection sgmgResource,
			String user, String pwd,
			String sgmgTicketUrl,
			String sgmgServiceUrl ) throws PluginException {

		return getHTTPRequestInternal(restParms, sgmgResource, user, pwd, sgmgTicketUrl, sgmgServiceUrl, false);
	}

	/**
	 *
	 * @param restParms
	 * @param sgmgResource
	 * @param user
	 * @param pwd
	 * @param sgmgTicketUrl
	 * @param sgmgServiceUrl
	 * @param useST
	 * @return
	 * @throws PluginException
	 */
	protected static synchronized ResultHTTP getHTTPRequestInternal(RestParms restParms,
			SGMGConnection sgmgResource,
			String user, String pwd,
			String sgmgTicketUrl,
			String sgmgServiceUrl,
			boolean useST ) throws PluginException {

		ResultHTTP result = null;
		String ticketURL = "";
		String serviceURL = "";
		String httpGetUrl = "";

		String serviceTicket = null;
		boolean credsChanged = false;
		boolean urlsChanged = false;

		result = new ResultHTTP();

		// Without both credentials no request is sent and the URL cache is left untouched.
		if (user == null || user.isEmpty() 	||
				pwd == null || pwd.isEmpty() ) {
			result.success = false;
			log.error("SGMG getHTTPRequest: Administrator credentials are required to enable monitoring of SAS Workload Orchestrator.");
			return result;
		}

		log.debug("SGMG getHTTPRequestswo.admin.user=" + user);
		log.debug("sgmg.ticket.url=" + sgmgTicketUrl + "; sgmg.service.url=" + sgmgServiceUrl);

		if (_userid != null && _pwd != null  && (!user.equals(_userid) || !pwd.equals(_pwd))  ){
			credsChanged = true;
			log.debug("getHTTPRequest: sgmg.admin.user/sgmg.admin.pwd value changed.");
		}

		// Null and empty compare as equal here, so changing between them does not count as a
		// change.
		if (!areSame(_sgmgTicketUrl, sgmgTicketUrl) || !areSame(_sgmgServiceUrl,sgmgServiceUrl) ) {
			urlsChanged = true;
			log.debug("getHTTPRequest: sgmg.ticket.url/sgmg.service.url value changed. Previous sgmg.ticket.url=" + _sgmgTicketUrl + "; Previous sgmg.service.url=" + _sgmgServiceUrl);
		}

		// With no override URL, the metadata base URI is used as is, without SGMG_GRID_REST_PATH.
		// With an override, that path goes between the override and urlPath.
		if ( isEmpty(sgmgTicketUrl) ) {
			ticketURL = sgmgResource.getBaseURI() + restParms.urlPath;
		}
		else {
			ticketURL = sgmgTicketUrl + SASGridConstants.SGMG_GRID_REST_PATH + restParms.urlPath;
		}

		if ( isEmpty(sgmgServiceUrl) ) {
			serviceURL = sgmgResource.getBaseURI() + restParms.urlPath;
		}
		else {
			serviceURL = sgmgServiceUrl + SASGridConstants.SGMG_GRID_REST_PATH + restParms.urlPath;
		}

		// The GET always goes to the service URL.
		httpGetUrl = serviceURL;

		log.debug("SGMG getHTTPRequest get url: " + httpGetUrl );

		// execute the method
		try {
			HttpGet get = new HttpGet(httpGetUrl);
			HttpResponse response = null;

			HttpParams params = new BasicHttpParams();
			String usernameColonPassword = user + ":" + pwd;
			// Credentials are turned into bytes with the platform default charset before Base64
			// encoding.
			String basicAuthPayload = "Basic " + BASE64.encode( usernameColonPassword.getBytes() );

			// No out-of-box auto directs from sgmg master host to service URL, turn off the httpclient redirect.
			params.setParameter("http.protocol.handle-redirects",false);
			get.setParams(params);

			// Use basic authentication
			get.setHeader("Authorization", basicAuthPayload);

			// setHeader replaces any Accept header already on the request.
			get.setHeader(restParms.acceptHdr);

			log.debug("getHTTPRequest Accept header: " + restParms.acceptHdr);

			try {
				// Every call shares one DefaultHttpClient, and its default connection manager
				// serves one connection at a time. That is why this method is synchronized, and
				// why each path below either consumes the entity or aborts the request before
				// returning.
				response = httpClient.execute(get);
				
			} catch (Exception e) {
				log.error("SGMG getHTTPRequest: Failed to execute HTTPGet: " + e + "; Please check configuration URLs.");
				// Abort releases the connection held by the failed request before the retry reuses
				// the shared client.
				get.abort();
				
				// Retry with the next master host, if any remain
				int masterHostIndex = sgmgResource.useNextMasterInList();
				// A negative index means no master host is left to try, so the last execute
				// exception is passed on inside the PluginException.
				if ( masterHostIndex < 0) {
					throw new PluginException(e + " Please check configuration URLs.");
				}
				
				// Each failed execute advances the connection to its next master host and retries
				// through this same call. The static monitor is reentrant, so the nested call does
				// not block. Recursion ends on the first response or when the list is exhausted.
				return getHTTPRequestInternal(restParms, sgmgResource, user, pwd, sgmgTicketUrl, sgmgServiceUrl, false);
			}

			if(response == null) {
				log.warn("getHTTPRequest: SGMG HTTP response is null... returning.");
				result.success = false;
				return result;
			}

			int responseCode = response.getStatusLine().getStatusCode();

			// 200 through 204 inclusive count as success. 3xx responses count as failures because
			// redirects are not followed.
			if (responseCode >= HttpStatus.SC_OK && responseCode <= HttpStatus.SC_NO_CONTENT) {
				log.debug("getHTTPRequest response code: [" + responseCode + "] "
						+ response.getStatusLine().getReasonPhrase());

				// Got it work when the URL list is attempted, update for the global
				_sgmgServiceUrl = sgmgServiceUrl;
				_sgmgTicketUrl = sgmgTicketUrl;

				result.success = true;
			} else {
				log.warn("getHTTPRequest response code: [" + responseCode + "] "
						+ response.getStatusLine().getReasonPhrase());

				result.success = false;
				result.responseCode = responseCode;
				result.errMessage = response.getStatusLine().getReasonPhrase();
			}

			HttpEntity entity = response.getEntity();
			if(entity != null) {
				Header httpContentType = entity.getContentType();
				String contentType = "";

				if (httpContentType == null) {
					// Log warning if the HTTP Content-Type header is not set.
					log.warn("getHTTPRequest: SGMG HTTP Content-Type header not set.");
				} else {
					contentType = httpContentType.getValue();
				}
				log.debug("getHTTPRequest: SGMG HTTP Content-Type header="+contentType);

				// On failure only a body of exactly this error media type is parsed; the match
				// ignores case but not spacing or parameter order. Any other body is drained so
				// the connection can be reused, and the result keeps just the status code and
				// reason phrase.
				if (!result.success && !contentType.equalsIgnoreCase("application/vnd.sas.error;version=1;charset=utf-8")) {
					// make sure we consume the response so that the connection is freed, no side-effect.
					if(response.getEntity() != null) {
						EntityUtils.consume(response.getEntity());
					}
					return result;
				}

				// Without an explicit charset the body is decoded with the platform default.
				InputStreamReader instream = new InputStreamReader (entity.getContent());

				try {
					// Read the InputStream and send back a string representation.
					BufferedReader input = new BufferedReader(instream);
					StringBuilder respContentBuffer = new StringBuilder();
					String responseString = "";
					while ((responseString = input.readLine()) != null) {
						// Every line gets '\n' appended, so CRLF bodies come out with LF endings
						// and non-empty output always ends in a newline.
						respContentBuffer.append(responseString + '\n');
					}
					String output = respContentBuffer.toString();
					// Closing the reader also closes the entity stream underneath it.
					input.close();

					if (result.success) {
						result.strRespContent = output;
					} else {
						getGridErrorResponse(output, result);
					}

					return result;

				} catch (RuntimeException ex) {
					// In case of an unexpected exception you may want to 
					// abort the HTTP request in order to shut down the HTTP 
					// connection and release all resources
					get.abort();
					result.success = false;
					// A runtime failure while reading is reported as 500, whatever status the
					// server actually sent.
					result.responseCode = HttpStatus.SC_INTERNAL_SERVER_ERROR;

					log.warn("Not able to get the SGMG http response content.");

					return result;
				}
			} else {
				log.warn("getHTTPRequest: SGMG HTTP Entity null.... returning.");
				result.success = false;
				return result;
			}
		}
		catch(IOException e) {
			log.error("HTTPGet Failed:" + httpGetUrl);

			result.success = false;
			// An IOException, for example while draining or reading the body, gives -1, which no
			// HTTP status uses.
			result.responseCode = -1;

			return result;
		}
	}

	/**
	 * Utility method for returning a list of hosts from the hosts REST API content
	 * This result is commonly used for constructing higher level Resource aggregations eg
	 * by queue.
	 *
	 * @param content
	 * @return
	 */
	protected static List<String> getHostsNamesFromHostsObject(String content) {
		List<String> hostNames = new ArrayList<String>();

		try {
			// A parse failure or a missing host list gives an empty list, never null. Null or
			// empty names are skipped.
			Hosts hostsObj = mapper.readValue(content, Hosts.class);
			List<Host> hosts = hostsObj.getHosts();

			for (Host host : hosts) {
				String nameValue = host.getName();
				log.debug("getHostsNamesFromHostsObject: host name=" + nameValue);

				if ( nameValue != null && nameValue.length() > 0)
					hostNames.add(nameValue);
			}
		} catch (Exception e) {
			log.error("getHostsNamesFromHostsObject: Not able to retrieve hosts from Json. Reason:" + e);
		}

		return hostNames;
	}

	/**
	 * Returns the queues from the queues REST API content, or null if it cannot be read.
	 *
	 * @param content
	 * @return
	 */
	protected static List<Queue> getQueuesFromQueuesObject(String content) {
		List<Queue> queues = null;

		try {
			// Unlike the hosts helper, this returns null on failure, so callers must check for it.
			Queues queuesObj = mapper.readValue(content, Queues.class);
			queues = queuesObj.getQueues();

			log.debug("getQueuesFromQueuesObject: num of queues=" + queues.size());

		} catch (Exception e) {
			log.error("getQueuesFromQueuesObject: Failed to retrieve queues from Json. Reason:" + e);
		}

		return queues;
	}


	/**
	 * Returns the number of jobs in the jobs REST API content.
	 *
	 * @param content
	 */
	protected static int getNumOfJobs(String content) {
		// -1 tells an unreadable body apart from a list with zero jobs.
		int value = -1; // -1 if the jobs could not be read
		try {
			Jobs jobsObj = mapper.readValue(content, Jobs.class);

			value = jobsObj.getJobs().size();
		} catch (Exception e) {
			log.error("SGMG-getNumOfJobs: Failed to deserialize Jobs object from JSON : " + e );
		}

		return value;
	}


	/**
	 * Copies the SGMG error details from the JSON content into the result.
	 *
	 * @param content
	 */
	private static void getGridErrorResponse(String content, ResultHTTP out) {
		try {
			// If parsing fails, the error fields stay as they were on the new result.
			ErrorResponse errResponse = mapper.readValue(content, ErrorResponse.class);

			out.sgmgErrCode = errResponse.getError();
			out.sgmgErrStatus = errResponse.getStatus();
			out.sgmgErrMsg = errResponse.getMessage();

			log.debug("SGMG-getErrorResponse: " + errResponse.toString());

		} catch (Exception e) {
			log.error("SGMG-getErrorResponse: Failed to deserialize ErrorResponse from JSON : " + e );
		}
	}


	/**
	 * Checks that the admin credentials of the metric can access the grid configuration.
	 *
	 * @param m
	 * @param sgmgResource
	 * @return
	 * @throws PluginException 
	 */
	protected static boolean checkGridAdmin(Metric m, SGMGConnection sgmgResource) throws PluginException {
		boolean result = false;
		RestParms restParms = new RestParms();
		ResultHTTP response = null;

		log.debug("checkSGMGAdmin: Enter.");

		restParms.urlPath = SASGridConstants.SGMG_GRID_PATH;
		restParms.acceptHdr = new BasicHeader(HttpHeaders.ACCEPT, SASGridConstants.SGMG_GRID_CONFIG_MEDIA_TYPE);

		response = SASGridSGMGUtil.getHTTPRequest(restParms, m, sgmgResource);
		
		// Never returns false. Any failure throws with the status code and whatever grid message
		// was parsed.
		if (response.success) {
			result = true;
		} else {
			throw new PluginException("checkGridAdmin: HTTP Response [" + response.responseCode + "]: "
					+ response.sgmgErrMsg);
		}

		return result;
	}


	/**
	 * Checks that the given admin credentials can access the grid configuration.
	 *
	 * @param sgmgResource
	 * @param user
	 * @param pwd
	 * @param sgmgTicketUrl
	 * @param sgmgServiceUrl
	 * @return
	 * @throws PluginException 
	 */
	protected static boolean checkGridAdmin(SGMGConnection sgmgResource, String user, String pwd,
			String sgmgTicketUrl, String sgmgServiceUrl) throws PluginException {
		boolean result = false;
		RestParms restParms = new RestParms();
		ResultHTTP response = null;

		log.debug("checkSGMGAdmin: Enter.");

		restParms.urlPath = SASGridConstants.SGMG_GRID_PATH;
		restParms.acceptHdr = new BasicHeader(HttpHeaders.ACCEPT, SASGridConstants.SGMG_GRID_CONFIG_MEDIA_TYPE);

		response = SASGridSGMGUtil.getHTTPRequest(restParms, sgmgResource, user, pwd, sgmgTicketUrl, sgmgServiceUrl);

		// Never returns false. Any failure throws with the status code and whatever grid message
		// was parsed.
		if (response.success) {
			result = true;
		} else {
			throw new PluginException("checkGridAdmin: HTTP Response [" + response.responseCode + "]: "
					+ response.sgmgErrMsg);
		}

		return result;
	}



	/**
	 * Returns true if the string is null or empty.
	 */
	private static boolean isEmpty(String str) {
		return (str == null) || (str.isEmpty());
	}
	
	/**
	 * Returns true if both strings are equal, treating null and empty as the same.
	 */
	private static boolean areSame(String str1, String str2) {
		// For example, null and "" are equal, "a" and null differ, and "a" and "a" are equal.
		boolean equal = true;
		
		if ( isEmpty(str1) ) {
			if ( !isEmpty(str2) ) {
				equal = false;
			}
		} else {
			if ( isEmpty(str2) ) {
				if ( !isEmpty(str1) ) {
					equal = false;
				}
			} else {
				equal = str1.equals(str2);
			}
		}
		
		return equal;
	}

}
