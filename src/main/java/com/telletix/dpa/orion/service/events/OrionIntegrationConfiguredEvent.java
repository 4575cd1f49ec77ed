package com.telletix.dpa.orion.service.events;

import com.telletix.dpa.orion.integration.data.OrionIntegrationConfig;

/**
 * Native application event for notifying IDC modules the Orion integration has been configured.
 */
public class OrionIntegrationConfiguredEvent extends OrionIntegrationEvent {

  private static final long serialVersionUID = 1L;
  /**
   * May be null; the constructor does not check it.
   */
  private final OrionIntegrationConfig config;

  public OrionIntegrationConfiguredEvent(Object source, OrionIntegrationConfig config) {
    super(source);
    this.config = config;
  }

  public OrionIntegrationConfig getOrionIntegrationConfig() {
    return config;
  }

}
