/*
 * Binds data sources to the current thread as a stack, so that nested code can push its own data
 * source and pop it again without losing the outer one. Callers push with set, read the top entry
 * with get or getDatabaseType, and must call clear once per set, in reverse order. The shared
 * service interface maps onto set and clear, converting its database type by name.
 */
package com.zaltadex.ignite.common.jdbc.datasource;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.telletix.dpa.database.validation.connection.DatabaseDataSourceService;

import java.util.Stack;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

public final class ThreadBoundDataSource implements DatabaseDataSourceService {
	private static final Logger LOGGER = LoggerFactory.getLogger(ThreadBoundDataSource.class);
  
  private ThreadBoundDataSource() {}

  /**
   * Each thread has its own stack, and the thread-local is set back to null once the stack
   * empties, so an idle thread holds no stack.
   */
  private static ThreadLocal<Stack<DataSourceWrapper>> threadLocalDataSourceStack = new ThreadLocal<>();
  
  private static ThreadBoundDataSource INSTANCE = new ThreadBoundDataSource();


  public static void set(DataSource ds, DatabaseType databaseType) {
    Stack<DataSourceWrapper> dataSourceStack = threadLocalDataSourceStack.get();
    if ( dataSourceStack == null ) {
    	dataSourceStack = new Stack<>();
    	threadLocalDataSourceStack.set(dataSourceStack);
    }
    // The wrapper is an inner class, so it needs the singleton as its enclosing instance.
    dataSourceStack.push(INSTANCE.new DataSourceWrapper(ds, databaseType));
  }
  
  /**
   * Returns the most recently pushed data source without removing it, or null when nothing is
   * bound on this thread.
   */
  public static DataSource get() {
	  
	    Stack<DataSourceWrapper> dataSourceStack = threadLocalDataSourceStack.get();
	    if ( dataSourceStack != null && ( ! dataSourceStack.isEmpty() ) ) {
	    	DataSourceWrapper dataSourceWrapper = dataSourceStack.peek();
	    	if ( dataSourceWrapper != null ) {
	    		return dataSourceWrapper.getDataSource();
	    	}
	    }
	    return null;
	}
  
  /**
   * Reads the type from the same top entry as get, so the two always describe the same binding.
   */
  public static DatabaseType getDatabaseType() {
	  
	    Stack<DataSourceWrapper> dataSourceStack = threadLocalDataSourceStack.get();
	    if ( dataSourceStack != null && ( ! dataSourceStack.isEmpty() ) ) {
	    	DataSourceWrapper dataSourceWrapper = dataSourceStack.peek();
	    	if ( dataSourceWrapper != null ) {
	    		return dataSourceWrapper.getDatabaseType();
	    	}
	    }
	    return null;
	}
  
  /**
   * Pops the top entry and destroys it when it is a SingleConnectionDataSource.
   */
  public static void clear() {
	  
	  clear(true);
  }

  /**
   * Clears the datasource.  If destroy is true, attempts to destroy a SingleConnectionDataSource.  This should not be 
   * done if datasource is not created for this but cached
   * 
   * @param	destroy	if true, attempts to destroy SingleConnectionDataSource 
   */
  public static void clear( boolean destroy ) {
	  
	  Stack<DataSourceWrapper> dataSourceStack = threadLocalDataSourceStack.get();
	  
	  if ( dataSourceStack == null ) {
		  return;
	  }
	  
	  // On an empty stack nothing is popped, but the thread-local is still reset below.
	  if ( ! dataSourceStack.isEmpty() ) {
		  DataSourceWrapper dataSourceWrapper = dataSourceStack.pop();
		  DataSource ds = null;
		  if ( dataSourceWrapper != null ) {
			  ds = dataSourceWrapper.getDataSource();
		  }
		  // Pass false for shared cached data sources; destroying one would close a connection
		  // that other users still hold.
		  if ( destroy && ds!= null && ds instanceof SingleConnectionDataSource ) {
			  try {
				  ((SingleConnectionDataSource)ds).destroy();
			  } catch ( Exception e ) {
				  // A failure to destroy is logged and swallowed, so the pop and thread-local
				  // cleanup still happen.
				  LOGGER.warn("Error trying to destroy SingleConnectionDataSource on thread local: {}", e.toString());
			  }
		  }
	    }
	    if ( dataSourceStack.isEmpty() ) {
		    dataSourceStack = null;
		    threadLocalDataSourceStack.set(null);
	    }  
	}

  /**
   * Pairs a data source with its database type so that both come from one push and stay in step.
   */
  public class DataSourceWrapper {
		private DatabaseType dbType;
		private DataSource ds;
		
		DataSourceWrapper(DataSource ds, DatabaseType dbType) {
			this.dbType = dbType;
			this.ds = ds;
		}
		
		DataSource getDataSource() {
			return ds;
		}
		
		DatabaseType getDatabaseType() {
			return dbType;
		}
  }

/**
 * The service's enum is converted by its string form, so both enums must have matching names.
 */
@Override
public void setDataSource(DataSource dataSource,
        com.telletix.dpa.database.domain.enums.DatabaseType databaseType) {
	set(dataSource, com.zaltadex.ignite.common.database.DatabaseType.fromString(databaseType.toString()));
}

@Override
public void closeDataSource() {
	clear();
}
  
  
}
