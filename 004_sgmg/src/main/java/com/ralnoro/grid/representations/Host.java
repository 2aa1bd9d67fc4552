/*
 * Holds one host from the SGMG hosts collection, split into three nested parts: StaticInfo for
 * fixed capacity, DynamicInfo for state, job counts and load figures, and ConfigInfo for the job
 * limit. All classes declare private fields with getters only, with no setters or value-taking
 * constructors, so values come from setting the fields directly.
 */
package com.ralnoro.grid.representations;

/** One SGMG host: its static resources, its current state and loads, and its configuration. */
public class Host {
    private String name;
    private StaticInfo staticInfo;
    /**
     * None of the three parts is checked for null here; callers get the field exactly as it was
     * set.
     */
    private DynamicInfo dynamicInfo;
    private ConfigInfo configInfo;

    public String getName() {
        return name;
    }

    public StaticInfo getStaticInfo() {
        return staticInfo;
    }

    public DynamicInfo getDynamicInfo() {
        return dynamicInfo;
    }

    public ConfigInfo getConfigInfo() {
        return configInfo;
    }

    /**
     * All static capacity figures are doubles, and no units are stated or converted here.
     */
    public static class StaticInfo {
        private double cpuRating;
        private double cores;
        private double memory;
        private double swap;
        private double temp;

        public double getCpuRating() {
            return cpuRating;
        }

        public double getCores() {
            return cores;
        }

        public double getMemory() {
            return memory;
        }

        public double getSwap() {
            return swap;
        }

        public double getTemp() {
            return temp;
        }
    }

    /**
     * Only the two job counts are ints; the utilization, run-queue lengths, rates and used memory,
     * swap and temp are doubles.
     */
    public static class DynamicInfo {
        /**
         * state is a free string; no set of allowed values is enforced here.
         */
        private String state;
        private int jobsRunning;
        private int jobsSuspended;
        private double utilization;
        private double runQueue15s;
        private double runQueue1m;
        private double runQueue15m;
        private double diskIORate;
        private double netIORate;
        private double ioRate;
        private double pgRate;
        private double usedMemory;
        private double usedSwap;
        private double usedTemp;

        public String getState() {
            return state;
        }

        public int getJobsRunning() {
            return jobsRunning;
        }

        public int getJobsSuspended() {
            return jobsSuspended;
        }

        public double getUtilization() {
            return utilization;
        }

        public double getRunQueue15s() {
            return runQueue15s;
        }

        public double getRunQueue1m() {
            return runQueue1m;
        }

        public double getRunQueue15m() {
            return runQueue15m;
        }

        public double getDiskIORate() {
            return diskIORate;
        }

        public double getNetIORate() {
            return netIORate;
        }

        public double getIoRate() {
            return ioRate;
        }

        public double getPgRate() {
            return pgRate;
        }

        public double getUsedMemory() {
            return usedMemory;
        }

        public double getUsedSwap() {
            return usedSwap;
        }

        public double getUsedTemp() {
            return usedTemp;
        }
    }

    public static class ConfigInfo {
        /**
         * maxJobsAllowed is a primitive int, so a field left unset reads as 0, the same value a
         * closed host reports in the orchestrator test.
         */
        private int maxJobsAllowed;

        public int getMaxJobsAllowed() {
            return maxJobsAllowed;
        }
    }
}
