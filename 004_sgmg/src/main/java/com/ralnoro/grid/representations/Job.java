/*
 * Reads only a job's pending time. totalTimePending is a Long, so it can be null, unlike the
 * primitive counts in the other representations.
 */
package com.ralnoro.grid.representations;

/** One SGMG job. */
public class Job {
    private ProcessingInfo processingInfo;

    public ProcessingInfo getProcessingInfo() {
        return processingInfo;
    }

    public static class ProcessingInfo {
        private Long totalTimePending;

        public Long getTotalTimePending() {
            return totalTimePending;
        }
    }
}
