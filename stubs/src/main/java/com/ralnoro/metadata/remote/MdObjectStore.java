// Stand-in for the SAS metadata server client (no registry serves it); see MdFactoryImpl.
package com.ralnoro.metadata.remote;

/** The client-side store the query results belong to; unusable once disposed. */
public class MdObjectStore {
    private boolean disposed;

    public void dispose() {
        disposed = true;
    }

    boolean isDisposed() {
        return disposed;
    }
}
