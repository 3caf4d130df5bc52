/*
 * Static registry of environments keyed by business type; runEnv and destoryEnv pass the same call
 * on to each registered environment.
 */
package kd.bos.pigeon.dispatch.support;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dc.api.model.Account;

/**
 * 已注册的调度环境(每个业务类型一个)
 */
public class DispatchExecutionEnvironmentManager {

    /**
     * Registering a business type again replaces the earlier environment without cancelling its
     * sources.
     */
    private static final Map<String/*bizType*/, DispatchExecutionEnvironment<?>> bizType2envMap = new ConcurrentHashMap<>();

    static void regist(String bizType, DispatchExecutionEnvironment<?> env) {
        bizType2envMap.put(bizType, env);
    }

    /**
     * 当前节点只运行给定的账套
     */
    public static void runEnv(List<Account> accountList) {
        // Every environment gets the same account list, and each one's run locks only that
        // environment.
        for (DispatchExecutionEnvironment<?> env : bizType2envMap.values()) {
            env.run(accountList);
        }
    }

    /**
     * 取消所有账套，保留注册的调度环境
     */
    public static void destoryEnv() {
        for (DispatchExecutionEnvironment<?> env : bizType2envMap.values()) {
            env.cancel();
        }
    }
}
