/*
 * Holds a resource's name, id and class id, passed to IOMResource, plus a string property map. A
 * null map is replaced by an empty one, so getProperty returns null for any key instead of
 * failing. The supplied map is stored as is, so later changes made by the caller show through.
 */
package com.ralnoro.grid.hyperic.iom;

import java.util.HashMap;
import java.util.Map;

public class IOMSoftwareResource extends IOMResource {
    private final Map<String,String> properties;


	public IOMSoftwareResource(String name, String id, String classId, Map<String, String> properties) {
	    super(name,id,classId);
	    if (properties == null) {
	        this.properties = new HashMap<String, String>();
	    } else {
	        this.properties = properties;
	    }    
	}

    @Override
	public String toString() {
		return new String(
				  "Name: " + this.name 
				+ ", ID: " + this.id 
				+ ", ClassID: " + this.classId
				+ ", Properties: " + this.properties
				);
    }

    public String getProperty(String key) {
        return properties.get(key);
    }
}
