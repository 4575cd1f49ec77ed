/*
 * Wraps another Spring AOP ClassFilter so that JDK dynamic proxy classes never match, and passes
 * every other class to the wrapped filter.
 */
package com.zaltadex.ignite.common.aop;

import java.lang.reflect.Proxy;

import org.springframework.aop.ClassFilter;

public class ProxyClassFilter implements ClassFilter {

	private ClassFilter targetClassFilter;

	public ProxyClassFilter(ClassFilter targetClassFilter) {
	
		// Rejecting null here lets matches call the wrapped filter without checking it.
		if (targetClassFilter == null) throw new IllegalArgumentException("TargetClassFilter not set");
		this.targetClassFilter = targetClassFilter;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public boolean matches(Class aClass) {
		
			if (Proxy.isProxyClass(aClass))	
				return false;
			
			return targetClassFilter.matches(aClass);
	}

}
