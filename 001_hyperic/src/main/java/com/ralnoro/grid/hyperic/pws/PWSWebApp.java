package com.ralnoro.grid.hyperic.pws;

/**
 *  Class encapsulating and grouping PWSResource attributes into one object
 *  and controlling access.  Makes no direct calls to initialize PWS Resources, 
 *  just hold values.  Requires values set at initialization.
 */
public class PWSWebApp
{
    // Class attributes
    private String name;
    private String id;
    private String BASE_URI;
    private String casLogonUrl;
    private String pwsServiceUrl;

    /**
     * Constructor
     * @param name - Name of PWS server
     * @param id - ID of the PWS software resource (from metadata)
     * @param contextroot - Context root of the PWS software resource (from metadata)
     * @param pwsServiceURL - Protocol, host, and port of the PWS software resource (from metadata)
     * @param casLogonURL - Protocol, host, port, and casroot of the CAS logon URL (from metadata)
     */
	public PWSWebApp(String name, String id, String contextroot, 
			String pwsServiceURL, String casLogonURL)	
	{
 		// The fields are set only here. With no setters, the values never change after
 		// construction.
 		this.name = name;
		this.id = id;
		this.casLogonUrl = casLogonURL;
		if (pwsServiceURL != null && !pwsServiceURL.isEmpty()) {
		    this.BASE_URI = pwsServiceURL + "/ws/";	    
		    this.pwsServiceUrl = pwsServiceURL;
		} else {
		    this.BASE_URI = ""; // Left empty (invalid) when no service URL is known
		}
	}

	/**
	 * Intended for debugging only.  
	 */
	public String toString() {
		return new String("Name: " + this.name
				+ ", Id: " + this.id
				+ ", BASE_URI: " + this.BASE_URI
				+ ", casLogonUrl: " + this.casLogonUrl
				+ ", pwsServiceUrl: " + this.pwsServiceUrl);
	}
	
	/**
	 * Retrieve name of PWS server
	 * @return String - PWS server name.
	 */
	public String getName() {
	    return this.name;
	}

	/**
	 * Retrieve id of PWS server (from metadata)
	 * @return String - Id of PWS software component in metadata.
	 */
	public String getId() {
	    return this.id;
	}
	   
	/**
	 * Returns the URI used to Query the server similar to the one below
	 * Calculate the pws base URI by getting the pws URL from metadata and appending
	 * the /ws/ path from the provided REST web service
	 * Returns: http://<host>:<port>/platformWS/ws/
	 * @return String - The static URI for REST API calls. 
	 */
	public String getBaseURI() {
	    // This is an empty string when no service URL was given, so check it before building
	    // request URLs.
	    return this.BASE_URI;
	}
	
	/**
	 * Returns the CAS Logon URL supported 
	 * Returns: http://<host>:<port>/cas
	 * @return String - The static CAS Logon URL  
	 */
    public String getCasLogonURL() {
        return this.casLogonUrl;
    }
    
    /**
     * Returns the PWS service URL supported 
     * Returns: http://<host>:<port>/platformWS
     * @return String - The static PWS Service URL  
     */
    public String getPwsServiceUrl() {
        return this.pwsServiceUrl;
    }
}
