/*
 * Matches methods carrying SecurityWrite and stores, per method, the annotation's argument index,
 * type and properties on the one ArgumentInterceptor it builds around the given lock. Each element
 * is registered in its own try block, so a failure there is logged and the rest still apply.
 */
package com.zaltadex.idc.core.advisors;

import com.zaltadex.idc.core.advisors.annotations.SecurityWrite;
import com.zaltadex.ignite.common.utils.ReflectionUtils;
import com.zaltadex.iwc.core.utils.ArgumentInterceptor;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.concurrent.locks.ReadWriteLock;

public class SecurityResourceWriteAdvisor extends SecurityResourceAdvisor
{

	private static final long serialVersionUID = -5868291993010438384L;

	private Class<? extends Annotation> methodMatcherAnnotation = SecurityWrite.class;
	
    public SecurityResourceWriteAdvisor(ReadWriteLock readLock)
    {
    	// matches casts getAdvice() to ArgumentInterceptor, so it relies on the advice set here.
    	this.setAdvice( new ArgumentInterceptor( readLock ) );
    }

	@Override
	public boolean matches(Method method, Class<?> targetClass) 
	{
		try
		{
			SecurityWrite annotation = (SecurityWrite)ReflectionUtils.getAnnotation( method, targetClass, methodMatcherAnnotation );
			if (annotation == null)
				return false;
			
			LOGGER.trace( "Advising method [{}] in class [{}]", method.getName(), targetClass.getName() );
			try
			{
				int pwdIdx = annotation.argIndex();
				((ArgumentInterceptor)this.getAdvice()).setArgIndex( method, pwdIdx );
			}
			catch (Exception e)
			{
				LOGGER.debug( "Error processing {} annotation element 'argIndex' for method [{}] in class [{}]", methodMatcherAnnotation.getName(), method.getName(), targetClass.getName(), e );
			}
			
			try
			{
				int type = annotation.type();
				((ArgumentInterceptor)this.getAdvice()).setType( method, type );
			}
			catch (Exception e)
			{
				LOGGER.debug( "Error processing {} annotation element 'type' for method [{}] in class [{}]", methodMatcherAnnotation.getName(), method.getName(), targetClass.getName(), e );
			}
			
			try
			{
				String[] properties = annotation.properties();
				// An empty properties array leaves this method without stored properties.
				if (properties.length > 0)
				{
					((ArgumentInterceptor)this.getAdvice()).setProperties( method, properties );
				}
			}
			catch (Exception e)
			{
				LOGGER.debug( "Error processing {} annotation element 'properties' for method [{}] in class [{}]", methodMatcherAnnotation.getName(), method.getName(), targetClass.getName(), e );
			}
			
			// Any annotated method is matched, even if some registrations failed; false comes only
			// from a missing annotation or a failed lookup.
			return true;
		}
		catch (Exception e)
		{
			LOGGER.debug( "Error processing {} annotation for method [{}] in class [{}]", methodMatcherAnnotation.getName(), method.getName(), targetClass.getName(), e );
			return false;
		}
	}
}
