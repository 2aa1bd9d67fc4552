/*
 * STAND-IN, not the real program: a plain stand-in of the CAS sign-in service (SAS Logon) that
 * the PWS callers log on through. It speaks the CAS REST protocol, under its path (e.g. /SASLogon):
 *
 *   POST   {path}/v1/tickets        username, password -> 201, Location .../v1/tickets/TGT-...
 *                                   (wrong user or password -> 401)
 *   POST   {path}/v1/tickets/{TGT}  service            -> 200, body ST-... (unknown TGT -> 404)
 *   DELETE {path}/v1/tickets/{TGT}                     -> 200, the TGT ends (unknown TGT -> 404)
 *
 * A service ticket is good once, and only for the service URL it was issued for (its path and
 * query are compared). The users and passwords come from the server's settings.
 */
package stubs.pws;

import java.io.IOException;
import java.net.URI;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

class CasLogon implements HttpHandler {
    private static final String TEXT = "text/plain";

    private final String path;
    private final Map<String, String> passwords;
    /** TGT -> user */
    private final Map<String, String> grants = new ConcurrentHashMap<String, String>();
    /** ST -> {user, service path and query} */
    private final Map<String, String[]> serviceTickets = new ConcurrentHashMap<String, String[]>();
    private final AtomicLong count = new AtomicLong();
    private final SecureRandom random = new SecureRandom();

    CasLogon(String path, Map<String, String> passwords) {
        this.path = path;
        this.passwords = passwords;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String rest = ex.getRequestURI().getPath().substring(path.length());
            String method = ex.getRequestMethod();
            if (rest.equals("/v1/tickets") && method.equals("POST")) {
                Map<String, String> form = Http.form(ex);
                String user = form.get("username");
                String pwd = passwords.get(user);
                if (pwd == null || !pwd.equals(form.get("password"))) {
                    Http.send(ex, 401, TEXT, "Logon failed: wrong user or password");
                    return;
                }
                String tgt = newId("TGT");
                // A ticket-granting ticket here lasts until it is deleted or the server stops; CAS
                // ends one after its expiration policy's time.
                grants.put(tgt, user);
                ex.getResponseHeaders().set("Location",
                        "http://" + ex.getRequestHeaders().getFirst("Host") + path + "/v1/tickets/" + tgt);
                Http.send(ex, 201, TEXT, tgt);
            } else if (rest.startsWith("/v1/tickets/")) {
                String tgt = rest.substring("/v1/tickets/".length());
                String user = grants.get(tgt);
                if (user == null) {
                    Http.send(ex, 404, TEXT, "Unknown ticket-granting ticket");
                } else if (method.equals("POST")) {
                    String service = pathAndQuery(Http.form(ex).get("service"));
                    if (service == null) {
                        Http.send(ex, 400, TEXT, "A valid service URL is required");
                        return;
                    }
                    String st = newId("ST");
                    // A service ticket here never times out and only ends when validated; CAS lets
                    // an unused one expire after a short time.
                    serviceTickets.put(st, new String[] {user, service});
                    Http.send(ex, 200, TEXT, st);
                } else if (method.equals("DELETE")) {
                    grants.remove(tgt);
                    Http.send(ex, 200, TEXT, "Logged out");
                } else {
                    Http.send(ex, 405, TEXT, "Method not allowed");
                }
            } else {
                Http.send(ex, 404, TEXT, "Not found");
            }
        } catch (RuntimeException e) {
            Http.send(ex, 500, TEXT, String.valueOf(e));
        }
    }

    /**
     * Takes a service ticket (it can be used once only).
     * @param serviceTicket the ticket
     * @param service path and query of the service it is used for
     * @return the ticket's user, or null if the ticket is unknown, used or for another service
     */
    String validate(String serviceTicket, String service) {
        String[] userAndService = serviceTickets.remove(serviceTicket);
        return userAndService != null && userAndService[1].equals(service) ? userAndService[0] : null;
    }

    /** The path and query of a URL ("/platform/ws/jobs?username=all"), or null if it is no URL. */
    static String pathAndQuery(String url) {
        try {
            URI uri = new URI(url);
            return uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
        } catch (Exception e) {
            return null;
        }
    }

    private String newId(String prefix) {
        byte[] b = new byte[12];
        random.nextBytes(b);
        StringBuilder id = new StringBuilder(prefix).append('-').append(count.incrementAndGet()).append('-');
        for (byte x : b) {
            id.append(String.format("%02x", x));
        }
        return id.toString();
    }
}
