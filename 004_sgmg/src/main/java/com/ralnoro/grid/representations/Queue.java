/*
 * Holds a queue's name, its description and a nested ProcessingInfo with pending, running and
 * suspended job counts. ProcessingInfo is a reference and may be null; nothing here checks it. The
 * counts are ints that default to 0.
 */
package com.ralnoro.grid.representations;

/** One SGMG queue, with the counts of its jobs. */
public class Queue {
    private String name;
    private String description;
    private ProcessingInfo processingInfo;

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public ProcessingInfo getProcessingInfo() {
        return processingInfo;
    }

    public static class ProcessingInfo {
        private int jobsPending;
        private int jobsRunning;
        private int jobsSuspended;

        public int getJobsPending() {
            return jobsPending;
        }

        public int getJobsRunning() {
            return jobsRunning;
        }

        public int getJobsSuspended() {
            return jobsSuspended;
        }
    }
}
