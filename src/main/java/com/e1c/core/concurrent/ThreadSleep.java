/*
 * Sleeping without checked exceptions.
 */
package com.e1c.core.concurrent;

public class ThreadSleep {

    /**
     * An interrupt ends the sleep early and stays set on the thread.
     */
    public static void sleepSilent(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
