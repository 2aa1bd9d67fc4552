// Stand-in for the SAS metadata server client (no registry serves it); see MdFactoryImpl.
package com.ralnoro.metadata.remote;

import org.w3c.dom.Element;

public class TCPIPConnection extends Root {
    public TCPIPConnection(Element element) {
        super(element);
    }

    public String getCommunicationProtocol() {
        return getElement().getAttribute("CommunicationProtocol");
    }

    public String getHostName() {
        return getElement().getAttribute("HostName");
    }

    public int getPort() {
        return Integer.parseInt(getElement().getAttribute("Port").trim());
    }

    public String getService() {
        return getElement().getAttribute("Service");
    }
}
