/*
 * Fixes the business type "pigeon" and the two table names for IStoreDbConfig.
 * QueueTableHelper.tableInit creates both tables from these names.
 */
package kd.bos.pigeon.core.store.db;

/**
 * Store settings of the "pigeon" business type.
 */
public class PigeonStoreDbConfig implements IStoreDbConfig {

    @Override
    public String bizType() {
        return "pigeon";
    }

    @Override
    public String getQueueMessageTable() {
        return "t_pigeon_queue_message";
    }

    @Override
    public String getQueueTodoMessageTable() {
        return "t_pigeon_queue_todomessage";
    }
}
