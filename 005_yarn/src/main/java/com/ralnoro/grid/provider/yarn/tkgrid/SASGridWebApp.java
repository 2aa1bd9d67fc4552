package com.ralnoro.grid.provider.yarn.tkgrid;

import org.apache.commons.logging.Log;
import org.apache.hadoop.yarn.webapp.Controller;
import org.apache.hadoop.yarn.webapp.view.HtmlPage;

// this is an 'interface' to our web pages
public interface SASGridWebApp {

    // default look and feel uses the 'SASGridView' object
    public abstract class SASGridView extends HtmlPage {
    }

    // default controller
    public abstract class SASGridController extends Controller {
    }

    /**
     * Must be called before requests are served, since the controllers read master and log from
     * this instance.
     */
    void setInfo(AppMaster m, Log l);
}
