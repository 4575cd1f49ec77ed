/*
 * Runs save-example work on a thread pool while allowing at most one queued or running task per
 * database id. Callers pass a Callable and id to addSaveExampleTask, which records a wrapping task
 * in a concurrent set and submits it. The task removes itself from the set when it finishes, so a
 * later call for that database can submit again.
 */
package com.zaltadex.idc.database.service.sqlexample;

import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;
import java.util.Set;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.task.TaskRejectedException;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

public class SaveExampleTaskManager {

	private final Logger logger = LoggerFactory.getLogger(getClass()); 

	private ThreadPoolTaskExecutor taskExecutor;
	
	/**
	 * A ConcurrentHashMap-backed set, shared by callers of addSaveExampleTask and by pool threads that
	 * remove finished tasks.
	 */
	private Set<SaveExampleTask> submittedTasks = Collections.newSetFromMap(new ConcurrentHashMap<SaveExampleTask, Boolean>());
	
	public void setTaskExecutor(ThreadPoolTaskExecutor taskExecutor) {
		this.taskExecutor = taskExecutor;
	}

	public void destroy() {
		// Shuts the pool down before clearing the set, so running tasks removing themselves do not
		// race with new submissions through this manager.
		taskExecutor.destroy();
		submittedTasks.clear();
	}

	void addSaveExampleTask(Callable<Integer> saveExampleCallable, Integer databaseId) {
		try {
			SaveExampleTask task = new SaveExampleTask(saveExampleCallable,databaseId);
			// add returns false when a task with the same database id is still pending, and the
			// request is then silently dropped.
			if(submittedTasks.add(task)) {
				try {
					taskExecutor.submit(task);
				} catch(RuntimeException e) {
					// A rejected submit must leave the set, or that database id would stay blocked
					// from later saves.
					submittedTasks.remove(task);
					throw e;
				}
			}
		}catch(TaskRejectedException e) {
			logger.warn("Save Example task rejected: {}", e.toString());
		}catch(Exception e) {
			logger.warn("Error submitting Save Example task: {}", e.toString());
		}
	}

	void removeSaveExampleTask(SaveExampleTask task) {
		submittedTasks.remove(task);
	}

	class SaveExampleTask implements Callable<Integer>{
		protected final Logger logger = LoggerFactory.getLogger(getClass());
		
		protected Integer dbid;
		private Callable<Integer> saveExampleCallable;

		public SaveExampleTask(Callable<Integer> saveExampleCallable, Integer dbid) {
			this.dbid = dbid;
			this.saveExampleCallable = saveExampleCallable;
		}

		public Integer getDatabaseId() {
			return dbid;
		}

		@Override
		public Integer call() throws Exception {
			// Stays null if the wrapped call throws, and is then reported as 0.
			Integer ret = null;
			try {
				ret = saveExampleCallable.call();
			}catch(Exception e) {
				logger.error("Error saving SQL Examples.", e);
			}finally {
				// Removal runs in finally so a failing save still frees its database id.
				removeSaveExampleTask(this);				
			}
			return ret == null ? 0: ret;
		}

		@Override
		public int hashCode() {
			// Hashes by database id alone, matching equals, so every task for one database lands
			// in the same entry of the set.
			return dbid.hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == null || !(obj instanceof SaveExampleTask)) {
				return false;
			}
			SaveExampleTask task = (SaveExampleTask)obj;
			// Equal only when both ids are non-null and equal; any task with a null id equals
			// nothing.
			if(dbid != null && task.dbid != null) {
				return dbid.equals(task.dbid);
			}
			return false;
		}
	}
	
}
