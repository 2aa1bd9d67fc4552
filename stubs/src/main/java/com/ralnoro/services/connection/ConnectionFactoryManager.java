// Stand-in for the SAS connection services (no registry serves it): nothing to manage here.
package com.ralnoro.services.connection;

public class ConnectionFactoryManager {
    public ConnectionFactoryManager() {
    }
}
