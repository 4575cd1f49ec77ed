package com.zaltadex.iwc.core.utils;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

/**
 * Decodes the result of an advised read method in the codec scope and properties registered for
 * the method, and calls the method's hook before and after. Runs under the read lock of the given
 * lock, so a change of encryption (under the write lock) never meets a read half way.
 */
public class HookInterceptor implements MethodInterceptor {

    private final ReadWriteLock lock;
    private final Map<Method, InvocationHook> hooks = new ConcurrentHashMap<>();
    private final Map<Method, Integer> types = new ConcurrentHashMap<>();
    private final Map<Method, String[]> properties = new ConcurrentHashMap<>();

    public HookInterceptor(ReadWriteLock lock) {
        this.lock = lock;
    }

    public void setHook(Method method, InvocationHook hook) {
        hooks.put(method, hook);
    }

    public void setType(Method method, int type) {
        types.put(method, type);
    }

    public void setProperties(Method method, String[] methodProperties) {
        properties.put(method, methodProperties);
    }

    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {
        Lock readLock = lock.readLock();
        readLock.lock();
        try {
            Method method = invocation.getMethod();
            Object target = invocation.getThis();
            Object[] args = invocation.getArguments();
            // The advised method runs first and only its result is decoded. A null result skips
            // the hook and the decoding.
            Object result = invocation.proceed();
            if (result == null) {
                return null;
            }
            InvocationHook hook = hooks.get(method);
            // The hook sees the still-encoded result; whatever state it returns is handed to
            // onPostprocess.
            Object state = hook == null ? null : hook.onPreprocess(method, target, args, result);
            Object holder = new Object();
            // With no registered type, scope id 1 (PASSWORD) is used, as in ArgumentInterceptor.
            ValueTransformer.applyTransform(holder, types.getOrDefault(method, 1), Toggle.DECODE.getId(), properties.get(method), result);
            Object decoded = ValueTransformer.resolveValue(holder);
            if (hook != null) {
                // This runs still under the read lock. The decoded value, not anything the hook
                // returns, goes back to the caller.
                hook.onPostprocess(method, target, args, state, decoded);
            }
            return decoded;
        } finally {
            // The read lock is released even when proceed, the hook or the decoding throws.
            readLock.unlock();
        }
    }
}
