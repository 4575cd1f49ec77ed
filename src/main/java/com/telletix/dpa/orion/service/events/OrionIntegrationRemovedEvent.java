package com.telletix.dpa.orion.service.events;

import com.telletix.dpa.orion.integration.data.OrionIntegrationConfig;

/**
 * Native application event for notifying IDC modules the Orion integration has been removed.
 */
public class OrionIntegrationRemovedEvent extends OrionIntegrationEvent {

  private static final long serialVersionUID = 1L;
  /**
   * Holds the configuration that was removed; it may be null, since the constructor does not check
   * it.
   */
  private final OrionIntegrationConfig config;

  public OrionIntegrationRemovedEvent(Object source, OrionIntegrationConfig config) {
    super(source);
    this.config = config;
  }

  public OrionIntegrationConfig getOrionIntegrationConfig() {
    return config;
  }

}
