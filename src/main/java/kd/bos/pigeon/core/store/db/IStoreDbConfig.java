package kd.bos.pigeon.core.store.db;

/**
 * Store settings of one business type: the names of its queue tables.
 */
public interface IStoreDbConfig {

    String bizType();

    String getQueueMessageTable();

    String getQueueTodoMessageTable();
}
