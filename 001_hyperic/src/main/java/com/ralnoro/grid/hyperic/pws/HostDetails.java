package com.ralnoro.grid.hyperic.pws;

/**
 *  HostDetails class to store host data. We can extend this to add more properties
 *  for displaying in the HQ Agent UI.
 */
public class HostDetails {
// Class for storing LSF HOST information
    public int numSlots = 0;
    /**
     * Public mutable fields default to zero, so a value that was never filled in reads as 0, not
     * as missing.
     */
    public int numRun = 0;
    public int numSsusp = 0;
    public int numUsusp = 0;
    public int maxMem = 0;
    public int maxSwap = 0;
    public int maxTmp = 0;
    public float cpuFactor = 0.0f;
    public int nCpus = 0;
    public int nDisks = 0;
    public int nprocs = 0;
    public int ncores = 0;
    public int nthreads = 0;
    public double r15s = 0.0;
    public double r1m = 0.0;
    public double r15m = 0.0;
    public double ut = 0.0;
    public double pg = 0.0;
    public double io = 0.0;
    public double ls = 0.0;
    public double it = 0.0;
    public double tmp = 0.0;
    public double swp = 0.0;
    public double mem = 0.0;
};
