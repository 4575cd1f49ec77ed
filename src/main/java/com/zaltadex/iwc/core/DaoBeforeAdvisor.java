/*
 * Spring AOP advisor that intercepts UserDao implementations whose first parameter is a
 * RepositoryUser or an array of them. It runs ValueTransformer on that argument before the DAO
 * method executes. The class filter limits proxying to UserDao types and the method matcher
 * inspects only the first parameter type. The cached before-advice rewrites array elements in
 * place.
 */
package com.zaltadex.iwc.core;

import com.zaltadex.ignite.common.aop.ProxyClassFilter;
import com.zaltadex.iwc.core.utils.ValueTransformer;
import com.zaltadex.iwc.user.dao.UserDao;

import java.lang.reflect.Method;

import org.aopalliance.aop.Advice;
import org.springframework.aop.ClassFilter;
import org.springframework.aop.MethodBeforeAdvice;
import org.springframework.aop.support.StaticMethodMatcherPointcutAdvisor;

/**
 * Transforms the RepositoryUser arguments passed to UserDao methods
 */
public class DaoBeforeAdvisor extends StaticMethodMatcherPointcutAdvisor implements ClassFilter {
    private static final long serialVersionUID = 7445192005153523608L;
    private Advice advice;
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
        @SuppressWarnings("rawtypes")
        Class[] parmeters = method.getParameterTypes();
        if (parmeters.length == 0) {
            return false;
        }
        @SuppressWarnings({ "rawtypes" })
        Class target = parmeters[0];
        // For a non-array type getComponentType returns null, so a single RepositoryUser matches
        // through the first test and an array through the second; a RepositoryUser in a later
        // parameter position is never matched.
        if ((target == RepositoryUser.class) || (target.getComponentType() == RepositoryUser.class)) {
            return true;
        }
        return false;
    }

    @Override
    public Advice getAdvice() {
        if (advice == null) {
            advice = new MethodBeforeAdvice() {
                Object holder = new Object();

                @Override
                public void before(Method m, Object args[], Object target) throws Throwable {
                    // Only args[0] is handled, in line with the first-parameter test in matches.
                    Object user = args[0];
                    if (user instanceof Object[]) {
                        Object[] userArray = ((Object[]) user);
                        for (int ii = 0; ii < userArray.length; ++ii) {
                            // Elements are replaced in the caller's own array, so the DAO method
                            // receives the transformed users.
                            userArray[ii] = transformValue(holder, userArray[ii]);
                        }
                    } else {
                        // For a single user the value returned by transformValue is discarded and
                        // args[0] keeps the same reference.
                        transformValue(holder, user);
                    }
                }
            };
        }
        return advice;
    }

    private Object transformValue(Object holder, Object userInObject) {
        // Same holder sequence as the return-value advisor, but with 0 instead of 1 as the second
        // argument.
        ValueTransformer.applyTransform( holder, 1, 0, userInObject );
        return ValueTransformer.resolveValue(holder);
    }
}
