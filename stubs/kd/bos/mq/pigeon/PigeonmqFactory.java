/*
 * Stand-in for the platform's kd.bos.mq.pigeon.PigeonmqFactory: the pigeon
 * MQ's virtual host is the setting `mq.pigeon.vhost` (default "pigeon").
 */
package kd.bos.mq.pigeon;

public class PigeonmqFactory {

    public static String getVhost() {
        return System.getProperty("mq.pigeon.vhost", "pigeon");
    }
}
