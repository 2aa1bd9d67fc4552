/*
 * Mutable snapshot of one host's capacity, load, state and job counts, filled from the host JSON
 * and cached per hostname by the host plugin.
 */
package com.ralnoro.grid.hyperic.sgmg;

public class HostDetails {
    /**
     * Stays 0 unless state is an open, available state.
     */
    public int maxJobsAllowed = 0;
    public double cpuRating = 0.0;
    public double cores = 0.0;
    public double maxMem = 0.0;
    public double maxSwap = 0.0;
    public double maxTemp = 0.0;
    public String state = "";
    public int jobsRunning = 0;
    public int jobsSuspended = 0;
    public double ut = 0.0;
    public double r15s = 0.0;
    public double r1m = 0.0;
    public double r15m = 0.0;
    public double diskIORate = 0.0;
    public double netIORate = 0.0;
    public double ioRate = 0.0;
    public double pgRate = 0.0;
    public double usedMem = 0.0;
    public double usedSwap = 0.0;
    public double usedTemp = 0.0;
}
