/*
 * Stand-in for the platform's kd.bos.mservice.monitor.HealthLevel.
 */
package kd.bos.mservice.monitor;

public enum HealthLevel {
    NORMAL, BUSY, OVERLOAD, ERROR, DOWN;

    public static HealthLevel from(int health) {
        return health >= 0 && health < values().length ? values()[health] : DOWN;
    }
}
