package com.telletix.dpa.contacts.event;

/**
 * Event  for newly created and updated contacts.
 */
public class ContactUpdateEvent implements ContactChangeEvent {

    /**
     * Fixed serialization id; the event carries no state, only the fact that a contact changed.
     */
    private static final long serialVersionUID = 4064067993043885158L;

}
