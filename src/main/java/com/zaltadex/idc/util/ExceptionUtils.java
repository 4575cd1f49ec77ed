package com.zaltadex.idc.util;

import com.zaltadex.ignite.common.utils.StringUtils;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility class for dissecting exceptions.
 * Connection problems are determined by the nested exception's exception class 
 * and error message matching. When an exception's class
 * is not in the map, the exception is matched on its error 
 * message only, using the "*" entry.
 */
@SuppressWarnings({"PMD.ExceptionAsFlowControl", "PMD.AvoidReassigningCatchVariables"})
public class ExceptionUtils {
    private static ExceptionUtils instance;
    private static Map<String, List<String>> connectionExceptionMap;
    private static boolean caseSensitiveSearch;

    /** Private constructor. */
    private ExceptionUtils() {
    }
    
    /**
     * Get an instance of ExceptionUtils initialized from a map of exception class
     * names and a list of Strings representing possible messages for the exceptions.
     * 
     * @param connectionExceptionMap    Map of exception class names and messages for those exceptions.
     * @param caseSensitiveSearch       Determines if searching are case-sensitive.
     * 
     * @return an instance of ExceptionUtils
     */
    public static ExceptionUtils getInstance(final Map<String, List<String>> connectionExceptionMap,
                                             final boolean caseSensitiveSearch) {
        if (instance == null) {
            instance = new ExceptionUtils();
        }
        
        ExceptionUtils.caseSensitiveSearch = caseSensitiveSearch;
        ExceptionUtils.connectionExceptionMap = connectionExceptionMap;
        
        // A new object is returned each call, not the stored instance; only the static map and
        // case flag matter, and every call overwrites them for all callers.
        return new ExceptionUtils();
    }
    
    /**
     * Returns true if the specified throwable indicates a connection problem.
     * @param exception
     * @return boolean
     */
    public static boolean isConnectionProblem(final Throwable exception) {
        return isConnectionProblem(exception, connectionExceptionMap);
    }
    
	/**
	 * Returns true if the specified throwable indicates a connection problem.
	 * @param exception
	 * @return boolean
	 */
	public static boolean isConnectionProblem(final Throwable exception, final Map<String, List<String>> connectionExceptionMap) {
		Throwable ioException = exception;
		Map<String, List<String>> exceptionMap = connectionExceptionMap;
	    
		if (exceptionMap == null) {
		    // A null map installs an empty map statically, replacing any configured one, so every
		    // later check without an explicit map finds nothing.
		    getInstance(new HashMap<>(), false);
		    exceptionMap = ExceptionUtils.connectionExceptionMap;
		}
		
		while (ioException != null) {
		    String className = ioException.getClass().getName();
		    String message = ioException.getMessage();
		    
		    // In case-insensitive mode both message and patterns are lowercased before comparing,
		    // so configured entries may use any case.
		    if (!caseSensitiveSearch && message != null) {
	            message = message.toLowerCase();
	        }
		    
		    List<String> messages = exceptionMap.get(className);
	        if (messages == null) {
	            // Classes without their own entry fall back to the "*" entry; a class with an
	            // entry, even an empty list, never uses "*".
	            messages = exceptionMap.get("*"); 
	        }
	        
	        if (messages != null && !messages.isEmpty()) {
	            for (String m : messages) {                
	                if (m != null) {
	                    if (!caseSensitiveSearch) {
	                        m = m.toLowerCase();
	                    }
	                    
    	                if (StringUtils.stringContains(message, m)) {
    	                    return true;
                        }    	                
	                }
	            }
	        }
			
			// Every cause in the chain is tested, so a matching message nested at any depth counts
			// as a connection problem.
			ioException = ioException.getCause();
		}

		return false;
	}

	/**
	 * Utility to get the root nested exception of an exception.
	 * @param ex - The exception to find the root nested exception of.
	 * @return The root nested exception, or the initial exception if no nested exception.
	 */
	public static Throwable getRootException(final Throwable ex) {
		Throwable rootEx = ex;
		// A chain whose cause loops back on itself never ends this loop; a null argument throws
		// NullPointerException.
		while (rootEx.getCause() != null) {
			rootEx = rootEx.getCause();
		}
		return rootEx;
	}

	/**
	 * Determines whether the root exception is the same type as the specified class.
	 * @param exception
	 * @param clazz
	 * @return boolean
	 */
	public static boolean isRootExceptionOfType(final Exception exception, final Class<?> clazz) {
		final Throwable rootException = getRootException(exception);
		return clazz.isInstance(rootException);
	}

	/**
	 * Gets the root SQLException for the specified exception, or null if there isn't one.
	 * @param exception
	 * @return SQLException (or null if not found)
	 */
	public static SQLException getRootSQLException(final Throwable exception) {
		Throwable nested = exception;
		while (nested != null) {
			if (nested instanceof SQLException) {
				return (SQLException)nested;
			}
			nested = nested.getCause();
		}

		return null;
	}
	
    /**
     * Determines whether the specified exception class is present anywhere
     * in the stack of nested exceptions.
     * 
     * @param exClass The specified exception class
     * @param ex The exception to check
     * @return True if the specified exception class is found.
     */
    public static boolean exceptionExistsInStack(final Class<?> exClass, final Throwable ex) {
    	final Throwable foundEx = findExceptionInStack(exClass, ex);
    	return (foundEx != null);
    }
    
    /**
     * Searches the exception stack for the specified type of throwable.  If
     * that type of exception is found, it is returned.  If it cannot be
     * found then null is returned.
     * @param exClass Type of exception to look for.
     * @param ex Initial exception to start search from.
     * @return Exception in stack for the specified type; if not found then null.
     */
    @SuppressWarnings({ "unchecked", "PMD.AvoidInstanceofChecksInCatchClause" })
    public static <T extends Throwable> T findExceptionInStack(final Class<?> exClass, final Throwable ex) {
        if (ex != null) {
            // Matching is on the exact class only; subclasses are skipped, unlike
            // findExceptionOrSubclassInStack below.
            if (ex.getClass().equals(exClass)) {
                return (T)ex;
            }
            // Recursively search for the "top" exception type if we have a cause.
            return findExceptionInStack(exClass, ex.getCause());
        }
        return null;
    }

    /**
     * Search for a specific exception class in the passed exception stack, the first exception
     * that is of that type or a subclass of that type, will be returned
     * @param clazz class of the exception to find
     * @param exceptionToSearch
     * @return an exception of the matching class otherwise null if no matches
     */
    @SuppressWarnings({ "unchecked", "PMD.AvoidInstanceofChecksInCatchClause" })
    public static <T extends Throwable> T findExceptionOrSubclassInStack(final Class<T> clazz,
                                                                         final Throwable exceptionToSearch) {
        if (exceptionToSearch != null) {
            if (clazz.isAssignableFrom(exceptionToSearch.getClass())) {
                return clazz.cast(exceptionToSearch);
            }
            // Recursively search for the "top" exception type if we have a cause.
            return findExceptionOrSubclassInStack(clazz, exceptionToSearch.getCause());
        }
        return null;
    }
}
