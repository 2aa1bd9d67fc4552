// Stand-in for the SAS metadata server client (no registry serves it); see MdFactoryImpl.
package com.ralnoro.metadata.util;

import java.util.Map;

import org.w3c.dom.Element;

import com.ralnoro.metadata.remote.Root;

public class ConfigurablePropertiesUtil {
    /**
     * Puts the object's properties (its Properties association: Property elements) into the maps,
     * PropertyName (or Name) to DefaultValue; a Property with Private="true" goes to privateProps.
     */
    public static void getObjectProperties(Root object, Map<String, String> publicProps,
            Map<String, String> privateProps) {
        for (Element props : Root.children(object.getElement(), "Properties")) {
            for (Element p : Root.children(props, "Property")) {
                String name = p.hasAttribute("PropertyName") ? p.getAttribute("PropertyName") : p.getAttribute("Name");
                ("true".equals(p.getAttribute("Private")) ? privateProps : publicProps)
                        .put(name, p.getAttribute("DefaultValue"));
            }
        }
    }
}
