/*
 * Reads component and connection records from a metadata repository and turns them into resource
 * objects, property maps or strings. The constructor only stores host, port and credentials and
 * sets a process-wide client application name. initializeOMRConnection must run before any lookup,
 * because every public lookup goes through getMetadataObjects, which uses the factory and object
 * store that it creates. Each lookup builds an XMLSelect filter for one object type; all but the
 * PWS lookup read only the first match. closeOMRConnection releases the store and factory
 * afterwards.
 */
package com.ralnoro.grid.hyperic.iom;

import com.ralnoro.framework.commons.holders.ClientApplicationNameHolder;
import com.ralnoro.meta.SASOMI.IOMI;
import com.ralnoro.metadata.remote.MdFactory;
import com.ralnoro.metadata.remote.MdFactoryImpl;
import com.ralnoro.metadata.remote.MdOMIUtil;
import com.ralnoro.metadata.remote.MdObjectStore;
import com.ralnoro.metadata.remote.Property;
import com.ralnoro.metadata.remote.SoftwareComponent;
import com.ralnoro.metadata.remote.TCPIPConnection;
import com.ralnoro.metadata.util.ConfigurablePropertiesUtil;
import com.ralnoro.services.connection.ConnectionFactoryManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IOMServerUtils {
	private Log log;
	private ConnectionFactoryManager cxfManager = null;
	/**
	 * factory and store stay null until initializeOMRConnection assigns them, and all queries read
	 * them.
	 */
	private MdFactory factory;
	private MdObjectStore store;
	private String host;
	private String port;
	private String username;
	private String password;
	
    /**
     * Opens no connection. It stores the details and registers a client application name; the
     * holder strategy is chosen before the name is set so that the set call applies under it.
     */
    public IOMServerUtils(String host, String port, String username, String password) {
    	// log is assigned first because getApplicationNameForLogging, called below, writes to it.
    	this.log = LogFactory.getLog(IOMServerUtils.class.getName());
		this.cxfManager = new ConnectionFactoryManager();
		ClientApplicationNameHolder.setStrategyName("MODE_GLOBAL");
		ClientApplicationNameHolder.set(this.getApplicationNameForLogging());            
		this.setConnectionInfo(host, port, username, password);
    }
	
	/**
	 * Only replaces the stored fields. An already open connection keeps its old details until
	 * initializeOMRConnection runs again.
	 */
	public void setConnectionInfo(String host, String port, String username, String password) {
		this.host = host;
		this.port = port;
		this.username = username;
		this.password = password;
	}
	
	/**
	 * Opens the connection with the stored details and creates an object store named "IS_" plus
	 * the username, so user "admin" gets "IS_admin". Any exception from these steps is wrapped in
	 * IOMServerUtilException.
	 */
	public void initializeOMRConnection() throws IOMServerUtilException {
		try {
			this.factory = new MdFactoryImpl(false);
			this.factory.makeOMRConnection(host, port, username, password);
			this.store = this.factory.createObjectStore(null, "IS_" + username);
		} catch (Exception e) {
			throw new IOMServerUtilException("Unable to initialize OMR connection.",e);
		}
	}

    /**
     * The store is disposed before the factory closes its connection and is disposed. Any
     * exception from these steps is logged, so this method never throws.
     */
    public void closeOMRConnection() {
        try {
            if (this.store!=null) this.store.dispose();
            this.factory.closeOMRConnection();
            this.factory.dispose();
        } catch (Exception e) {
            log.warn("Exception caught while closing OMR connection.",e);
            // Failures while closing are only logged, not rethrown
        }
        
    }
	
    /**
     * Builds one resource per SoftwareComponent whose ClassIdentifier is platformpws, each holding
     * its service URL, context root and version. A component that fails to convert is logged and
     * skipped, so the list can be shorter than the query result. An empty result gives an empty
     * list, and a failed query throws.
     */
    @SuppressWarnings("rawtypes")
    public List<IOMSoftwareResource> getPWSSoftwareComponent() throws IOMServerUtilException {
        List<IOMSoftwareResource> result = new ArrayList<IOMSoftwareResource>();
        String classIdFilter = "[@ClassIdentifier='"+IOMConstants.PLATFORMPWS_CLASSID+"']";
        // With the class id platformpws the filter becomes <XMLSelect
        // search="*[@ClassIdentifier='platformpws']"/>.
        String filter = "<XMLSelect search=\"*"+classIdFilter+"\"/>";
        try {
            List serverList = getMetadataObjects(filter, "SoftwareComponent");
            if (!serverList.isEmpty()) {
                // These names become the keys of each resource's property map, present even when
                // the component lacks them.
                List<String> propNames = new ArrayList<String>(Arrays.asList(
                        IOMConstants.PROP_PLATFORMPWS_SERVICE_URL,
                        IOMConstants.PROP_PLATFORMPWS_CONTEXTROOT,
                        IOMConstants.PROP_PLATFORMPWS_VER));
                for (Iterator i = serverList.iterator();i.hasNext();) {
                    SoftwareComponent sc = (SoftwareComponent) i.next();
                    try  {
                        result.add(this.getSoftwareResource(sc, propNames));
                    } catch (Exception e) {
                        log.warn("Error encountered creating software component resource object... " + 
                                 "Continuing to next resource",e);
                    }                      
                }
            }
            return result;
        } catch (Exception e) {
            throw new IOMServerUtilException(
                    "Unable to retrieve PWS software component information from metadata: " +
                    e.getMessage(),e);
        }
    }


    /**
     * Returns a resource for the first sgmg SoftwareComponent, or null when none is found. Its
     * property map is left empty, unlike the PWS resources, so getProperty on it returns null for
     * every key.
     */
    public IOMSoftwareResource getSgmgSoftwareComponentFromMetadata() throws IOMServerUtilException {
        IOMSoftwareResource result = null;
        Map<String, String> subsetProperties = new HashMap<String, String>();
        String classIdFilter = "[@ClassIdentifier='"+IOMConstants.SGMG_CLASSID+"']";
        String filter = "<XMLSelect search=\"*" + classIdFilter + "\"/>";
        log.debug("getSgmgSoftwareComponentFromMetadata: filter=" + filter);
        try {
            @SuppressWarnings({ "unchecked", "rawtypes" })
            List<SoftwareComponent> serverList = (List) getMetadataObjects(filter, "SoftwareComponent");
            // A null list is only logged here; the next check treats it like an empty one, so the
            // method returns null.
            if (serverList==null) {
                log.warn("getSgmgSoftwareComponentFromMetadata: serverList null");
            }
            if (serverList != null && !serverList.isEmpty()) {
                // should be only one, but may as well try to handle multiples
                if (serverList.size()>1) {
                    log.warn("getSgmgSoftwareComponentFromMetadata, found >"+serverList.size()+"< (multiple) SGMG Software Components. Using first.");
                }
                SoftwareComponent sc = serverList.get(0);
                if (sc==null) {
                    log.warn("getSgmgSoftwareComponentFromMetadata: softwareComponent null");
                }

                String softwareId = sc.getId();
                // getServerConstant matches the identifier while ignoring case, so "SGMG" comes
                // back as "sgmg". An unrecognised identifier throws and is wrapped by the catch
                // below.
                String softwareClassId = getServerConstant(sc.getClassIdentifier());
                log.debug("getSgmgSoftwareComponentFromMetadata: Creating IOMSoftwareResource");
                result = new IOMSoftwareResource(sc.getName(),softwareId,softwareClassId,subsetProperties);
                log.debug("getSgmgSoftwareComponentFromMetadata: Created IOMSoftwareResource");
            }
            return result;
        } catch (Exception e) {
            log.warn("getSgmgSoftwareComponentFromMetadata: filter=" + filter);
            throw new IOMServerUtilException(
                    "Unable to retrieve SGMG software component information from metadata: " +
                    e.getMessage(),e);
        }
    }

    /**
     * Reads the DefaultValue of the property named sas.grid.master.hostnames that belongs to an
     * sgmg SoftwareComponent. It returns "" when no property matches or its value is null, so a
     * successful call never returns null.
     */
    public String getSgmgMasterHostsFromMetadata() throws IOMServerUtilException {
        String masterList = "";
		
        String nameFilter = "[@Name='" + IOMConstants.PROP_SGMG_MASTER_HOSTS + "']";
        // This predicate walks AssociatedPropertySet/PropertySet/OwningObject to the owning
        // component, so same-named properties on other components do not match.
        String associatedPropFilter = "[AssociatedPropertySet/PropertySet/OwningObject/SoftwareComponent[@ClassIdentifier='" + IOMConstants.SGMG_CLASSID + "']]";
        String filter = "<XMLSelect search=\"*" + nameFilter + associatedPropFilter + "\"/>";
        log.debug("getSgmgMasterHostsFromMetadata: filter=" + filter);
        try {
            @SuppressWarnings({ "unchecked", "rawtypes" })
            List<Property> propList = (List)getMetadataObjects(filter, "Property");
            if (!propList.isEmpty()) {
                // should be only one, but may as well try to handle multiples
                if (propList.size()>1) {
                    log.warn("getSgmgMasterHostsFromMetadata, found >"+propList.size()+"< (multiple) SGMG Properties for "+IOMConstants.PROP_SGMG_MASTER_HOSTS+". Using first.");
                }
                Property masterlistProp = propList.get(0);
                masterList = masterlistProp.getDefaultValue();
                if (masterList==null) {
                    log.info("getSgmgMasterHostsFromMetadata: DefaultValue from metadata null");
                    masterList = "";
                }
            }
        } catch (Exception e) {
            log.warn("getSgmgMasterHostsFromMetadata: filter=" + filter);
            throw new IOMServerUtilException(
                    "Unable to retrieve SGMG master list info from metadata: " +
                    e.getMessage(),e);
        }
        log.info("getSgmgMasterHostsFromMetadata: master hosts list >"+masterList+"<");
        return masterList;
    }


    /**
     * Returns CommunicationProtocol, HostName and Port, keyed by the IOMConstants names, from the
     * first TCPIPConnection named "Connection URI" whose source is an sgmg component. The map is
     * empty when none matches.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public Map<String, String> getSgmgTCPIPmetadata() throws IOMServerUtilException {
        Map<String, String> tcpipProperties = new HashMap<String, String>();

        String filter = "<XMLSelect search=\"*[@Name='Connection URI']" +
                "[Source/DeployedComponent/DescriptiveComponent/SoftwareComponent[@ClassIdentifier='"+IOMConstants.SGMG_CLASSID+"']]\"/>";

        log.debug("getSgmgTCPIPmetadata: filter=" + filter);
        try {
            List sgmgConnList = (List<TCPIPConnection>)getMetadataObjects(filter, "TCPIPConnection");
            if (!sgmgConnList.isEmpty()) {
                TCPIPConnection con = (TCPIPConnection)sgmgConnList.get(0);
                log.debug("getSgmgTCPIPmetadata: TCPIPConnection Id=" + con.getId() + 
                        "; protocol=" + con.getCommunicationProtocol() + "; HostName=" + con.getHostName() +
                        "; Port=" + con.getPort() +
                        "; Number of SGMG TCPIP connections="+sgmgConnList.size());
                if (sgmgConnList.size()>1) {
                    // should only be one instance. just use the first.
                    log.warn("getSgmgTCPIPmetadata, found >"+sgmgConnList.size()+"< (multiple) SGMG TCPIPConnections. Using first.");
                }
                // Every value is stored as a string. The port is turned into decimal text, so 8561
                // becomes "8561".
                tcpipProperties.put(IOMConstants.TCPIP_COMM_PROTOCOL, con.getCommunicationProtocol());
                tcpipProperties.put(IOMConstants.TCPIP_HOSTNAME, con.getHostName());
                tcpipProperties.put(IOMConstants.TCPIP_PORT, Integer.toString(con.getPort()));
            }
        } catch (Exception e) {
            log.warn("getSgmgTCPIPmetadata: filter=" + filter);
            throw new IOMServerUtilException(
                    "Unable to retrieve SGMG TCPIPConnection information from metadata: " +
                    e.getMessage(),e);
        }
        return tcpipProperties;
    }


    /**
     * Finds TCPIPConnections whose source component's software tree contains a ServiceComponent
     * named LogonManager, and joins the first one's parts into a URL. It returns "" when none is
     * found.
     */
    public String getCASConnectionURL() throws IOMServerUtilException
    {
        String filter = "<XMLSelect search=\"*[Source/DeployedComponent/DescriptiveComponent/SoftwareComponent/SoftwareTrees/Tree/Members/ServiceComponent[@Name='LogonManager']]\"/>";
        String casLogonUrl = "";
        try {
            @SuppressWarnings("unchecked")
            List<TCPIPConnection> casConnList = (List<TCPIPConnection>)getMetadataObjects(filter, "TCPIPConnection");
            if (!casConnList.isEmpty()) {
                // use the first connection found
                TCPIPConnection casConn = casConnList.get(0);
                casLogonUrl = casConn.getCommunicationProtocol() + "://" + casConn.getHostName() + ":" + casConn.getPort() + casConn.getService();
                log.debug("getCASConnection: " + "casLogonUrl=[" + casLogonUrl + "]; Number of CAS TCPIP connections="+casConnList.size());
            }
        } catch (Exception e) {
            throw new IOMServerUtilException(
                    "Unable to retrieve CAS Logon TCPIPConnection information from metadata: " +
                    e.getMessage(),e);
        }
        return casLogonUrl;
    }


    /**
     * Loads the component's configurable properties into public and private maps, then copies only
     * the requested names from the public map. A requested name missing there is still stored,
     * with a null value. Private properties are dropped, and any failure is wrapped.
     */
    private IOMSoftwareResource getSoftwareResource(SoftwareComponent sc, List<String> propNames) throws IOMServerUtilException {
        Map<String, String> publicProperties = new HashMap<String, String>();
        Map<String, String> privateProperties = new HashMap<String, String>();
        Map<String, String> subsetProperties = new HashMap<String, String>();

        try {
                String softwareId = sc.getId();
                String softwareClassId = getServerConstant(sc.getClassIdentifier());

                log.debug("getSoftwareResource: About to getObjectProperties for software component " + sc.getName());
                ConfigurablePropertiesUtil.getObjectProperties(sc, publicProperties, privateProperties);

                for (String prop : propNames) {
                    subsetProperties.put(prop,publicProperties.get(prop));   
                }
                return new IOMSoftwareResource(sc.getName(),softwareId,softwareClassId,subsetProperties);
        } catch (Exception e) {
            throw new IOMServerUtilException(
                    "Unable to build software resource from SoftwareComponent object." ,e);
        }
    }


    /**
     * Runs one subset query for objects of the given type that match the filter in the foundation
     * repository, using the factory and store from initializeOMRConnection. If that method has not
     * run, the failure is wrapped with a hint. A null result is logged and returned as is.
     */
    @SuppressWarnings({ "deprecation", "rawtypes" })
    private List getMetadataObjects(String filter, String objectType) throws IOMServerUtilException {
        int flags = 8584; // metadata query option flags

        List objectList = null;

        if (log.isDebugEnabled()) {
            log.debug("Searching for objects in metadata with the following criteria: type=" + objectType +
                      ", filter=" + filter);
        }
        try {                        
            MdOMIUtil omiUtil = factory.getOMIUtil();                        
            if (omiUtil==null) log.warn("getMetadataObjects: omiUtil null");
            // The foundation repository ID is looked up again on each query rather than cached.
            String foundationReposId = omiUtil.getFoundationReposID();

            objectList = omiUtil.getMetadataObjectsSubset(store, foundationReposId, objectType, flags, filter);

        } catch (Exception e) {
            throw new IOMServerUtilException(
                 "Unable to retrieve object list from metdata (object type = " + objectType + "). Has metadata connection been initialized?",e);
        }
        if (objectList==null) {
            log.warn("getMetadataObjects: objectList null for " + objectType);
        } else {
            log.info("getMetadataObjects: objectList size=" + objectList.size() + " for " + objectType);
        }
        if (log.isDebugEnabled() && objectList != null) {
            log.debug("Metadata query returned " + objectList.size() + " objects");
        }
        return objectList;
    }

    /**
     * Maps a class identifier, ignoring case, to the canonical spelling of one of three supported
     * identifiers. Any other value is logged and throws, which makes its caller's conversion fail.
     */
    private String getServerConstant(String classIdentifier) throws IOMServerUtilException {
        if ("0217e202-b560-11db-ad91-001083ff6836".equalsIgnoreCase(classIdentifier)) {
        	return "0217e202-b560-11db-ad91-001083ff6836";
        } else if (IOMConstants.PLATFORMPWS_CLASSID.equalsIgnoreCase(classIdentifier)) {
            return IOMConstants.PLATFORMPWS_CLASSID;
        } else if (IOMConstants.SGMG_CLASSID.equalsIgnoreCase(classIdentifier)) {
            return IOMConstants.SGMG_CLASSID;
        } else {
            String msg = "SAS Grid getServerConstant: Unsupported class identifier: " + classIdentifier;
            log.warn(msg);
            throw new IOMServerUtilException("Unsupported class identifier: " + classIdentifier);
        }
    }
    
    /**
     * Builds "Environment Manager" plus a version. The version comes from this package's
     * specification version, else from the IOMI package's, else "(unknown)", giving "Environment
     * Manager (unknown)" when neither package declares one.
     */
    private String getApplicationNameForLogging() {
        String appName = "Environment Manager";
        String version = IOMServerUtils.class.getPackage().getSpecificationVersion();
        if (null == version) {
            version = IOMI.class.getPackage().getSpecificationVersion();
        }
        if (null == version) {
            version = "(unknown)";
        }
        String logName = appName + " " + version;
        if (log.isDebugEnabled()) {
            log.debug("APPNAME for logging: " + logName);
        }
        return logName;
    }
}
