/*
 * Defines the web app contract: view and controller base types, plus setInfo, which hands over the
 * master and log.
 */
package com.ralnoro.grid.provider.yarn.tkegrid;

import org.apache.commons.logging.Log;
import org.apache.hadoop.yarn.webapp.Controller;
import org.apache.hadoop.yarn.webapp.view.HtmlPage;

public interface SASGridWebApp {
	abstract class SASGridView	extends HtmlPage {}

	abstract class SASGridController	extends Controller {}

	void setInfo(AppMaster master, Log log);
}
