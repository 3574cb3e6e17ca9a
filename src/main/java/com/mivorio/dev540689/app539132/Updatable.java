package com.mivorio.dev540689.app539132;

/**
 * Has a single abstract method, so it qualifies as a functional interface.
 */
public interface Updatable {
    /**
     * Signals that an update should be performed.
     */
    void update();
}
