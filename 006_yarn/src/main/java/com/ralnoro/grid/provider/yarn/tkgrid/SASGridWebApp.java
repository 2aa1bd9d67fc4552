package com.ralnoro.grid.provider.yarn.tkgrid;

import com.google.inject.Inject;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.hadoop.yarn.webapp.Controller;
import org.apache.hadoop.yarn.webapp.View;
import org.apache.hadoop.yarn.webapp.hamlet.Hamlet;
import org.apache.hadoop.yarn.webapp.view.HtmlPage;

public class SASGridWebApp {

  protected final AppMaster master;
  protected final Log log;

  protected static final String IMAGES_PATH = "images/";

  public SASGridWebApp(AppMaster master, Log log) {
    this.master = master;
    this.log = log;
  }

  public static class SASGridController extends Controller {

    private final SASGridWebApp app;
    private final Controller.RequestContext ctx;

    @Inject
    SASGridController(SASGridWebApp app, Controller.RequestContext ctx) {
      super(ctx);
      this.ctx = ctx;
      this.app = app;
    }

    @Override
    public void index() {

      Map<String, String> paramSet = ctx.moreParams();
      Set<String> params = paramSet.keySet();

      for (String param: params) {
        app.log.info("SASGridController.index: param " + param + " has value " + paramSet.get(param));
      }

      String[] hosts = app.master.webInfo.getExecHosts();
      Set<String> waitingHosts = app.master.webInfo.getWaitingHosts();

      Set<String> sortedHosts = (hosts == null) ? new TreeSet<String>() : new TreeSet<String>(Arrays.asList(hosts));

      StringBuffer hostList = new StringBuffer();
      StringBuffer execHostList = new StringBuffer();

      if (hosts == null) {
        hostList.append("*");
      }
      else {
        for (String host: sortedHosts) {
          if (hostList.length() != 0) {
            hostList.append(", ");
          }
          hostList.append(host);
        }
      }

      if (waitingHosts == null) {
        execHostList.append("*");
      }
      else {
        for (String host: sortedHosts) {
          if (waitingHosts.contains(host)) {
            continue;
          }
          if (execHostList.length() != 0) {
            execHostList.append(", ");
          }
          execHostList.append(host);
        }
      }

      set("bodyHeader", "SAS\u00AE High Performance Grid Application Master");
      set("appHosts", hostList.toString());
      set("execHosts", execHostList.toString());
      set("appMemory", Integer.toString(app.master.webInfo.getAppMemory()));
      set("appVCores", Integer.toString(app.master.webInfo.getAppVCores()));
      set("masterHost", app.master.webInfo.getMasterHost());
      set("generalHost", app.master.webInfo.getGeneralHost());
      set("generalPort", Integer.toString(app.master.webInfo.getGeneralPort()));

    }

    public void json() {
      Map<String, String> paramSet = ctx.moreParams();
      Set<String> params = paramSet.keySet();

      for (String param : params) {
        app.log.info("SASGridController.json: param " + param + " has value " + paramSet.get(param));
      }

      renderJSON(app.master.webInfo);
    }

    public void SASGrid() {

      // Choose JSON or the default page based on the request URL.
      String url = request().getRequestURL().toString();

      app.log.info("SASGridController.SASGrid: received URL=>" + url);
      if (url.endsWith("SASGrid/json")) {
        json();
      }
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
      html
          .style(new Object[] {"html {height: 100%;}" +
                  "table,td,tr {border:2px solid black; padding:15px; border-collapse:collapse} " +
                  "body {color: white; background-color: #011b3b; background: -webkit-gradient(linear, left top, left bottom, from(#005792), to(#011b3b));background: -webkit-linear-gradient(top, #005792, #011b3b);background:    -moz-linear-gradient(top, #005792, #011b3b);background:    -ms-linear-gradient(top, #005792, #011b3b);background:     -o-linear-gradient(top, #005792, #011b3b);background:        linear-gradient(top, #005792, #011b3b);}"
          } ).title("SAS Grid Information")
          .h1($("bodyHeader"))
          .table().tr().td().b("Server Host").__().td().__($("generalHost")).__().__().tr().td().b("Server Port").__().td().__($("generalPort")).__().__().tr().td().b("Application Master Host").__().td().__($("masterHost")).__().__().tr().td().b("Required hosts").__().td().__($("appHosts")).__().__().tr().td().b("Executing hosts").__().td().__($("execHosts")).__().__().tr().td().b("Memory").__().td().__($("appMemory")).__().__().tr().td().b("Virtual Cores").__().td().__($("appVCores")).__().__().__().__();
    }

  }

}
