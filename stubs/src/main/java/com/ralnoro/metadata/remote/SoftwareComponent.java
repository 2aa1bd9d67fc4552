// Stand-in for the SAS metadata server client (no registry serves it); see MdFactoryImpl.
package com.ralnoro.metadata.remote;

import org.w3c.dom.Element;

public class SoftwareComponent extends Root {
    public SoftwareComponent(Element element) {
        super(element);
    }

    public String getClassIdentifier() {
        return getElement().getAttribute("ClassIdentifier");
    }
}
