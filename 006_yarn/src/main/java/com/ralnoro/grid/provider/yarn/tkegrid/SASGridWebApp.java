package com.ralnoro.grid.provider.yarn.tkegrid;

import com.google.inject.Inject;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.hadoop.yarn.webapp.Controller;
import org.apache.hadoop.yarn.webapp.View;
import org.apache.hadoop.yarn.webapp.hamlet.Hamlet;
import org.apache.hadoop.yarn.webapp.view.HtmlPage;

public class SASGridWebApp {

    protected final AppMaster master;
    protected final Log log;

    public SASGridWebApp(AppMaster master, Log log) {
        this.master = master;
        this.log = log;
    }

    // default handler
    public static class SASGridController extends Controller {
        private final SASGridWebApp app;
        private final Controller.RequestContext ctx;

        @Inject
        SASGridController(SASGridWebApp app, Controller.RequestContext ctx) {
            super(ctx);
            this.ctx = ctx;
            this.app = app;
        }

        // Output as static web page
        @Override
        public void index() {
            Map<String, String> paramSet = ctx.moreParams();
            for (String param : paramSet.keySet())
                app.log.info("SASGridController.index: param " + param + " has value " + paramSet.get(param));

            String[] hosts = app.master.webInfo.getPossibleHosts();
            StringBuffer hostList = new StringBuffer();
            if (hosts == null)
                hostList.append("*");
            else
            for (String host : hosts) {
                if (hostList.length() != 0)
                    hostList.append(", ");
                hostList.append(host);
            }

            // app
            set("bodyHeader", "SAS\u00AE Grid Manager Application Master");
            set("appHosts", hostList.toString());
            set("appMemory", Integer.toString(app.master.webInfo.getAppMemory()));
            set("appVCores", Integer.toString(app.master.webInfo.getAppVCores()));

            // Allocated Node/Container
            set("masterHost", app.master.webInfo.getMasterHost());
            set("executionHost", app.master.webInfo.getExecutionHost());
            set("command", app.master.webInfo.getCommandLine());
            set("runLimit", Integer.toString(app.master.webInfo.getRunlimit()));
            set("retries", Integer.toString(app.master.webInfo.getRetries()));

        }

        // return pure JSON useable by service client
        public void json() {
            Map<String, String> paramSet = ctx.moreParams();
            for (String param : paramSet.keySet())
                app.log.info("SASGridController.json: param " + param + " has value " + paramSet.get(param));

            renderJSON(app.master.webInfo);
        }

        public void SASGrid() {
            String url = this.request().getRequestURL().toString();
            app.log.info("SASGridController.SASGrid: received URL=>" + url);

            if (url.endsWith("SASGrid/json"))
                json();
            else {
                app.log.info("SASGridController.SASGrid: requesting default web output");
                index();
            }
        }
    }

    public static class SASGridView extends HtmlPage {
        final SASGridWebApp app;

        @Inject
        SASGridView(SASGridWebApp app, View.ViewContext ctx) {
            super(ctx);
            this.app = app;
        }

        @Override
        protected void render(Hamlet.HTML<HtmlPage.__> html) {
             html.
                 style("html {height: 100%;}"
                     + "table,td,tr {border:2px solid black; padding:15px; border-collapse:collapse} "
                     + "body {color: white; background-color: #011b3b; "
                     + "background: -webkit-gradient(linear, left top, left bottom, from(#005792), to(#011b3b));"
                     + "background: -webkit-linear-gradient(top, #005792, #011b3b);"
                     + "background:    -moz-linear-gradient(top, #005792, #011b3b);"
                     + "background:    -ms-linear-gradient(top, #005792, #011b3b);"
                     + "background:     -o-linear-gradient(top, #005792, #011b3b);"
                     + "background:        linear-gradient(top, #005792, #011b3b);}")
                 .title("SAS Grid Information")
                 .h1($("bodyHeader"))
                 .table()
                .tr().td().b("Possible hosts").__().td().__($("appHosts")).__().__()
                .tr().td().b("Memory").__().td().__($("appMemory")).__().__()
                .tr().td().b("Virtual Cores").__().td().__($("appVCores")).__().__()
                .tr().td().b("Runtime Limit (in minutes)").__().td().__($("runLimit")).__().__()
                .tr().td().b("Retries").__().td().__($("retries")).__().__()
                .tr().td().b("Master Host").__().td().__($("masterHost")).__().__()
                .tr().td().b("Execution Host").__().td().__($("executionHost")).__().__()
                .tr().td().b("Command").__().td().__($("command")).__().__()
                .__()
            .__();
        }
    }
}
