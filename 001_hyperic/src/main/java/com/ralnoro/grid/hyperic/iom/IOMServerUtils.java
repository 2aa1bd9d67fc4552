package com.ralnoro.grid.hyperic.iom;

import com.ralnoro.framework.commons.holders.ClientApplicationNameHolder;
import com.ralnoro.grid.hyperic.pws.SASGridConstants;
import com.ralnoro.meta.SASOMI.IOMI;
import com.ralnoro.metadata.remote.MdFactory;
import com.ralnoro.metadata.remote.MdFactoryImpl;
import com.ralnoro.metadata.remote.MdOMIUtil;
import com.ralnoro.metadata.remote.MdObjectStore;
import com.ralnoro.metadata.remote.SoftwareComponent;
import com.ralnoro.metadata.remote.TCPIPConnection;
import com.ralnoro.metadata.util.ConfigurablePropertiesUtil;
import com.ralnoro.services.connection.ConnectionFactoryManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds one metadata connection. Call initializeOMRConnection before any query and
 * closeOMRConnection when done. The factory and store live in plain fields that every call shares.
 */
public class IOMServerUtils {
    private Log log;
	private ConnectionFactoryManager cxfManager = null;   // TODO Is this connection manager needed?
	private MdFactory factory;
	private MdObjectStore store;
	private String host;
	private String port;
	private String username;
	private String password;

	/**
	 * Constructor
	 */
	public IOMServerUtils(String host, String port, String username, String password){
	    // This must be assigned first, because getApplicationNameForLogging below calls
	    // log.isDebugEnabled().
	    this.log = LogFactory.getLog(IOMServerUtils.class.getName());
		cxfManager = new com.ralnoro.services.connection.ConnectionFactoryManager();
        ClientApplicationNameHolder.setStrategyName("MODE_GLOBAL");
        // The logging application name is registered before any connection is opened.
        ClientApplicationNameHolder.set(getApplicationNameForLogging());
		setConnectionInfo(host, port, username, password);
	}
	
    /**
     * This only stores the values. A connection that is already open keeps the old settings until
     * initializeOMRConnection runs again.
     */
    public void setConnectionInfo(String host, String port, String username, String password) {
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
    }
    
	public void initializeOMRConnection() throws IOMServerUtilException {
		try {
			// Each call builds a new factory and store and overwrites the fields. Close the
			// previous connection first, because nothing else disposes it.
			factory = new MdFactoryImpl(false);
			factory.makeOMRConnection(host, port, username, password);
			// The store name is "IS_" plus the user name, e.g. "IS_admin" for user admin.
			store = factory.createObjectStore(null, "IS_"+ username);			
		} catch (Exception e) {
		    throw new IOMServerUtilException("Unable to initialize OMR connection.", e);
		}
	}
	
	/**
	 * Dispose the connection to the object store.
	 */
	public void closeOMRConnection() {
		// Failures while closing are logged, never thrown, so this can be called from a finally
		// block.
		try {
	        if(store != null) {
	            store.dispose();
	        }
			// If initializeOMRConnection never ran, factory is null here. The resulting exception
			// is caught and only logged.
			factory.closeOMRConnection();
			factory.dispose();
		} catch (Exception e) {
		    log.warn("Exception caught while closing OMR connection.", e);
		}
	}
			
	/**
	 * Query metadata to get a list of PWS software components.
	 * @return List<IOMSoftwareResource> - the PWS software components found in metadata
	 * @throws IOMServerUtilException
	 */
	public List<IOMSoftwareResource> getPWSSoftwareComponent() throws IOMServerUtilException {
        // The result is empty, not null, when no component matches the filter.
        List<IOMSoftwareResource> result = new ArrayList<IOMSoftwareResource>();
		
        // With class id "platformpws" the filter becomes <XMLSelect
        // search="*[@ClassIdentifier='platformpws']"/>.
        String classIdFilter = "[@ClassIdentifier='" + SASGridConstants.CLASSID_PLATFORM_PWS + "']";
        String filter = "<XMLSelect search=\"*" + classIdFilter + "\"/>";

        try {
			List<SoftwareComponent> serverList = getMetadataObjects(filter, "SoftwareComponent");
			if (!serverList.isEmpty()) {
                // Only these three properties are kept on each resource. Other properties of the
                // component are dropped.
                List<String>propNames = new ArrayList<String>(
						 Arrays.asList(
								SASGridConstants.PROP_PLATFORMPWS_SERVICE_URL,
								SASGridConstants.PROP_PLATFORMPWS_CONTEXTROOT,
								SASGridConstants.PROP_PLATFORMPWS_VER
                         ));
				
				for(SoftwareComponent softwareComponent : serverList) {
				    // A component that fails to convert is logged and skipped, so one bad entry
				    // does not hide the others.
				    try {
				        result.add(getSoftwareResource(softwareComponent, propNames));
				    } catch (Exception e) {
				        log.warn("Error encountered creating software component resource object... Continuing to next resource", e);
				    }
				}
			}
			return result;
		} catch (Exception e) {
		    throw new IOMServerUtilException("Unable to retrieve software component information from metadata.", e);
		}
	}
	
	/**
     * Retrieve CAS Logon URL of PWS server
     * @return String - the CAS Logon URL: "<protocol>://<hostname>:<port><service>", or empty if none was found
     * @throws IOMServerUtilException
	 */
    public String getCASConnectionURL() throws IOMServerUtilException {
        // Only the first match is used when several connections exist. The method returns an empty
        // string, not null, when there is none.
        String filter = ""
                + "<XMLSelect search=\"*[Source/DeployedComponent/DescriptiveComponent/SoftwareComponent/SoftwareTrees/Tree/Members/ServiceComponent[@Name='LogonManager']]\"/>"
                + "";
        String casLogonUrl = "";
        try {
            List<TCPIPConnection> casConnList = getMetadataObjects(filter, "TCPIPConnection");
            
            if (!casConnList.isEmpty()) {
                TCPIPConnection casConn = casConnList.get(0);
                casLogonUrl = casConn.getCommunicationProtocol() + "://"
                        + casConn.getHostName() + ":"
                        + casConn.getPort()
                        + casConn.getService();
                log.debug("getCASConnection: casLogonUrl=[" 
                        + casLogonUrl + "]; Number of CAS TCPIP connections=" 
                        + casConnList.size());
            }
            return casLogonUrl;
        } catch (Exception e) {
            throw new IOMServerUtilException("Unable to retrieve CAS Logon TCPIPConnection information from metadata.", e);
        }
    }

	 /**
	  * Get the software resource from the provided SoftwareComponent object.
      * @param softwareComponent - The SoftwareComponent object being processed.
	  * @param propNames - List of properties to be retrieved
	  * @return IOMSoftwareResource - the software resource that was created from the SoftwareComponent object
	  * @throws IOMServerUtilException
	  */
	private IOMSoftwareResource getSoftwareResource(SoftwareComponent softwareComponent, List<String> propNames) throws IOMServerUtilException {
		Map<String, String>publicProperties = new HashMap<String, String>();
		Map<String, String>privateProperties = new HashMap<String, String>();
		Map<String, String>subsetProperties = new HashMap<String, String>();
        
		try {
			String softwareId = softwareComponent.getId();
			// Throws unless the class identifier is one of the two supported values. The caller
			// then skips that component.
			String softwareClassId = getServerConstant(softwareComponent.getClassIdentifier());
			
			// Get all the public attributes and properties for this object
			log.debug("getSoftwareResource: About to getObjectProperties for software component " + softwareComponent.getName());
			ConfigurablePropertiesUtil.getObjectProperties(softwareComponent, publicProperties, privateProperties);
			
			// Move the requested items into temp collection
			for (String prop: propNames) {
				// A requested name that is missing from the public properties is stored with a
				// null value.
				subsetProperties.put(prop, publicProperties.get(prop));
			}
			return new IOMSoftwareResource(softwareComponent.getName(), softwareId, softwareClassId, subsetProperties);
		} catch (Exception e) {
		    throw new IOMServerUtilException("Unable to build software resource from SoftwareComponent object.", e);
		}
	}
	
	/**
	 * Query metadata using the specified objectType and filter.
	 * @param filter - The value to search in metadata for
	 * @param objectType - The type of metadata object used in the query
	 * @throws IOMServerUtilException
	 */
	private List getMetadataObjects(String filter, String objectType) throws IOMServerUtilException {
	    // OMI query flags
	    int flags = 392;
	    List objectList = null;

	    if(log.isDebugEnabled()) {
            log.debug("Searching for objects in metadata with the following criteria: type=" + objectType + ", filter=" + filter);
	    }
	    
		try {
			// The query runs against the foundation repository only. factory and store must have
			// been set by initializeOMRConnection, otherwise the failure is wrapped with the hint
			// below.
			MdOMIUtil omiUtil = factory.getOMIUtil();
			String foundationReposId = omiUtil.getFoundationReposID();
			objectList = omiUtil.getMetadataObjectsSubset(store, foundationReposId, objectType, flags, filter);
		} catch (Exception e) {
		    throw new IOMServerUtilException("Unable to retrieve object list from metdata (object type = " + objectType + "). Has metadata connection been initialized?", e);
		}

		// objectList is non-null here because every failure throws above. The raw list is cast by
		// callers to the element type they expect.
		if(log.isDebugEnabled()) {
		    log.debug("Metadata query returned " + objectList.size() + " objects");
		}
		return objectList;
	}
	
	
	/**
	 * Match class identifier labels so their used consistently when referenced in code.
	 * @param classIdentifier - classIdentifier
	 */
    private String getServerConstant(String classIdentifier) throws IOMServerUtilException {

        // The match ignores case but the canonical spelling is returned, so any casing maps to one
        // constant.
        if ("0217e202-b560-11db-ad91-001083ff6836".equalsIgnoreCase(classIdentifier)) {
            return "0217e202-b560-11db-ad91-001083ff6836";
        }
        else if (SASGridConstants.CLASSID_PLATFORM_PWS
                .equalsIgnoreCase(classIdentifier)) {
            return SASGridConstants.CLASSID_PLATFORM_PWS;
        } else {
            throw new IOMServerUtilException("Unsupported class identifier: " + classIdentifier);
        }
    }

	/**
	 * Application name for logging that identifies IOM server utils and version in logs.
	 */
    private String getApplicationNameForLogging() {
      
        final String appName ="Environment Manager";
        // Read from the jar manifest. The value is null when no Specification-Version is present,
        // hence the two fallbacks; the last one ends the name in "(unknown)".
        String version = IOMServerUtils.class.getPackage().getSpecificationVersion();
        if (version == null) {
            // pull from other known jar 
            version = IOMI.class.getPackage().getSpecificationVersion();
        }
        if (version == null) {
            version = "(unknown)";
        }
        String logName = appName + " " + version;
        if(log.isDebugEnabled()) {
            log.debug("APPNAME for logging: " + logName);
        }
        return logName;
    }

}
