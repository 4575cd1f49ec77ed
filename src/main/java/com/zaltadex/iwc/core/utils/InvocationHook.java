package com.zaltadex.iwc.core.utils;

import java.lang.reflect.Method;

/**
 * Called by HookInterceptor around an advised method: once with the raw result before it is
 * transformed, once with the transformed result.
 */
public interface InvocationHook {

    /**
     * @return a state handed to onPostprocess, or null
     */
    Object onPreprocess(Method method, Object target, Object[] args, Object returnValue);

    /**
     * preprocessResult is what onPreprocess returned. returnValue is the decoded result that the
     * advised call returns.
     */
    void onPostprocess(Method method, Object target, Object[] args, Object preprocessResult, Object returnValue);
}
