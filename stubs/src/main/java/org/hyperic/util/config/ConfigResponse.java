// Stand-in for the Hyperic HQ agent's plug-in API (host program): the members the SAS grid plug-ins call.
package org.hyperic.util.config;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/** A resource's configuration: names and values. */
public class ConfigResponse {

    private final Map<String, String> values = new TreeMap<String, String>();

    public void setValue(String key, String value) {
        values.put(key, value);
    }

    public String getValue(String key) {
        return values.get(key);
    }

    public Set<String> getKeys() {
        return values.keySet();
    }

    /** Adds every value of the other configuration to this one. */
    public void merge(ConfigResponse other) {
        values.putAll(other.values);
    }

    public Map<String, String> toMap() {
        return values;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
