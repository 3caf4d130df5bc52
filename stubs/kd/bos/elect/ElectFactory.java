/*
 * Stand-in for the platform's kd.bos.elect.ElectFactory: one elector per key.
 */
package kd.bos.elect;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ElectFactory {

    private static final Map<String, Elector> ELECTORS = new ConcurrentHashMap<>();

    public static Elector getElector(String key) {
        return ELECTORS.computeIfAbsent(key, Elector::new);
    }
}
