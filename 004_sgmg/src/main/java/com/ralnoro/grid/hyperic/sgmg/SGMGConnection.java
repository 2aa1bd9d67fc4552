/*
 * Holds the settings for one connection to the grid web application's REST interface and builds
 * its base URI from protocol, host and port. The constructor builds the URI for the connection
 * host, then splits the comma-separated master host list. Each call to useNextMasterInList moves
 * hostIndex one step through that list and points the URI at the next usable master. hostIndex
 * carries over between calls, so successive calls walk the list in order.
 */
package com.ralnoro.grid.hyperic.sgmg;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SGMGConnection {
	private static Log log = LogFactory.getLog(SGMGConnection.class);

	// Data elements from SGMG Connector resource type
	private String metaName;
	private String metaId;
	private String commProtocol;
	private String tcpIPConHostName;
	private String port;
	private String masterHostsStr;
	private List<String> masterHostList;
	/**
	 * -1 means no listed master is selected; otherwise it is the list position of the host the
	 * base URI now uses.
	 */
	private int hostIndex = -1;

	// Dynamically determined data elements
	private String BASE_URI;

	public SGMGConnection(String name, String id, String protocol,
			String tcpIPConHostName, String port, String masterHostsStr) {

		this.metaName = name;
		this.metaId = id;
		this.commProtocol = protocol;
		this.tcpIPConHostName = tcpIPConHostName;
		this.port = port;

		// Keep the originally passed in list of master hosts
		this.masterHostsStr = masterHostsStr;
		
		// build URL w/ first host, setup to find next if needed
		setBaseURI(protocol, tcpIPConHostName, port);

		// Set any other masters from list
		if (masterHostsStr != null) {
			// The regex also drops spaces around commas, so "a , b,c" gives [a, b, c]. An empty
			// string gives one empty entry, which useNextMasterInList skips.
			this.masterHostList = Arrays.asList(masterHostsStr.split("\\s*,\\s*"));
			if (masterHostList != null) {
				log.info("SAS Workload Orchestrator SGMGConnection: masterHostList size=" + masterHostList.size());
				for (int i = 0; i < masterHostList.size(); i++) {
					log.info("SAS Workload Orchestrator masterHostList[" + i + "]="
							+ masterHostList.get(i));
				}
			} else {				
				log.info("SAS Workload Orchestrator SGMGConnection: masterHostList null");				
			}
		}
	}

	
	public String toString() {
		return new String("Name: " + this.metaName + ", Id: " + this.metaId
				+ ", BASE_URI: " + this.BASE_URI + ", MasterHostsList: "
				+ this.masterHostsStr);
	}

	public String getName() {
		return this.metaName;
	}

	public String getId() {
		return this.metaId;
	}

	public String getBaseURI() {
		return this.BASE_URI;
	}

	public String getMasterHostsString() {
		return this.masterHostsStr;
	}

	public List<String> getMasterHostList() {
		return this.masterHostList;
	}

	public String getProtocol() {
		return this.commProtocol;
	}

	public String getPort() {
		return this.port;
	}
	
	public String getTCPIPConHostName() {
		return this.tcpIPConHostName;
	}
	
	private int setBaseURI(String protocol, String hostname, String port) {

		int rc = 0;
		log.debug("SGMGConnection setBaseURI: protocol=" + protocol + ", host="
				+ hostname + ", port=" + port);

		// protocol://host:port/sasgrid/api/
		if (protocol == null || protocol.isEmpty() == true
				|| hostname == null || hostname.isEmpty() == true || port == null
				|| port.isEmpty() == true) {
			this.BASE_URI = "";
			log.warn("SAS Workload Orchestrator SGMGConnection: Error setting base uri.");
			rc = -1;
		} else {
			this.BASE_URI = protocol + "://" + hostname + ":" + port
					+ SASGridConstants.SGMG_GRID_REST_PATH;
		}
		
		log.debug("SGMGConnection: Setting Base URI to >" + this.BASE_URI + "<, rc=" + rc);
		
		return rc;
	}
	private void updateMasterHostName(String newHost) {
		
		// Only the host changes; the protocol and port stay as given to the constructor.
		setBaseURI(this.commProtocol, newHost, this.port);
		
	}
	/**
	 * Returns the index of the newly selected host, or -1 when there is no list or it is used up.
	 * With [h0, h1] and connection host h0, the first call skips h0 and returns 1. The next call
	 * returns -1 and leaves the URI on h1. A later call starts again from index 0, because
	 * hostIndex is incremented before it is read.
	 */
	public int useNextMasterInList() {

		String nextMasterHost = "";
		if (this.masterHostList == null) {
			log.debug("SGMG getNextMaster: masterHostList null, exiting.");
			this.hostIndex =  -1;
			return this.hostIndex;
		}
		
		// Go through list, skipping any selected already via tcpip...
		do {
			this.hostIndex++;
			if (this.hostIndex >= this.masterHostList.size()) {
				log.debug("SGMG getNextMaster: reached end of master hosts list");
				this.hostIndex = -1;
				break;
			} else {
				nextMasterHost = this.masterHostList.get(this.hostIndex);
				log.debug("SGMG getNextMaster: masterHostList[" + this.hostIndex
						+ "]=" + nextMasterHost);

				// null or empty entries are skipped
				if (nextMasterHost != null && !nextMasterHost.isEmpty()) {
					// Skip any host name already selected via connection url
					if (!nextMasterHost.equalsIgnoreCase(this.tcpIPConHostName)) {
						
						//Update
						updateMasterHostName(nextMasterHost);
						log.info("SAS Workload Orchestrator: SGMGConnection Updating Master URI to >"
								+ this.getBaseURI() + "<");
						
						break;
					} else {
						log.info("SAS Workload Orchestrator: SGMGConnection Skipping " + nextMasterHost);
					}
				}
			}

		} while (this.hostIndex < this.masterHostList.size());

		log.debug("SGMG getNextMaster: Exit, hostIndex=" + this.hostIndex);
		
		return this.hostIndex;
	}

}
