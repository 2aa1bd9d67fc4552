package com.ralnoro.grid.hyperic.pws;

import org.w3c.dom.Document;

/*
 *  This class is used to encapsulate the result of an HTTP GET call.
 */
public class ResultHTTP
{
	// Default construction
	public boolean success = false;
	/**
	 * The defaults describe a failed call. Check success before reading xmlContentDoc, which stays
	 * null otherwise.
	 */
	public int responseCode = 0;
	public String errMessage = "";
	public Document xmlContentDoc = null;
}
