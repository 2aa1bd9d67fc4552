/*
 * Holds the current master host name and four job counts from the master info: total, running,
 * pending and suspended. The counts are primitive ints, so any left unset read as 0.
 */
package com.ralnoro.grid.representations;

/** The SGMG master host and the counts of the grid's jobs. */
public class Master {
    private String currentMaster;
    private int numJobs;
    private int numRunningJobs;
    private int numPendingJobs;
    private int numSuspendedJobs;

    public String getCurrentMaster() {
        return currentMaster;
    }

    public int getNumJobs() {
        return numJobs;
    }

    public int getNumRunningJobs() {
        return numRunningJobs;
    }

    public int getNumPendingJobs() {
        return numPendingJobs;
    }

    public int getNumSuspendedJobs() {
        return numSuspendedJobs;
    }
}
