/*
 * Publishes the application master's state as a web page and as JSON using the YARN web framework
 * with the hamlet2 builder. On each request, the controller pulls host lists, memory, virtual
 * cores and server details from app.master.webInfo and stores them as named view parameters, which
 * the view's render method reads with $() into a table. SASGrid routes by URL suffix to either
 * that page or a JSON rendering of webInfo. Both inner classes reach the master and log through an
 * injected SASGridWebApp3, so setInfo has to run first.
 */
package com.ralnoro.grid.provider.yarn.tkgrid;

import com.google.inject.Inject;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.hadoop.yarn.webapp.Controller;
import org.apache.hadoop.yarn.webapp.View;
import org.apache.hadoop.yarn.webapp.hamlet2.Hamlet;
import org.apache.hadoop.yarn.webapp.view.HtmlPage;

public class SASGridWebApp3 implements SASGridWebApp {

    // app master remembered here so request controller has access
    protected AppMaster master;

    // log object remembered here so request controller has access
    protected Log log;

    protected static final String IMAGES_PATH = "images/";

    public SASGridWebApp3() {
    }

    /**
     * Request handlers dereference master and log directly, so these must be set before the first
     * request, or index and json fail.
     */
    @Override
    public void setInfo(AppMaster m, Log l) {
        master = m;
        log = l;
    }

    /**
     * The labels in the left column are fixed, and the right column shows values looked up by key;
     * those keys must match the names used in the controller's set calls.
     */
    public static class SASGridView extends HtmlPage {

        final SASGridWebApp3 app;

        // setup my default webapp object
        @Inject
        SASGridView(SASGridWebApp3 app, View.ViewContext vc) {
            // The ViewContext passed up here is what later lets $() return the values set for the
            // current request.
            super(vc);
            this.app = app;
        }

        /**
         * With hamlet2, __() ends the most recently opened element, so the closers must mirror the
         * openers exactly. The trailing four after the last value close the td, tr, table and
         * html. Seven rows are rendered, starting with server host and ending with virtual cores.
         */
        protected void render(Hamlet.HTML<__> hamletHTML) {

            // setup basic style
            hamletHTML.
                    style("html {height: 100%;}" +
                            "table,td,tr {border:2px solid black; padding:15px; border-collapse:collapse} " +
                            "body {color: white; background-color: #011b3b; " +
                            "background: -webkit-gradient(" +
                            "linear, left top, left bottom, from(#005792), to(#011b3b));" +
                            "background: -webkit-linear-gradient(top, #005792, #011b3b);" +
                            "background:    -moz-linear-gradient(top, #005792, #011b3b);" +
                            "background:    -ms-linear-gradient(top, #005792, #011b3b);" +
                            "background:     -o-linear-gradient(top, #005792, #011b3b);" +
                            "background:        linear-gradient(top, #005792, #011b3b);" +
                            "}").title("SAS Grid Information").

                    // provide the header of the page (h1)
                    h1($("bodyHeader")).

                    // start the table description
                            table().tr().td().b("Server Host").
                            __().td(). // server host
                            __(new Object[]{$("generalHost")}).__().__().tr().td().b("Server Port").
                            __().td(). // server port
                            __(new Object[]{$("generalPort")}).__().__().tr().td().b("Application Master Host").
                            __().td(). //application master host
                            __(new Object[]{$("masterHost")}).__().__().tr().td().b("Required hosts").
                            __().td(). // possible hosts
                            __(new Object[]{$("appHosts")}).__().__().tr().td().b("Executing hosts").
                            __().td(). // executing hosts
                            __(new Object[]{$("execHosts")}).__().__().tr().td().b("Memory").
                            __().td(). //memory size of application master
                            __(new Object[]{$("appMemory")}).__().__().tr().td().b("Virtual Cores").
                            __().td(). //number of virtual cores for the application master
                            __(new Object[]{$("appVCores")}).__().__().__().__();
        }

    }

    /**
     * Handles the requests for the web pages
     */
    public static class SASGridController extends Controller {

        private final SASGridWebApp3 app;
        private final RequestContext ctx;

        // setup my default controller object
        @Inject
        SASGridController(SASGridWebApp3 app, RequestContext ctx) {
            // Passing ctx to the base Controller is what makes set() and request() work for this
            // request.
            super(ctx);
            this.ctx = ctx;
            this.app = app;
        }

        /**
         * default rendering routine; sets up the values
         * shown on the HTML web page
         */
        public void index() {
            // Every extra request parameter is written to the info log; nothing is logged when the
            // map is empty.
            Map<String, String> paramSet = ctx.moreParams();
            for (String param : paramSet.keySet()) {
                app.log.info("SASGridController.index: param " + param + " has value " + paramSet.get(param));
            }

            String[] hosts = app.master.webInfo.getExecHosts();
            Set<String> waitingHosts = app.master.webInfo.getWaitingHosts();

            // Sorting through a TreeSet gives a stable alphabetical order and removes repeats:
            // ["b","a","b"] becomes "a, b". A null array maps to an empty set, which keeps both
            // loops below from needing a null check.
            Set<String> sortedHosts = (hosts == null) ? new TreeSet<String>() : new TreeSet<String>(Arrays.asList(hosts));
            StringBuffer hostList = new StringBuffer();
            StringBuffer execHostList = new StringBuffer();

            // When no host array is available the cell shows "*"; a zero-length array instead
            // produces an empty string.
            if (hosts == null) {
                hostList.append("*");
            } else {
                for (String host : sortedHosts) {
                    // A comma is inserted only before the second and later entries.
                    if (hostList.length() != 0) {
                        hostList.append(", ");
                    }
                    hostList.append(host);
                }
            }

            // With no waiting set the cell shows "*". Otherwise it lists the sorted hosts that are
            // not waiting: hosts {a,b,c} with waiting {a} produce "b, c". A null host array with a
            // non-null waiting set leaves this cell empty.
            if (waitingHosts == null) {
                execHostList.append("*");
            } else {
                for (String host : sortedHosts) {
                    if (!waitingHosts.contains(host)) {
                        if (execHostList.length() != 0) {
                            execHostList.append(", ");
                        }
                        execHostList.append(host);
                    }
                }
            }

            // setup header line
            set("bodyHeader", "SAS® High Performance Grid Application Master");

            // setup possible hosts
            set("appHosts", hostList.toString());

            // setup executing hosts
            set("execHosts", execHostList.toString());

            // setup memory
            set("appMemory", Integer.toString(app.master.webInfo.getAppMemory()));

            // setup virtual cores
            set("appVCores", Integer.toString(app.master.webInfo.getAppVCores()));

            // setup master host
            set("masterHost", app.master.webInfo.getMasterHost());

            // setup communication host
            set("generalHost", app.master.webInfo.getGeneralHost());

            // setup communication port
            set("generalPort", Integer.toString(app.master.webInfo.getGeneralPort()));

            // setup the node label
            set("nodeLabel", app.master.webInfo.getNodeLabel());
        }

        /**
         * render the internal data structure as JSON
         */
        public void json() {
            Map<String, String> paramSet = ctx.moreParams();
            for (String param : paramSet.keySet()) {
                app.log.info("SASGridController.json: param " + param + " has value " + paramSet.get(param));
            }
            // Sends webInfo as JSON directly, independent of the parameters index prepares.
            renderJSON(app.master.webInfo);
        }

        /**
         * generate the web page in the request
         */
        public void SASGrid() {
            // The request URL carries no query string, so ".../SASGrid/json?k=v" still matches the
            // suffix check. ".../SASGrid/json/" does not match and falls through to the HTML page.
            String url = request().getRequestURL().toString();
            app.log.info("SASGridController.SASGrid: received URL=>" + url);

            if (url.endsWith("SASGrid/json")) {
                this.json();
            } else {
                app.log.info("SASGridController.SASGrid: requesting default web output");
                this.index();
            }
        }

    }
}
