package com.telletix.dpa.contacts.event;

/**
 * Event for making changes in ContactGroups.
 */
public class ContactGroupUpdateEvent implements ContactChangeEvent {

    /**
     * Fixed serialization id; the event carries no state, only the fact that contact groups
     * changed.
     */
    private static final long serialVersionUID = -1547833090512514831L;

}
