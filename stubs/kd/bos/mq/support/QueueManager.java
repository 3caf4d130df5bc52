/*
 * Stand-in for the platform's kd.bos.mq.support.QueueManager: the MQ type of
 * a region is the setting `mq.type.<region>`, null when unset.
 */
package kd.bos.mq.support;

public class QueueManager {

    public static String getMQType(String region) {
        return System.getProperty("mq.type." + region);
    }
}
