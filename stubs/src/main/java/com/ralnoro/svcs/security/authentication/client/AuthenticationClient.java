/*
 * STAND-IN, not the real library: a plain stand-in of the CAS logon client. It talks the CAS
 * REST protocol over HTTP to the sign-in service at the CAS logon URL it is given (e.g.
 * http://127.0.0.1:18080/SASLogon, served by the stand-in stubs.pws.PWSServer):
 *   logon         POST {cas}/v1/tickets with username and password; keeps the ticket-granting ticket
 *   acquireTicket POST {cas}/v1/tickets/{TGT} with service; returns the service ticket
 *   logout        DELETE {cas}/v1/tickets/{TGT}
 * When the service no longer knows the ticket-granting ticket (404), the client forgets it and
 * acquireTicket fails, so that a caller that checks getTicketGrantingTicket() logs on again.
 */
package com.ralnoro.svcs.security.authentication.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class AuthenticationClient {
    private static final int TIMEOUT_MS = 30000;

    private final String casLogonUrl;
    private String ticketGrantingTicket;

    public AuthenticationClient(String casLogonUrl) {
        this.casLogonUrl = casLogonUrl.endsWith("/") ? casLogonUrl.substring(0, casLogonUrl.length() - 1) : casLogonUrl;
    }

    /** Logs on and keeps the ticket-granting ticket. */
    public void logon(String user, String password) throws LogonFailureException {
        Answer a;
        try {
            a = call("POST", casLogonUrl + "/v1/tickets", "username=" + enc(user) + "&password=" + enc(password));
        } catch (IOException e) {
            throw new LogonFailureException("Cannot reach the logon service at " + casLogonUrl + ": " + e, e);
        }
        if (a.code != 201) {
            throw new LogonFailureException("Logon of user " + user + " failed: HTTP " + a.code + " " + a.body);
        }
        // The whole body is kept as the ticket-granting ticket; a CAS server names the new ticket
        // in the Location header of its 201 answer, which is not read here.
        ticketGrantingTicket = a.body.trim();
    }

    /**
     * Gets a service ticket for a service URL.
     * @throws IllegalStateException if not logged on or the service refuses
     * @throws UncheckedIOException if the service is not reached
     */
    public String acquireTicket(String serviceUrl) {
        String tgt = ticketGrantingTicket;
        if (tgt == null) {
            throw new IllegalStateException("Not logged on");
        }
        Answer a;
        try {
            a = call("POST", casLogonUrl + "/v1/tickets/" + tgt, "service=" + enc(serviceUrl));
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot reach the logon service at " + casLogonUrl, e);
        }
        if (a.code == 404) {
            ticketGrantingTicket = null;
            throw new IllegalStateException("The ticket-granting ticket is no longer valid; log on again");
        }
        if (a.code != 200) {
            throw new IllegalStateException("No service ticket for " + serviceUrl + ": HTTP " + a.code + " " + a.body);
        }
        return a.body.trim();
    }

    /** Ends the ticket-granting ticket on the service; the client is logged off in any case. */
    public void logout() {
        String tgt = ticketGrantingTicket;
        ticketGrantingTicket = null;
        if (tgt != null) {
            try {
                call("DELETE", casLogonUrl + "/v1/tickets/" + tgt, null);
            } catch (IOException e) {
                throw new UncheckedIOException("Cannot reach the logon service at " + casLogonUrl, e);
            }
        }
    }

    public String getTicketGrantingTicket() {
        return ticketGrantingTicket;
    }

    public void setTicketGrantingTicket(String ticketGrantingTicket) {
        this.ticketGrantingTicket = ticketGrantingTicket;
    }

    private static final class Answer {
        int code;
        String body;
    }

    private static Answer call(String method, String url, String form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setRequestMethod(method);
            c.setConnectTimeout(TIMEOUT_MS);
            c.setReadTimeout(TIMEOUT_MS);
            if (form != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = c.getOutputStream();
                out.write(form.getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            Answer a = new Answer();
            a.code = c.getResponseCode();
            InputStream in = a.code < 400 ? c.getInputStream() : c.getErrorStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            if (in != null) {
                byte[] b = new byte[4096];
                for (int n; (n = in.read(b)) > 0;) {
                    buf.write(b, 0, n);
                }
                in.close();
            }
            a.body = new String(buf.toByteArray(), StandardCharsets.UTF_8);
            return a;
        } finally {
            c.disconnect();
        }
    }

    private static String enc(String s) throws IOException {
        return URLEncoder.encode(s == null ? "" : s, "UTF-8");
    }
}
