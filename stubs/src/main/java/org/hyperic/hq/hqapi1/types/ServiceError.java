// Stand-in for HQApi, the client of the Hyperic HQ server (a server that commands other machines): the members the SAS grid plug-ins call.
package org.hyperic.hq.hqapi1.types;

public class ServiceError {

    private final String reasonText;

    public ServiceError(String reasonText) {
        this.reasonText = reasonText;
    }

    public String getReasonText() {
        return reasonText;
    }
}
