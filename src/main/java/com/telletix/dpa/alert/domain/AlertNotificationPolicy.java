package com.telletix.dpa.alert.domain;

/**
 * When an alert sends its notifications; stored in CON_ALERT.NOTIFYWHEN under the same names.
 */
public enum AlertNotificationPolicy {
    /**
     * NOTIFYWHEN stores these names, so renaming a constant changes what is read and written.
     */
    STATUS_NOT_NORMAL,
    STATUS_CHANGED,
    STATUS_NOT_VISITED
}
