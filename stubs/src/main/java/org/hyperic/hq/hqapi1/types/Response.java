// Stand-in for HQApi, the client of the Hyperic HQ server (a server that commands other machines): the members the SAS grid plug-ins call.
package org.hyperic.hq.hqapi1.types;

/** What every call of the HQ server answers: its status, and the error when it failed. */
public class Response {

    private ResponseStatus status = ResponseStatus.SUCCESS;
    private ServiceError error;

    public void fail(String reason) {
        status = ResponseStatus.FAILURE;
        error = new ServiceError(reason);
    }

    public ResponseStatus getStatus() {
        return status;
    }

    public ServiceError getError() {
        return error;
    }
}
