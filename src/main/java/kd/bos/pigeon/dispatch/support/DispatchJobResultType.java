/*
 * Chosen by DispatchJobResult from how many task results have no failure stage.
 */
package kd.bos.pigeon.dispatch.support;

/**
 * 一批派发任务的结果：全部成功、部分成功、全部失败
 */
public enum DispatchJobResultType {
    ALL, PART, NONE
}
