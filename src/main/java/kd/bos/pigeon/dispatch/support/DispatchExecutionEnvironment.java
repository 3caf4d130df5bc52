/*
 * Keeps one source function per account for one business type, all writing to a single
 * DispatchDataStream, so they share its rotation counter. run reconciles the running sources with
 * a given account list: it first cancels and drops accounts no longer listed, then creates, inits
 * and runs sources for new ones. cancel reuses run with an empty list. setSourceFunctionClass has
 * to be called before run sees a new account, and regist publishes the environment to the manager.
 */
package kd.bos.pigeon.dispatch.support;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dc.api.model.Account;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.pigeon.dispatch.source.DispatchDataStream;
import kd.bos.pigeon.dispatch.source.DispatchSourceFunction;

/**
 * 一个业务类型的调度环境：每个账套运行一个数据源，共用一个派发任务流
 */
public class DispatchExecutionEnvironment<T> {

    private static final Log LOGGER = LogFactory.getLog(DispatchExecutionEnvironment.class);

    private final String bizType;

    /**
     * Instances are created by reflection, so the class needs a no-argument constructor.
     */
    private Class<? extends DispatchSourceFunction<?>> sourceFunctionClass;

    private final DispatchDataStream<T> dataStream = new DispatchDataStream<>();

    /**
     * Read and changed only inside the synchronized run and cancel.
     */
    private final Map<String/*accountId*/, DispatchSourceFunction<T>> accountId2sourceFunctionMap = new HashMap<>();

    public DispatchExecutionEnvironment(String bizType) {
        this.bizType = bizType;
    }

    public void setSourceFunctionClass(Class<? extends DispatchSourceFunction<?>> sourceFunctionClass) {
        this.sourceFunctionClass = sourceFunctionClass;
    }

    public void regist() {
        DispatchExecutionEnvironmentManager.regist(bizType, this);
    }

    /**
     * 只运行给定的账套：新账套启动数据源，不再给定的账套取消
     */
    @SuppressWarnings("unchecked")
    synchronized void run(List<Account> accountList) {
        Set<String> accountIdSet = accountList.stream().map(Account::getAccountId).collect(Collectors.toSet());
        Iterator<Map.Entry<String, DispatchSourceFunction<T>>> iterator = accountId2sourceFunctionMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, DispatchSourceFunction<T>> entry = iterator.next();
            if (!accountIdSet.contains(entry.getKey())) {
                // The source is cancelled before its entry is removed, so it is stopped before it
                // can be started again for the same account.
                entry.getValue().cancel();
                iterator.remove();
            }
        }
        for (Account account : accountList) {
            if (accountId2sourceFunctionMap.containsKey(account.getAccountId())) {
                continue;
            }
            try {
                // The cast is unchecked because the stored class has a wildcard type argument.
                DispatchSourceFunction<T> sourceFunction = (DispatchSourceFunction<T>) sourceFunctionClass.getDeclaredConstructor().newInstance();
                sourceFunction.init(bizType, account);
                sourceFunction.run(dataStream);
                // The entry is stored only after init and run return normally, so a failed account
                // stays out of the map and is tried again on the next run that lists it; a later
                // duplicate accountId in the same list is skipped here.
                accountId2sourceFunctionMap.put(account.getAccountId(), sourceFunction);
            } catch (Exception e) {
                LOGGER.error("run source error,bizType:{},accountId:{}", bizType, account.getAccountId(), e);
            }
        }
    }

    /**
     * 取消所有账套的数据源
     */
    synchronized void cancel() {
        // With an empty list no key matches, so every source is cancelled and the map ends empty.
        run(List.of());
    }
}
