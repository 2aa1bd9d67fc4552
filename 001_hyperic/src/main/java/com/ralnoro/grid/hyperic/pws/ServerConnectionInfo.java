/*
 * Holds checked connection settings for a server: a host, one or more whitespace-separated numeric
 * ports, a user and password, and a second user/password pair that defaults to the first. A
 * missing password is replaced by a placeholder and marks the object invalid until setPassword
 * supplies one.
 */
package com.ralnoro.grid.hyperic.pws;

public class ServerConnectionInfo {
  protected String host;
  protected String port;
  protected String user;
  protected String pwd;

  protected String hqUser;
  protected String hqPwd;

  // false while no password has been supplied
  protected boolean isValid = true;
  
  public ServerConnectionInfo(String host, String port, String user, String pwd) {
    this(host,port,user,pwd,null,null);
  }
  public ServerConnectionInfo(String host, String port, String user, String pwd, String hqUser, String hqPwd) {
    //validate
    if (host==null) throw new IllegalArgumentException("Host name ["+host+"] cannot be empty");
    
    if (port==null) throw new IllegalArgumentException("Port ["+port+"] cannot be empty");
    
    port = port.trim();
    // Several ports may be given, e.g. "80  443" splits into "80" and "443"; each must parse as an
    // int, but the stored port keeps the whole trimmed text.
    String[] ports = port.split("\\s+");
    for (String p: ports)
    try {
      Integer.parseInt(p.trim());
    } catch (NumberFormatException nfe) {
      throw new IllegalArgumentException("Port ["+p+"] must be a number");
    }
    
    
    if (user==null) throw new IllegalArgumentException("User name ["+user+"] cannot be empty");
    
    if (pwd==null) {
      // The placeholder keeps pwd non-null, so equals and setPassword never dereference null.
      pwd = "UNKNOWN_PWD";
      isValid = false;
    }
    
    if (hqUser==null) hqUser=user;
    // With no password given, hqPwd inherits the placeholder too, which setPassword later looks
    // for.
    if (hqPwd==null) hqPwd=pwd;
    
    this.host = host.toLowerCase().trim();
    this.port = port;
    this.user = user.trim();
    this.pwd = pwd;

    this.hqUser = hqUser;
    this.hqPwd = hqPwd;
  }
  
  public String getHost() { return host; }
  public String getPort() { return port; }
  public String getUser() { return user; }
  public String getPassword() { return pwd; }
  public String getHQUser() { return hqUser; }
  public String getHQPassword() { return hqPwd; }
  
  
  public void setPassword(String pwd) {
    if (pwd!=null) {
      // Only a second password still holding the placeholder is replaced, so one passed explicitly
      // survives.
      if (!isValid && hqPwd.equals("UNKNOWN_PWD")) this.hqPwd = pwd;
      this.pwd = pwd;
      this.isValid = true;
    }
  } 
  public boolean isValid() { return isValid; }
  
  public boolean equals(Object o) {
    if (o instanceof ServerConnectionInfo) {
      ServerConnectionInfo other = (ServerConnectionInfo)o;
      return
        host.equals(other.host) &&
        port.equals(other.port) &&  
        user.equals(other.user) &&  
        pwd.equals(other.pwd) &&
        hqUser.equals(other.hqUser) &&  
        hqPwd.equals(other.hqPwd)
      ;
    } else
      return false;
  }
  
  public int hashCode() {
    // toString masks both passwords, so objects differing only in passwords share a hash, which
    // stays consistent with equals.
    return toString().hashCode();
  }

  public String toString() {
    return "ServerConnectionInfo["+host+","+port+","+user+","+"******"+","+hqUser+","+"******]";
  }
}
