/*
 * Intercepts methods marked with SecurityRead and, where the annotation asks for updates, captures
 * password values of the returned beans and writes some of them back through a PasswordUpdateDao.
 * matches finds the annotation and stores a per-method hook, type and properties on the single
 * HookInterceptor created in the constructor. For each hooked method a SecurityDaoGetListener
 * records id and password pairs in onPreprocess. onPostprocess compares them with the getter
 * values of the same objects and sends the unchanged ones to the DAO. A shared time-out map, keyed
 * by method and id argument, lets that work run once per key while its entry remains.
 */
package com.zaltadex.idc.core.advisors;

import com.zaltadex.idc.core.advisors.annotations.SecurityRead;
import com.zaltadex.ignite.common.database.ColumnDataType;
import com.zaltadex.ignite.common.security.dao.PasswordUpdateDao;
import com.zaltadex.ignite.common.security.domain.PasswordBean;
import com.zaltadex.ignite.common.security.domain.PasswordTableProperties;
import com.zaltadex.ignite.common.utils.ReflectionUtils;
import com.zaltadex.ignite.common.utils.TimeoutHashMap;
import com.zaltadex.iwc.core.utils.HookInterceptor;
import com.zaltadex.iwc.core.utils.InvocationHook;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.util.StringUtils;

public class SecurityResourceReadAdvisor extends SecurityResourceAdvisor implements ApplicationContextAware
{

	private static final long serialVersionUID = -5481332147323096296L;

	// CONSTANTS
	private static final String GET_ID = "getId";
	/**
	 * Empty arrays shared by every reflective lookup and call, since only getters that take no
	 * arguments are used.
	 */
	private static final Class<?>[] NULL_PARAMS = new Class<?>[0];
	private static final Object[] NULL_ARGS = new Object[0];
	
	// INSTANCE VARIABLES
    private Class<? extends Annotation> methodMatcherAnnotation = SecurityRead.class;
    /**
     * Set by Spring through setApplicationContext and null until then, in which case
     * getPasswordUpdateDao logs a warning and returns null.
     */
    private ApplicationContext appContext;
    /**
     * Records which method and id keys were already preprocessed; only the presence of a key
     * matters, because every stored value is null.
     */
    private Map<String, Object> passwordTestMap;

    
    // CONSTRUCTORS/INITIALIZERS
    public SecurityResourceReadAdvisor(ReadWriteLock panicLock)
    {
    	// The two arguments evaluate to 60*60*1000 = 3,600,000 and 10*60*1000 = 600,000.
    	passwordTestMap = new TimeoutHashMap<String, Object>( 60 * 60 * 1000, 10 * 60 * 1000 ); 
    	// Every matched method shares this one interceptor, and matches casts getAdvice() back to
    	// HookInterceptor to store per-method settings on it.
    	this.setAdvice( new HookInterceptor( panicLock ) );
    }
    
    @Override
    public void setApplicationContext( ApplicationContext context ) throws BeansException
    {
    	this.appContext = context;
    }
    
	// PUBLIC METHODS
    public PasswordUpdateDao getPasswordUpdateDao()
    {
    	PasswordUpdateDao dao = null;
    	try
    	{
    		// The bean is looked up by name on every call, so it reflects whatever the context
    		// holds when onPostprocess runs.
    		dao = (PasswordUpdateDao)this.appContext.getBean( "passwordUpdateDao" );
    	}
    	catch (Throwable t)
    	{
    		// Any failure, including a missing bean, a wrong type or an unset context, is logged
    		// and yields null, which makes onPostprocess skip the update.
    		this.LOGGER.warn( "Error getting the passwordUpdateDao from the application context.", t );
    	}
    	return dao;
    }
    
	@Override
	public boolean matches(Method method, Class<?> targetClass) 
	{
		try
		{
			// The cast holds only while methodMatcherAnnotation is SecurityRead; a null result
			// means the method is not advised.
			SecurityRead annotation = (SecurityRead)ReflectionUtils.getAnnotation( method, targetClass, methodMatcherAnnotation );
			if (annotation == null)
				return false;
			
			LOGGER.trace( "Advising method [{}] in class [{}]", method.getName(), targetClass.getName() );
			try
			{
				// A listener is attached only when update is true, the table, id column and update
				// column all have text, and an id type is given; otherwise the method is still
				// matched but gets no hook.
				if (annotation.update())
				{
					LOGGER.trace( "Setting listener for method [{}] in class [{}]", method.getName(), targetClass.getName() );
					String tableName = annotation.tableName();
					String idColumn = annotation.idColumn();
					ColumnDataType idColumnType = annotation.idColumnType();
					String updateColumn = annotation.updateColumn();
					int idArgIndex = annotation.idArgumentIndex();
					String getterName = annotation.encryptedValueGetterName();
					
					// check values
					if ( StringUtils.hasText( tableName ) && StringUtils.hasText( idColumn ) && idColumnType != null && StringUtils.hasText( updateColumn ) )
					{
						InvocationHook listener = new SecurityDaoGetListener( tableName, idColumn, idColumnType, updateColumn, idArgIndex, getterName );
						((HookInterceptor)this.getAdvice()).setHook( method, listener );
					}
				}
			}
			catch (Exception e)
			{
				LOGGER.debug( "Error processing {} annotation elements for method [{}] in class [{}]", methodMatcherAnnotation.getName(), method.getName(), targetClass.getName(), e );
			}
			
			// type and properties are registered in separate try blocks, so a failure in one
			// element does not stop the others.
			try
			{
				int type = annotation.type();
				((HookInterceptor)this.getAdvice()).setType( method, type );
			}
			catch (Exception e)
			{
				LOGGER.debug( "Error processing {} annotation element 'type' for method [{}] in class [{}]", methodMatcherAnnotation.getName(), method.getName(), targetClass.getName(), e );
			}
			
			try
			{
				String[] properties = annotation.properties();
				// An empty properties array registers nothing for this method.
				if (properties.length > 0)
				{
					((HookInterceptor)this.getAdvice()).setProperties( method, properties );
				}
			}
			catch (Exception e)
			{
				LOGGER.debug( "Error processing {} annotation element 'properties' for method [{}] in class [{}]", methodMatcherAnnotation.getName(), method.getName(), targetClass.getName(), e );
			}
			
			// Returns true for every annotated method, even if some registrations above failed;
			// only a failure outside the inner blocks yields false.
			return true;
		}
		catch (Exception e)
		{
			LOGGER.debug( "Error processing {} annotation for method [{}] in class [{}]", methodMatcherAnnotation.getName(), method.getName(), targetClass.getName(), e );
			return false;
		}
	}
	
	// INNER CLASSES
	class SecurityDaoGetListener implements InvocationHook
	{
		// INSTANCE VARIABLES
		private PasswordTableProperties tableProperties;
		/**
		 * Name of the getter taken from encryptedValueGetterName, whose value is read both in
		 * onPreprocess and in processBean.
		 */
		private String passwordGetterName;
		
		// CONSTRUCTORS
		SecurityDaoGetListener(String tableName, String idColumn, ColumnDataType idColumnType, String updateColumn, int idArgumentIndex, String passwordGetterName)
		{
			this.tableProperties = new PasswordTableProperties( tableName, idColumn, idColumnType, updateColumn, idArgumentIndex );
			this.passwordGetterName = passwordGetterName;
		}

		@Override
		public Object onPreprocess(Method method, Object target, Object[] args, Object returnValue) 
		{
			// Builds the key used to skip repeats. For example, a method hash of 12345 with id
			// argument 42 gives 12345_42. With index -1 the key is just 12345, so one call stands
			// for every call of that method.
			String argHashCode = Integer.toString( method.hashCode() );
			if (tableProperties.getIdArgumentIndex() != -1)
			{
				// add the argument to the hashcode so multiple calls to getById will not conflict
				argHashCode = argHashCode + "_" + args[ tableProperties.getIdArgumentIndex() ];
			}
			// The key is stored before the try block, so even a call whose preprocessing fails
			// blocks later ones with the same key until the map drops it. A repeat returns null,
			// which onPostprocess treats as nothing to do.
			if (SecurityResourceReadAdvisor.this.passwordTestMap.containsKey( argHashCode ))
				return null;
			else
				SecurityResourceReadAdvisor.this.passwordTestMap.put( argHashCode, null );
			
			try
			{
				SecurityResourceReadResults results = new SecurityResourceReadResults();
				
				Method setMethod = null;
				Method getIdMethod = null;
				String id;
				String passwordInClear = null;
				if (returnValue instanceof Object[])
				{
					Object[] values = (Object[])returnValue;
					for (Object value : values)
					{
						// Both getters are looked up once from the first element's class and
						// reused for the rest, so all elements must expose them. An empty array
						// leaves setMethod null and adds no beans.
						if (setMethod == null)
						{
							setMethod = getMethod( value.getClass(), passwordGetterName );
							getIdMethod = getMethod( value.getClass(), GET_ID );
						}
						id = String.valueOf( getIdMethod.invoke( value, NULL_ARGS ) );
						// Here the getter value is cast straight to String, so a char[] value
						// throws and the whole preprocess returns null.
						passwordInClear = (String)setMethod.invoke( value, NULL_ARGS );
						results.addBean( id, passwordInClear );
					}
				}
				else if (returnValue instanceof Collection)
				{
					Collection<?> values = (Collection<?>)returnValue;
					for (Object value : values)
					{
						if (setMethod == null)
						{
							setMethod = getMethod( value.getClass(), passwordGetterName );
							getIdMethod = getMethod( value.getClass(), GET_ID );
						}
						id = String.valueOf( getIdMethod.invoke( value, NULL_ARGS ) );
						passwordInClear = (String)setMethod.invoke( value, NULL_ARGS );
						results.addBean( id, passwordInClear );
					}
				}
				else
				{
					// For a single object the id comes from the annotated argument when its index
					// is zero or more, and otherwise from the object's getId.
					if (tableProperties.getIdArgumentIndex() >= 0)
					{
						id = String.valueOf( args[ tableProperties.getIdArgumentIndex() ] );
					}
					else
					{
						id = String.valueOf( getMethod( returnValue.getClass(), GET_ID ).invoke( returnValue, NULL_ARGS ) );
					}
					
					setMethod = getMethod( returnValue.getClass(), passwordGetterName );
					Object value = setMethod.invoke( returnValue, NULL_ARGS );
					// passwordInClear stays null when the getter returns something other than
					// String or char[]; processBean later skips that bean because it has no text.
					if (value instanceof String)
					{
						passwordInClear = (String)value;
					}
					else if (value instanceof char[])
					{
						passwordInClear = String.valueOf( (char[])value );
					}
					
					results.addBean( id, passwordInClear );
				}
				
				// The getter is kept so onPostprocess can read the same property on the returned
				// objects. For an empty array or collection it is null, but postprocess stops at
				// the empty bean list before using it.
				results.setPasswordMethod( setMethod );
				return results;
			}
			catch (Exception e)
			{
				// Any reflective or cast failure, such as a null return value or a missing getter,
				// gives null and therefore no database update.
				LOGGER.trace( "Error preprocessing read advised bean(s)", e );
				return null;
			}
		}

		@Override
		public void onPostprocess(Method method, Object target, Object[] args, Object preprocessResult, Object returnValue) 
		{
			// Null means preprocessing was skipped as a repeat or failed.
			if (preprocessResult == null)
				return;
			
			try
			{
				PasswordUpdateDao passDao = SecurityResourceReadAdvisor.this.getPasswordUpdateDao();
				if (passDao == null)
					return;
				
				// preprocessResult must be the SecurityResourceReadResults built by onPreprocess,
				// or the cast throws and is only logged.
				SecurityResourceReadResults results = (SecurityResourceReadResults)preprocessResult;
				List<PasswordBean> beanInfo = new ArrayList<PasswordBean>();
				
				if (returnValue instanceof Object[])
				{
					processArray( beanInfo, results, (Object[])returnValue );
				}
				else if (returnValue instanceof Collection)
				{
					processCollection( beanInfo, results, (Collection<?>)returnValue );
				}
				else
				{
					// In the single-object case onPreprocess added exactly one bean, so index 0 is
					// its pair.
					processBean( beanInfo, results.getPasswordMethod(), results.getBeans().get(0), returnValue );
				}
				
				if (!beanInfo.isEmpty())
				{
					// The DAO is called only when at least one bean qualified, and it receives the
					// table settings taken from the annotation.
					passDao.updatePasswords( this.tableProperties, beanInfo );
				}
			}
			catch (Exception e)
			{
				LOGGER.trace( "Error postprocessing read advised bean(s)", e );
			}
		}
		
		// PRIVATE METHODS
		private void processCollection(List<PasswordBean> toPopulate, SecurityResourceReadResults results, Collection<?> values) throws Exception
		{
			List<PasswordBean> beanInfo = results.getBeans();
			// Beans pair with elements by position, so when the counts differ, for example 3
			// captured against 2 returned, nothing from the collection is updated.
			if (beanInfo.isEmpty() || beanInfo.size() != values.size())
				return;
			
			Method getPasswordMethod = results.getPasswordMethod();
			Iterator<PasswordBean> keys = beanInfo.iterator();
			Iterator<?> vals = values.iterator();
			while (keys.hasNext())
			{
				processBean( toPopulate, getPasswordMethod, keys.next(), vals.next() );
			}
		}
		
		private void processArray(List<PasswordBean> toPopulate, SecurityResourceReadResults results, Object[] values) throws Exception
		{
			List<PasswordBean> keys = results.getBeans();
			// Uses the same positional pairing and count check as processCollection, applied to
			// arrays.
			if (keys.isEmpty() || keys.size() != values.length)
				return;
			
			Method getPasswordMethod = results.getPasswordMethod();
			for (int i = 0, size = values.length; i < size; i++)
			{
				processBean( toPopulate, getPasswordMethod, keys.get(i), values[i] );
			}
		}
		
		private void processBean(List<PasswordBean> toPopulate, Method getPasswordMethod, PasswordBean key, Object value) throws Exception
		{
			String clearPassword = key.getPassword();
			// Beans whose captured password is null or blank are ignored.
			if (StringUtils.hasText( clearPassword ))
			{
				String pwd = null;
				Object pwdValue = getPasswordMethod.invoke( value, NULL_ARGS );
				if (pwdValue instanceof String)
				{
					pwd = (String)pwdValue;
				}
				else if (pwdValue instanceof char[])
				{
					pwd = String.valueOf( (char[])pwdValue );
				}
				// A bean qualifies only when the getter now returns exactly the value captured
				// earlier. For example, captured abc and read abc adds the bean, while read xyz
				// does not.
				if (clearPassword.equals( pwd ))
				{
					// the password has not changed, we need to update it in the database
					String id = key.getId();
					toPopulate.add( new PasswordBean( id, clearPassword ) );
				}
			}
		}
		
		private Method getMethod(Class<?> valueClass, String methodName) throws Exception
		{
			// Finds only public methods, inherited ones included, that take no parameters; a
			// missing one throws NoSuchMethodException.
			return valueClass.getMethod( methodName, NULL_PARAMS );
		}
	}
	
	/**
	 * Holds the id and password pairs captured in onPreprocess, in element order, plus the getter
	 * used, and is handed on to onPostprocess.
	 */
	private class SecurityResourceReadResults
	{
		// INSTANCE VARIABLES
		private Method passwordMethod;
		private List<PasswordBean> beans;
		
		// CONSTRUCTORS
		private SecurityResourceReadResults()
		{
			this.beans = new ArrayList<PasswordBean>();
		}

		void setPasswordMethod(Method passwordMethod)
		{
			this.passwordMethod = passwordMethod;
		}
		
		Method getPasswordMethod()
		{
			return passwordMethod;
		}

		void addBean(String id, String clearPassword)
		{
			this.beans.add( new PasswordBean( id, clearPassword ) );
		}
		
		List<PasswordBean> getBeans()
		{
			return this.beans;
		}
	}
}
