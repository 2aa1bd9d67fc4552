// Stand-in for the SAS metadata server client (no registry serves it); see MdFactoryImpl.
package com.ralnoro.metadata.remote;

/** Factory for a connection to the metadata server (the repository file in this stand-in). */
public interface MdFactory {
    void makeOMRConnection(String host, String port, String user, String password) throws MdException;

    MdObjectStore createObjectStore(Object parent, String name);

    MdOMIUtil getOMIUtil();

    void closeOMRConnection();

    void dispose();
}
