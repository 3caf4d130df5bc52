/*
 * Per-account task source: init gets the business type and account, run gets the shared stream,
 * cancel stops it.
 */
package kd.bos.pigeon.dispatch.source;

import kd.bos.dc.api.model.Account;

/**
 * 一个账套的数据源：产生派发任务并交给DispatchDataStream
 */
public interface DispatchSourceFunction<T> {

    void init(String bizType, Account account);

    void run(DispatchDataStream<T> stream);

    void cancel();
}
