/*
 * Pairs a dispatch task with the stage at which it failed; success is a null stage, not a separate
 * flag.
 */
package kd.bos.pigeon.dispatch.support;

import kd.bos.pigeon.dispatch.tranformation.dto.DispatchTaskDTO;

/**
 * 单个派发任务的结果
 */
public class DispatchTaskResultVO<T> {

    /**
     * 派发失败的环节
     */
    public enum DispatchTaskFailTranformation {
        // 应用未部署
        ROUTE_NOSERVICE,
        // 队列没有消费节点
        ROUTE_NOCONSUMER,
        // 消费节点拒收
        FILTER,
        // RPC调用失败
        RPC
    }

    private final DispatchTaskDTO<T> dispatchTaskDTO;
    private final DispatchTaskFailTranformation failTranformation;

    /**
     * @param failTranformation 失败环节，成功时为null
     */
    public DispatchTaskResultVO(DispatchTaskDTO<T> dispatchTaskDTO, DispatchTaskFailTranformation failTranformation) {
        this.dispatchTaskDTO = dispatchTaskDTO;
        this.failTranformation = failTranformation;
    }

    /**
     * In DispatchDataStream a null stage comes only from send when the consumer answered TRUE.
     */
    public boolean isSuccess() {
        return failTranformation == null;
    }

    public DispatchTaskFailTranformation getFailTranformation() {
        return failTranformation;
    }

    public DispatchTaskDTO<T> getDispatchTaskDTO() {
        return dispatchTaskDTO;
    }
}
