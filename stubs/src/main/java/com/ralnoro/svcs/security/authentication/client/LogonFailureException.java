/*
 * STAND-IN, not the real library: the CAS logon client's failure to log on (wrong user or
 * password, or the sign-in service not reached). See AuthenticationClient.
 */
package com.ralnoro.svcs.security.authentication.client;

public class LogonFailureException extends Exception {
    private static final long serialVersionUID = 1L;

    public LogonFailureException(String message) {
        super(message);
    }

    public LogonFailureException(String message, Throwable cause) {
        super(message, cause);
    }
}
