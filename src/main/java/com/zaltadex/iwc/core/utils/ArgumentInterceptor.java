/*
 * Rewrites one argument of an advised call before the call goes on. Settings registered per method
 * pick the argument, the codec scope and the bean properties. ValueTransformer encodes the
 * argument through a fresh holder, and the resolved value replaces the argument. Everything runs
 * under the read lock of the shared lock.
 */
package com.zaltadex.iwc.core.utils;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

/**
 * Encodes the argument registered for an advised write method (a password, or a bean whose
 * registered properties are passwords) in the method's codec scope before the method runs, under
 * the read lock of the given lock.
 */
public class ArgumentInterceptor implements MethodInterceptor {

    private final ReadWriteLock lock;
    /**
     * A method with no registered settings uses argument 0, scope id 1 (PASSWORD) and null
     * properties.
     */
    private final Map<Method, Integer> argIndexes = new ConcurrentHashMap<>();
    private final Map<Method, Integer> types = new ConcurrentHashMap<>();
    private final Map<Method, String[]> properties = new ConcurrentHashMap<>();

    public ArgumentInterceptor(ReadWriteLock lock) {
        this.lock = lock;
    }

    public void setArgIndex(Method method, int argIndex) {
        argIndexes.put(method, argIndex);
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
            Object[] args = invocation.getArguments();
            int index = argIndexes.getOrDefault(method, 0);
            // An index that is negative or past the end, as with index 2 for two arguments, or a
            // null argument, skips encoding, and the call goes on with its arguments unchanged.
            if (index >= 0 && index < args.length && args[index] != null) {
                // Each call gets a new holder, so the value read back belongs to this call alone.
                Object holder = new Object();
                ValueTransformer.applyTransform(holder, types.getOrDefault(method, 1), Toggle.ENCODE.getId(), properties.get(method), args[index]);
                // The call receives the encoded value because proceed uses this same arguments
                // array.
                args[index] = ValueTransformer.resolveValue(holder);
            }
            return invocation.proceed();
        } finally {
            // The lock is released in finally, so it is freed even when the transform or the call
            // throws.
            readLock.unlock();
        }
    }
}
