/*
 * Stand-in for the platform's kd.bos.context.RequestContext: the request
 * context bound to the current thread (tenant, account, trace id). It travels
 * with each RPC call, so it is serializable.
 */
package kd.bos.context;

import java.io.Serializable;

public class RequestContext implements Serializable {

    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private String tenantId;
    private String accountId;
    private String traceId;

    public static RequestContext get() {
        return CURRENT.get();
    }

    static void set(RequestContext ctx) {
        CURRENT.set(ctx);
    }

    /**
     * Binds a copy of the given context to the current thread.
     */
    public static RequestContext copyAndSet(RequestContext ctx) {
        RequestContext copy = new RequestContext();
        copy.tenantId = ctx.tenantId;
        copy.accountId = ctx.accountId;
        copy.traceId = ctx.traceId;
        set(copy);
        return copy;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }
}
