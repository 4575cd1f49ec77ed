package com.zaltadex.test;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;

/**
 * Stand-ins for interfaces (JDBC and the like) in unit tests: each call is answered by method name.
 */
public final class ProxyStubs {

    public interface Answer {
        Object answer(String method, Object[] args);
    }

    private ProxyStubs() {
    }

    /**
     * @return a stand-in whose calls the answer takes; a null answer to a primitive type becomes its
     *         zero, e.g. false or 0L
     */
    @SuppressWarnings("unchecked")
    public static <T> T proxy(Class<T> type, Answer answer) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, args) -> {
            Object result = answer.answer(m.getName(), args == null ? new Object[0] : args);
            if (result == null && m.getReturnType().isPrimitive() && m.getReturnType() != void.class) {
                return Array.get(Array.newInstance(m.getReturnType(), 1), 0);
            }
            return result;
        });
    }
}
