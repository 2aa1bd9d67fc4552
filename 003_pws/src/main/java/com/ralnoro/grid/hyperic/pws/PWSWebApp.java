/*
 * Holds the name, id, CAS logon URL and PWS service URL of one PWS web application, and derives
 * the REST base URI from the service URL; the detectors read these values through the getters.
 */
package com.ralnoro.grid.hyperic.pws;

public class PWSWebApp {
	protected String name;
	protected String id;
	protected String BASE_URI;
	protected String casLogonUrl;
	protected String pwsServiceUrl;
	
	public PWSWebApp(String name, String id, String contextroot, String pwsServiceURL, String casLogonURL) {
		super();
		this.name = name;
		this.id = id;
		this.casLogonUrl = casLogonURL;
		// With a null or empty service URL, BASE_URI is empty and pwsServiceUrl stays null;
		// otherwise a service URL S gives the base URI "S/ws/".
		if(pwsServiceURL==null || pwsServiceURL.isEmpty() ) {
			this.BASE_URI = ""; 
		} else {
			this.BASE_URI = pwsServiceURL + "/ws/";
			this.pwsServiceUrl = pwsServiceURL;
		}
	}

	@Override
	public String toString() {
		return new String("Name: " + this.name + ", Id: " + this.id + ", BASE_URI: " + this.BASE_URI + ", casLogonUrl: " + this.casLogonUrl
				+ ", pwsServiceUrl: " + this.pwsServiceUrl);
	}

	public String getName() {
		return name;
	}

	public String getId() {
		return id;
	}

	public String getBaseURI() {
		return BASE_URI;
	}

	public String getCasLogonURL() {
		return casLogonUrl;
	}
	
	public String getPwsServiceUrl() {
		return pwsServiceUrl;
	}
}
