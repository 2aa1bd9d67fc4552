package com.ralnoro.grid.representations;

import java.util.List;

/** The SGMG REST API's queues collection. */
public class Queues {
    /**
     * This stays null unless set by reflection, so getQueues may return null rather than an empty
     * list.
     */
    private List<Queue> queues;

    public List<Queue> getQueues() {
        return queues;
    }
}
