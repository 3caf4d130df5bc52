/*
 * Stand-in for the platform's kd.bos.thread.ThreadLifeCycleManager, which
 * marks the start and end of a unit of work on a pooled thread so that the
 * platform can release thread-bound resources. The stand-in platform holds
 * none, so both are empty.
 */
package kd.bos.thread;

public class ThreadLifeCycleManager {

    public static void start() {
    }

    public static void end() {
    }
}
