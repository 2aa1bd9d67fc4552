package com.ralnoro.grid.hyperic.iom;

import java.util.Map;

/**
 * Software component read from metadata, holding only the property subset its caller asked for.
 */
public class IOMSoftwareResource extends IOMResource
{
    private final Map<String, String> properties; 
    
    public IOMSoftwareResource(String name, String id, String classId, Map<String, String> properties)
    {
        super(name, id, classId);
        // The map is kept as passed in, with no copy made.
        this.properties = properties;
    }

    @Override
    public String toString() {
        return new String("Name: " + this.name
                + ", ID: " + this.id
                + ", ClassID: " + this.classId
                + ", Properties: " + this.properties);
    }
    
    /**
     * Retrieve a specific property value.
     * @param key - The name of the property that will be looked up in the properties Map.
     * @return String - The value of the property or null if the property is not in the properties Map.
     */
    public String getProperty(String key) {
        // Returns null both for keys never requested and for requested keys absent in metadata.
        return this.properties.get(key);
    }
}
