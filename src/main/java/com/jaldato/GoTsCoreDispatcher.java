/*
 * Forwards each call on a dynamic proxy to one static GoTsCore entry point, passing proxy, method
 * and arguments through unchanged; the final kind field fixes that choice, so a dispatcher never
 * switches targets.
 */
package com.jaldato;

import app.functional.UnaryFn;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

// Proxy invocation handler that routes each call to the GoTsCore handler
// selected by `kind`, passing along the bound callback.
public final class GoTsCoreDispatcher implements InvocationHandler {
    public final int kind;
    public final UnaryFn callback;

    /**
     * Takes callback before kind, the reverse of the field order.
     */
    public GoTsCoreDispatcher(UnaryFn callback, int kind) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public final Object invoke(Object proxy, Method method, Object[] args) throws Exception {
        // Only 0 to 3 are matched; any other value, negatives included, reaches
        // invokeHandlerProxy.
        switch (kind) {
            case 0:
                return GoTsCore.invokeCallbackProxy(callback, proxy, method, args);
            case 1:
                return GoTsCore.invokeHookProxy(callback, proxy, method, args);
            case 2:
                return GoTsCore.invokeNotifierProxy(callback, proxy, method, args);
            case 3:
                return GoTsCore.invokeSinkProxy(callback, proxy, method, args);
            default:
                return GoTsCore.invokeHandlerProxy(callback, proxy, method, args);
        }
    }
}
