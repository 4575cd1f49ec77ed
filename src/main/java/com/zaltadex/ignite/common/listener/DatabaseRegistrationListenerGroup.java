package com.zaltadex.ignite.common.listener;

import com.zaltadex.ignite.common.idcstate.IDCStateProviderService;
import com.zaltadex.ignite.common.messages.DatabaseConnectionData;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * This class is both a specification of database deployment state change listener
 * and an aggregator of database deployment state change listeners.  It exists in order to define
 * a method for batching database-related callbacks and notifying them all. 
 * 
 *  On initialization, an instance of the class needs to be set with a single {@linkplain #setListeners(List) List} of
 *  listeners that will be notified on database registration changes.  The {@linkplain #setListenerGroupName(String) group name}
 *  can also be set, but this is optional.
 * 
 *  Once initialized, an instance of this class can be registered with the IDC using {@linkplain IDCStateProviderService#addDatabaseRegistrationListener(DatabaseRegistrationListener)}.
 * 
 * 
 */
public class DatabaseRegistrationListenerGroup implements DatabaseRegistrationListener {

	/**
	 * Static instance of logger.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(DatabaseRegistrationListenerGroup.class);
	
	private List<DatabaseRegistrationListener> listeners;
	private boolean startNewThread;
	private String listenerGroupName;
	
	
	/**
	 * Creates a DatabaseRegistrationListenerGroup
	 * 
	 * @param register If true, this instance will be automatically registered with the IDC State Provider Service
	 * @param startNewThread If true, a new thread will be started to process all notifications (ie - notification listeners)
	 */
	public DatabaseRegistrationListenerGroup(boolean register, boolean startNewThread) {
	    this.startNewThread = startNewThread; 
	    // Registering here publishes this before setListeners is called. A callback that arrives
	    // before then iterates a null list and throws a NullPointerException.
	    if (register) {
    		IDCStateProviderService.addDatabaseRegistrationListener(this);
	    }
	}


	public List<DatabaseRegistrationListener> getListeners() {
		return listeners;
	}


	public void setListeners(List<DatabaseRegistrationListener> listeners) {
		// The list is iterated live, not copied, so changing it while a notification runs can
		// throw ConcurrentModificationException.
		this.listeners = listeners;
	}


	public boolean isStartNewThread() {
		return startNewThread;
	}


	public void setStartNewThread(boolean startNewThread) {
		this.startNewThread = startNewThread;
	}


	public String getListenerGroupName() {
		return listenerGroupName;
	}


	public void setListenerGroupName(String listenerGroupName) {
		this.listenerGroupName = listenerGroupName;
	}


	@Override
	public void databaseRegistered(Integer databaseId) {
	    Runnable runnable = databaseRegisteredNotifications(databaseId);
	    if (startNewThread) {
    		// Each event starts its own thread, so events for the same database may be processed
    		// out of order. A null listenerGroupName leaves the thread with a default name.
    		(listenerGroupName == null ? new Thread(runnable) : new Thread(runnable, listenerGroupName)).start();
        }
	    else {
	        // Without a new thread, the caller blocks until every listener finishes.
	        runnable.run();
	    }
	}
	
	@Override
	public void databaseUnregistrationPending(Integer databaseId) {
	    Runnable runnable = databaseUnregistrationPendingNotifications(databaseId);
	    if (startNewThread) {
    		(listenerGroupName == null ? new Thread(runnable) : new Thread(runnable, listenerGroupName)).start();
        }
	    else {
	        runnable.run();
	    }
	}
	
	@Override
	public void databaseUnregistered(Integer databaseId) {
	    Runnable runnable = databaseUnregisteredNotifications(databaseId);
	    if (startNewThread) {
    		(listenerGroupName == null ? new Thread(runnable) : new Thread(runnable, listenerGroupName)).start();
        }
	    else {
	        runnable.run();
	    }
	}


	@Override
	public void databaseRepointed(Integer databaseId, DatabaseConnectionData oldData, DatabaseConnectionData newData) {
	    Runnable runnable = databaseRepointedNotifications(databaseId, oldData, newData);
	    if (startNewThread) {
    		(listenerGroupName == null ? new Thread(runnable) : new Thread(runnable, listenerGroupName)).start();
        }
	    else {
	        runnable.run();
	    }
	}


    private Runnable databaseRegisteredNotifications(final Integer databaseId) {
		Runnable runnable = new Runnable() {
            @Override
            public void run() {
                 // Reads the field when run() executes, not when the Runnable is created, so it
                 // uses whatever list is set at that moment.
                 for (DatabaseRegistrationListener listener : DatabaseRegistrationListenerGroup.this.listeners) {
                      try {
                            listener.databaseRegistered(databaseId);
                      } catch (Exception e) {
                            LOGGER.error("Could not process the 'database registered' event. ", e);
                      }
                 }					
            }			
        };	    
	    return runnable;
	}
	

    private Runnable databaseUnregistrationPendingNotifications(final Integer databaseId) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                 for (DatabaseRegistrationListener listener : DatabaseRegistrationListenerGroup.this.listeners) {
                      try {
                            listener.databaseUnregistrationPending(databaseId);
                      } catch (Exception e) {
                            LOGGER.error("Could not process the 'database unregistration pending' event. ", e);
                      }
                 }                  
            }           
        };     
        return runnable;
    }
    

    private Runnable databaseUnregisteredNotifications(final Integer databaseId) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                 for (DatabaseRegistrationListener listener : DatabaseRegistrationListenerGroup.this.listeners) {
                      try {
                            listener.databaseUnregistered(databaseId);
                      } catch (Exception e) {
                            LOGGER.error("Could not process the 'database unregistered' event. ", e);
                      }
                 }                  
            }           
        };     
        return runnable;
    }
    
    
    private Runnable databaseRepointedNotifications(final Integer databaseId, final DatabaseConnectionData oldData, final DatabaseConnectionData newData) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                 for (DatabaseRegistrationListener listener : DatabaseRegistrationListenerGroup.this.listeners) {
                      try {
                            listener.databaseRepointed(databaseId, oldData, newData);
                      } catch (Exception e) {
                            LOGGER.error("Could not process the 'database repointed' event. ", e);
                      }
                 }                  
            }           
        };     
        return runnable;
    } 
}
