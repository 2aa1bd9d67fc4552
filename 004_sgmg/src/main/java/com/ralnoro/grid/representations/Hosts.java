package com.ralnoro.grid.representations;

import java.util.List;

/** The SGMG REST API's hosts collection. */
public class Hosts {
    /**
     * This stays null unless set by reflection, so getHosts may return null rather than an empty
     * list.
     */
    private List<Host> hosts;

    public List<Host> getHosts() {
        return hosts;
    }
}
