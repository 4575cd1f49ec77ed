package com.zaltadex.idc.core.advisors;

import com.zaltadex.idc.core.advisors.annotations.SecurityResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.support.StaticMethodMatcherPointcutAdvisor;
import org.springframework.aop.support.annotation.AnnotationClassFilter;

/**
 * Base of the advisors for encrypted values: only classes marked {@link SecurityResource} are
 * considered, and subclasses pick the methods through their own annotation.
 */
public abstract class SecurityResourceAdvisor extends StaticMethodMatcherPointcutAdvisor
{

	private static final long serialVersionUID = 2405723645097357427L;

	protected static final Logger LOGGER = LoggerFactory.getLogger(SecurityResourceAdvisor.class);

	protected SecurityResourceAdvisor()
	{
		// With checkInherited set, the annotation is also found on superclasses and interfaces, so
		// subclasses of a marked class are advised as well.
		setClassFilter( new AnnotationClassFilter( SecurityResource.class, true ) );
	}
}
