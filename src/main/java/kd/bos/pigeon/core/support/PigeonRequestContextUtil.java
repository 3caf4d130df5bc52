/*
 * Builds a new RequestContext with the given tenant and account ids and a fresh trace id, and
 * binds it to the calling thread. Every factory method ends in createDbRequestContext, so all
 * three bind as a side effect.
 */
package kd.bos.pigeon.core.support;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextThreadBinder;
import kd.bos.trace.util.TraceIdUtil;

/**
 * 为当前线程创建并绑定请求上下文
 */
public class PigeonRequestContextUtil {

    /**
     * 不属于任何账套的RPC请求上下文
     */
    public static RequestContext createRpcRequestContext() {
        // Uses null tenant and account ids. With QueueTableHelper's default URL, this context
        // cannot open a pigeon database.
        return createRpcRequestContext(null, null);
    }

    /**
     * RPC请求上下文，随调用传到目标节点
     */
    public static RequestContext createRpcRequestContext(String tenantId, String accountId) {
        // Produces the same context as the database variant.
        return createDbRequestContext(tenantId, accountId);
    }

    /**
     * 数据库请求上下文，按账套访问其数据库
     */
    public static RequestContext createDbRequestContext(String tenantId, String accountId) {
        RequestContext requestContext = new RequestContext();
        requestContext.setTenantId(tenantId);
        requestContext.setAccountId(accountId);
        requestContext.setTraceId(TraceIdUtil.createTraceIdString());
        // Later calls on this thread, such as QueueTableHelper.getConnection reading the account
        // id, see this context.
        RequestContextThreadBinder.bind(requestContext);
        return requestContext;
    }
}
