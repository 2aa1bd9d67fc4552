// Stand-in for the Hyperic HQ agent's plug-in API (host program): the members the SAS grid plug-ins call.
package org.hyperic.hq.product;

public class ServerResource extends DetectedResource {

    private String installPath;
    private String identifier;

    public void setInstallPath(String installPath) {
        this.installPath = installPath;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    @Override
    public String toString() {
        return "Server[" + super.toString() + ", installPath=" + installPath + ", identifier=" + identifier + "]";
    }
}
