package com.ralnoro.grid.hyperic.iom;

/**
 * Shared keys for the metadata lookups in IOMServerUtils. Class identifiers there are matched
 * case-insensitively, and the TCPIP keys name entries in its connection map.
 */
public class IOMConstants {
	// software component class identifiers
	public static final String PLATFORMPWS_CLASSID = "platformpws";
	
	// platformpws software component properties
    public static final String PROP_PLATFORMPWS_CONTEXTROOT = "platformpws.contextroot";
    public static final String PROP_PLATFORMPWS_VER = "platformpws.configobj.version";
	public static final String PROP_PLATFORMPWS_SERVICE_URL = "platformpws.service.url";
	
	public static final String SGMG_CLASSID = "sgmg";
	
	// sas grid monitor software component properties
    public static final String PROP_SGMG_MASTER_HOSTS = "sas.grid.master.hostnames";

    // SGMG TCPIPConnection properties
    public static final String TCPIP_COMM_PROTOCOL = "CommunicationProtocol";
    /**
     * The Port value is stored in that map as a decimal string, not an int.
     */
    public static final String TCPIP_PORT = "Port";
    public static final String TCPIP_HOSTNAME = "HostName";

}
