// Stand-in for the SAS metadata server client (no registry serves it); see MdFactoryImpl.
package com.ralnoro.metadata.remote;

import org.w3c.dom.Element;

public class Property extends Root {
    public Property(Element element) {
        super(element);
    }

    public String getDefaultValue() {
        return getElement().getAttribute("DefaultValue");
    }
}
