/*
 * Outcome of one HTTP call; strRespContent is read only when success is true.
 */
package com.ralnoro.grid.hyperic.sgmg;

public class ResultHTTP {
    public boolean success = false;
    public int responseCode = 0;
    public String errMessage = "";
    public String strRespContent = null;
    public int sgmgErrCode = 0;
	public int sgmgErrStatus = 0;
	public String sgmgErrMsg = "";
}
