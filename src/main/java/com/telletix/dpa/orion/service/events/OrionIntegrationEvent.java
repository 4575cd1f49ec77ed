package com.telletix.dpa.orion.service.events;

import org.springframework.context.ApplicationEvent;

/**
 * Base class for native Orion integration application events.
 */
public class OrionIntegrationEvent extends ApplicationEvent {

  private static final long serialVersionUID = 1L;

  /**
   * @param source Object firing the event
   */
  public OrionIntegrationEvent(Object source) {
    super(source);
  }

}
