package com.ralnoro.grid.representations;

import java.util.List;

/** The SGMG REST API's jobs collection. */
public class Jobs {
    /**
     * This stays null unless set by reflection, so getJobs may return null rather than an empty
     * list.
     */
    private List<Job> jobs;

    public List<Job> getJobs() {
        return jobs;
    }
}
