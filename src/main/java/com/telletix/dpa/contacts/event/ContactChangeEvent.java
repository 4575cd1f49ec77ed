package com.telletix.dpa.contacts.event;

import com.telletix.dpa.core.messaging.Event;

/**
 * Event interface for every Event, which can change Contact state.
 */
public interface ContactChangeEvent extends Event {
}
