/*
 * Runs a call and waits for the non-daemon threads it started, so a test can check the results of
 * background work.
 */
package com.april;

import java.util.Set;

public final class Background
{
    // Makes the call, then waits, at most 10 seconds each, for the threads that it started to end.
    public static void await(Runnable call) throws InterruptedException
    {
        // Any thread missing from this snapshot counts as started by the call. Threads that have
        // already ended are not waited for. The 10-second limit applies to each thread, so the
        // total wait can be longer.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        call.run();
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (!before.contains(thread) && !thread.isDaemon())
                thread.join(10000);
    }
}
