package com.telletix.dpa.core.messaging;

import java.io.Serializable;

/**
 * A message about something that happened, published to the listeners interested in it.
 */
public interface Event extends Serializable {
}
