/*
 * Pointcut that selects every method of any class assignable to RepositoryAccessingDao. The class
 * test is applied through a ProxyClassFilter built around this instance.
 */
package com.zaltadex.iwc.core.aop;

import com.zaltadex.ignite.common.aop.ProxyClassFilter;
import com.zaltadex.iwc.core.dao.RepositoryAccessingDao;

import java.lang.reflect.Method;

import org.springframework.aop.ClassFilter;
import org.springframework.aop.support.StaticMethodMatcherPointcut;

/**
 * Pointcut matching all methods of RepositoryAccessingDao classes.
 */
public class RepositoryAccessingDaoPointcut extends StaticMethodMatcherPointcut implements ClassFilter
{
	private ClassFilter proxyClassFilter = new ProxyClassFilter(this);

	@Override
	public boolean matches(final Class c) {
		return RepositoryAccessingDao.class.isAssignableFrom(c);
	}

	@Override
	public boolean matches(final Method m, final Class targetClass) {
		// Method matching accepts everything, so only the class filter narrows the selection.
		return true;
	}

	@Override
	public ClassFilter getClassFilter() {
		return proxyClassFilter;
	}

}
