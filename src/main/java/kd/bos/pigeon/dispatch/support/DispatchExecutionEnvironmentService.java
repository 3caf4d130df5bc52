/*
 * Declares one business type and the source function class an environment creates for each of its
 * accounts.
 */
package kd.bos.pigeon.dispatch.support;

import kd.bos.pigeon.dispatch.source.DispatchSourceFunction;

/**
 * 调度环境声明(ServiceLoader扫描)：业务类型及其数据源
 */
public interface DispatchExecutionEnvironmentService {

    String bizType();

    Class<? extends DispatchSourceFunction<?>> sourceFunctionClass();
}
