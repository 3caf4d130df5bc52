package kd.bos.pigeon.core.store.db.entity;

/**
 * One row of the todo table (messages of queues without a route); same shape as the general table.
 */
public class QueueTodoMessageEntity extends QueueMessageEntity {
}
