package com.telletix.dpa.alert.groups;

import com.telletix.dpa.core.messaging.Event;

/**
 * Event for changes in Alert Groups.
 */
public interface AlertGroupChangeEvent extends Event {
}
