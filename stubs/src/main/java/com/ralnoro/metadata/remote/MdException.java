// Stand-in for the SAS metadata server client (no registry serves it); see MdFactoryImpl.
package com.ralnoro.metadata.remote;

/** A failed connection or query. */
public class MdException extends Exception {
    private static final long serialVersionUID = 1L;

    public MdException(String message) {
        super(message);
    }

    public MdException(String message, Throwable cause) {
        super(message, cause);
    }
}
