package com.ralnoro.grid.hyperic.sgmg;

/**
* Object class providing the ability to hold connection data
* for grid metric monitoring.
*/
public class ServerConnectionInfo {    
    protected String host;
    protected String port;
    protected String user;
    protected String pwd;
    protected String hqUser;
    protected String hqPwd;
    // When the passwd is set from a direct value, it is assumed correct;
    // when it is missing, a placeholder is stored and this flag is cleared
    // until a password is set.
    protected boolean isValid = true;

    /**
    * A server connection info where HQ username and password are the same
    * as the site ones.
    */
    public ServerConnectionInfo(String host, String port, String user,
                                 String pwd) {
        this(host, port, user, pwd, null, null);
    }
    /**
     * Host, port and user must be non-null. Port may be a whitespace-separated list such as "8080
     * 8443". An empty or blank port splits to one empty token and is rejected as not a number.
     */
    public ServerConnectionInfo(String host, String port, String user,
                                 String pwd, 
                                 String hqUser, String hqPwd) {
    
        if (host == null) {
            throw new IllegalArgumentException("Host name [" + host + "] " +
                                                "cannot be empty");
        }
        if (port == null) {
            throw new IllegalArgumentException("Port [" + port + "] " +
                                               "cannot be empty");
        } else {
            port = port.trim();
            // it could be in a space-separated list
            String[] ports = port.split("\\s+");
            for (String p : ports) {
                try {
                    // Only the number format is checked; no range is enforced.
                    Integer.parseInt(p.trim());
                } catch (NumberFormatException nfe) {
                    throw new IllegalArgumentException("Port [" + p + "] " +
                                                       "must be a number");
                }
            }
        }
        if (user == null) {
            throw new IllegalArgumentException("User name [" + user + "] " +
                                               "cannot be empty");
        }
        if (pwd == null) {
            // placeholder until the password is set
            pwd = "UNKNOWN_PWD";
            isValid = false;
        }

        // Defaults apply after the placeholder step, so a missing HQ password copies the
        // placeholder too.
        if (hqUser == null) {
            hqUser = user;
        }
        if (hqPwd == null) {
            hqPwd = pwd;
        }

        // Host is lowercased and trimmed, user and port are trimmed, and passwords are kept
        // exactly as given. equals relies on these stored forms.
        this.host = host.toLowerCase().trim();
        this.port = port;
        this.user = user.trim();
        this.pwd = pwd;
        this.hqUser = hqUser;
        this.hqPwd = hqPwd;
    }

    public String getHost() {
        return this.host;
    }

    public String getPort() {
        return this.port;
    }

    public String getUser() {
        return this.user;
    }
    public String getPassword() {
        return this.pwd;
    }

    public String getHQUser() {
        return this.hqUser;
    }
    public String getHQPassword() {
        return this.hqPwd;
    }

    /**
     * Null is ignored. The HQ password is replaced only while the object is still invalid and the
     * HQ password still holds the placeholder. An HQ password given explicitly is kept.
     */
    public void setPassword(String pwd) {
        if (pwd != null) {
            if (!this.isValid && this.hqPwd.equals("UNKNOWN_PWD")) {
                this.hqPwd = pwd; // the HQ password defaulted to the missing one
            }
            this.pwd = pwd;
            this.isValid = true;
        }
    }

    public boolean isValid() {
        return this.isValid;
    }

    /**
     * Passwords take part in the comparison, so entries differing only in password are unequal.
     */
    public boolean equals(Object o) {
        if (! (o instanceof ServerConnectionInfo)) return false;
        ServerConnectionInfo other = (ServerConnectionInfo)o;
        return this.host.equals(other.host) &&
            this.port.equals(other.port) &&
            this.user.equals(other.user) &&
            this.pwd.equals(other.pwd) &&
            this.hqUser.equals(other.hqUser) &&
            this.hqPwd.equals(other.hqPwd);
    }

    /**
     * Built from toString, which masks both passwords. Objects that are equal therefore always
     * share a hash, and those differing only in password collide.
     */
    public int hashCode() {
        return this.toString().hashCode();
    }

    public String toString() {
        return "ServerConnectionInfo[" +
        		this.host + "," + this.port + "," + this.user +
                ",******," + this.hqUser + ",******]";
    }
}
