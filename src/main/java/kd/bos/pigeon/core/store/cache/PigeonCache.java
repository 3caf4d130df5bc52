package kd.bos.pigeon.core.store.cache;

/**
 * pigeon调度的共享缓存，当前不缓存任何数据
 */
public class PigeonCache {
}
