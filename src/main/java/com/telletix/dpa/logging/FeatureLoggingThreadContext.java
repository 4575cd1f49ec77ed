package com.telletix.dpa.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * List of features that can be set as the "feature" entry of the SLF4J {@link MDC}.
 */
public enum FeatureLoggingThreadContext {

  /**
   * Registration events.
   */
  REGISTRATION;

  public static final String LOGGING_CONTEXT_NAME = "feature";
  private static final Logger LOGGER = LoggerFactory.getLogger(FeatureLoggingThreadContext.class);

  /**
   * Sets this feature as the "feature" MDC entry for the current thread only; pair it with
   * clearContext so the entry does not leak to later work on pooled threads.
   */
  public void setContext() {
    try {
      MDC.put(LOGGING_CONTEXT_NAME, name());
    } catch (Exception e) {
      LOGGER.error("Could not set logging feature: {}", name(), e);
    }
  }

  /**
   * Removes the key whatever feature set it, so nested contexts are not restored.
   */
  public void clearContext() {
    try {
      MDC.remove(LOGGING_CONTEXT_NAME);
    } catch (Exception e) {
      LOGGER.error("Could not remove logging feature: {}", name(), e);
    }
  }
}
