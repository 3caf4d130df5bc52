/*
 * Three life-cycle states of a task: not initialised, running, stopped.
 */
package kd.bos.pigeon.core.task;

public enum TaskState {
    NOT_INIT, RUNNING, STOP;
}
