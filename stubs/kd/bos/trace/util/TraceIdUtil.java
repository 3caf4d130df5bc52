/*
 * Stand-in for the platform's kd.bos.trace.util.TraceIdUtil.
 */
package kd.bos.trace.util;

import java.util.concurrent.ThreadLocalRandom;

public class TraceIdUtil {

    public static String createTraceIdString() {
        return Long.toHexString(ThreadLocalRandom.current().nextLong());
    }
}
