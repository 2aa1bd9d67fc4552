/*
 * Request settings for one REST call: URL path and Accept header.
 */
package com.ralnoro.grid.hyperic.sgmg;

import org.apache.http.Header;

public class RestParms {
    public String method = "";
    public String urlPath = "";
    public Header acceptHdr;
}
