package net.galrorex.matrixxbt.global;

import net.galrorex.matrixxbt.helper.MessageQueue;

/**
 * Replacing gMessageQueue leaves the old queue's daemon sender thread running.
 */
public class Globals {

    /**
     * The queue to the lighting controller. Set by the start before any card is created.
     */
    public static MessageQueue gMessageQueue;
}
