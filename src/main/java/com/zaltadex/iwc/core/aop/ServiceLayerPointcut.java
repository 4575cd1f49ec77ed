/*
 * Pointcut selecting the public methods of any class assignable to IgniteService. The class test
 * goes through a ProxyClassFilter that wraps this instance.
 */
package com.zaltadex.iwc.core.aop;

import com.zaltadex.ignite.common.aop.ProxyClassFilter;
import com.zaltadex.iwc.services.IgniteService;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.springframework.aop.ClassFilter;
import org.springframework.aop.support.StaticMethodMatcherPointcut;

/**
 * Pointcut for classes in the Service layer.
 */
public class ServiceLayerPointcut extends StaticMethodMatcherPointcut implements ClassFilter
{

	private ClassFilter proxyClassFilter = new ProxyClassFilter(this);

	@Override
	public boolean matches(final Class type) {
		return IgniteService.class.isAssignableFrom(type);
	}

	@Override
	public boolean matches(final Method m, final Class targetClass) {
		// Non-public methods are excluded even when they belong to a matching class.
		return Modifier.isPublic(m.getModifiers());
	}
	
	@Override
	public ClassFilter getClassFilter() {

		return proxyClassFilter;
	}

}
