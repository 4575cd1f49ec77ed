package com.zaltadex.iwc.logs;

import com.zaltadex.ignite.common.utils.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RepositoryLogEntry {

	private static final Logger LOGGER = LoggerFactory.getLogger(RepositoryLogEntry.class);

	private String message;
	private String module;
	private String stackTrace;
	private RepositoryLogLevel level;
	/**
	 * Set when the entry is created. A value of zero, from setTimeStamp(0), is replaced by the
	 * current time on the next read.
	 */
	private long timeStamp = System.currentTimeMillis();
	private String context;

	/**
	 * Gets the log message; may be null if not applicable.
	 *
	 * @return Log message
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * Sets the log message.
	 *
	 * @param message Log message
	 */
	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * Gets the module, transaction, object, job or other name associated with the
	 * event, if applicable; may be null.
	 * <p>
	 * Depending on the type of operation that created the Log entry, this could be
	 * the name of a: schema, object, transaction or job.
	 *
	 * @return Associated module; may be null
	 */
	public String getModule() {
		return module;
	}

	/**
	 * Sets the module, transaction, object, job or other name associated with the
	 * event, if applicable; depending on the type of operation that created the Log
	 * entry, this could be the name of a: schema, object, transaction or job.
	 *
	 * @param module Associated module
	 */
	public void setModule(String module) {
		this.module = module;
	}

	/**
	 * Get the stack trace associated with the Exception that triggered the log
	 * entry, if applicable; may be null.
	 *
	 * @return Stack Trace; may be null
	 */
	public String getStackTrace() {
		return stackTrace;
	}

	/**
	 * Sets the stack trace associated with the Exception that triggered the log
	 * entry, if applicable.
	 *
	 * @param stackTrace Stack Trace
	 */
	public void setStackTrace(String stackTrace) {
		this.stackTrace = stackTrace;
	}

	/**
	 * Set the stack trace from a Throwable
	 *
	 * @param e The Throwable to extract a stack trace from.
	 */
	public void setStackTrace(Throwable e) {
		if (e == null) {
			return;
		}

		try {
			// extract the stack trace from the Throwable
			StackTraceElement[] stackTrace = e.getStackTrace();

			// An empty frame array also leaves the field unchanged.
			if (stackTrace.length > 0) {
				StringBuffer buffer = new StringBuffer(stackTrace[0].toString());

				for (int x = 1; x < stackTrace.length; x++) {
					buffer.append("\n").append(stackTrace[x].toString());
				}

				this.stackTrace = buffer.toString();
			}
		} catch (Exception ex) {
			LOGGER.error("Error setting RepositoryLogEntry stack trace from exception [{}]",
					e.getClass().getName(), ex);
		}
	}

	/**
	 * Gets the logging level
	 *
	 * @return The logging level
	 */
	public RepositoryLogLevel getLevel() {
		return level;
	}

	/**
	 * Sets the logging level
	 *
	 * @param level The logging level
	 */
	public void setLevel(RepositoryLogLevel level) {
		this.level = level;
	}

	/**
	 * Gets the RepositoryLogEntry creation time
	 *
	 * @return The RepositoryLogEntry creation time
	 */
	public long getTimeStamp() {
		if (timeStamp == 0) {
			timeStamp = System.currentTimeMillis();
		}

		return timeStamp;
	}

	/**
	 * Sets the RepositoryLogEntry creation time
	 *
	 * @param timeStamp The RepositoryLogEntry creation time
	 */
	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	public String getContext() {
		return context;
	}

	public void setContext(String context) {
		this.context = context;
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer("RepositoryLogEntry [");

		// Only the first 20 characters of the message are shown, to keep log lines short. The
		// stack trace and timestamp are left out.
		buffer.append("message=").append((StringUtils.isEmpty(message)) ? "" : ((message.length() > 20)
				? message.substring(0, 20) : message));

		if (level != null) {
			buffer.append(", level=").append(level.getLevelName());
		}

		buffer.append(", context=").append(context);
		buffer.append(", module=").append(module);

		return buffer.toString();
	}
}
