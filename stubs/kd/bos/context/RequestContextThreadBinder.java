/*
 * Stand-in for the platform's kd.bos.context.RequestContextThreadBinder:
 * binds a request context to the current thread.
 */
package kd.bos.context;

public class RequestContextThreadBinder {

    public static void bind(RequestContext ctx) {
        RequestContext.set(ctx);
    }
}
