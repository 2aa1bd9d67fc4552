/*
 * Holds the error number, HTTP status and message of an SGMG error body. toString prints all
 * three, and a 401 carries a message such as "Bad user name or password".
 */
package com.ralnoro.grid.representations;

/** The body of an SGMG REST API error (application/vnd.sas.error). */
public class ErrorResponse {
    private int error;
    private int status;
    private String message;

    public int getError() {
        return error;
    }

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "ErrorResponse[error=" + error + ", status=" + status + ", message=" + message + "]";
    }
}
