/*
 * Spring AOP advisor that intercepts UserDao implementations whose methods return a RepositoryUser
 * or an array of them. It passes each returned value through ValueTransformer before the caller
 * sees it. The class filter limits proxying to UserDao types and the method matcher checks only
 * the declared return type. The interceptor, built lazily, runs the real call first and then
 * replaces the result, or each array element in place.
 */
package com.zaltadex.iwc.core;

import com.zaltadex.ignite.common.aop.ProxyClassFilter;
import com.zaltadex.iwc.core.utils.ValueTransformer;
import com.zaltadex.iwc.user.dao.UserDao;

import java.lang.reflect.Method;

import org.aopalliance.aop.Advice;
import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.springframework.aop.ClassFilter;
import org.springframework.aop.support.StaticMethodMatcherPointcutAdvisor;

/**
 * Transforms the RepositoryUser values returned by UserDao methods
 */
public class DaoAroundAdvisor extends StaticMethodMatcherPointcutAdvisor implements ClassFilter {
    private static final long serialVersionUID = 4721763294292376162L;
    private Advice advice;
    /**
     * Wraps this advisor's own matches(Class) in a ProxyClassFilter, so getClassFilter hands
     * Spring that wrapper rather than this object.
     */
    private ClassFilter proxyClassFilter = new ProxyClassFilter(this);

    @Override
    public ClassFilter getClassFilter() {
        return proxyClassFilter;
    }

    @Override
    public boolean matches(Class targetClass) {
        return UserDao.class.isAssignableFrom(targetClass);
    }

    @Override
    public boolean matches(Method method, @SuppressWarnings("rawtypes") Class targetClass) {
        Class target = method.getReturnType();
        if (target == null) {
            return false;
        }

        if (target == RepositoryUser.class) {
            return true;
        } else {
            @SuppressWarnings({ "rawtypes", "unchecked" })
            Class targetArrayType = target.getComponentType();
            return ((targetArrayType != null) && (targetArrayType == RepositoryUser.class));
        }
    }

    @Override
    public Advice getAdvice() {
        if (advice == null) {
            // Built on the first call and reused afterwards, so every intercepted call shares the
            // same holder object.
            advice = new MethodInterceptor() {
                Object holder = new Object();

                @Override
                public Object invoke(MethodInvocation invocation) throws Throwable {
                    // The target method runs before any transformation, so its exceptions
                    // propagate untouched and a null result is passed on to transformValue as
                    // null.
                    Object out = invocation.proceed();
                    if (out instanceof Object[]) {
                        Object[] outArray = ((Object[]) out);
                        for (int ii = 0; ii < outArray.length; ++ii) {
                            // Elements are overwritten in the returned array itself, so the caller
                            // receives the same array instance holding transformed entries.
                            outArray[ii] = transformValue(holder, outArray[ii]);
                        }
                    } else {
                        out = transformValue(holder, out);
                    }

                    return out;
                }
            };
        }
        return advice;
    }

    /**
     * Loads the value into the holder with applyTransform and reads the result back with
     * resolveValue; the result comes from the holder, so these two calls must stay in this order.
     */
    private Object transformValue(Object holder, Object userInObject) {
        ValueTransformer.applyTransform( holder, 1, 1, userInObject );
        return ValueTransformer.resolveValue(holder);
    }
}
