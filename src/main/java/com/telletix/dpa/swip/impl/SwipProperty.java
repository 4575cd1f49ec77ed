/*
 * Lists eleven property keys as enum constants, with no fields or behaviour.
 */
package com.telletix.dpa.swip.impl;

public enum SwipProperty {
    OPT_IN,
    USER_EMAIL,
    USER_GUID,
    SWIP_SERVER,
    SWIP_SERVER_DOWNLOAD,
    SWIP_FOLDER_LOCATION,
    FORCE_CONFIG_DOWNLOAD,
    COLLECTION_INTERVAL,
    COLLECTION_INITIAL_DELAY,
    UPLOAD_RETRY_INTERVAL,
    UPLOAD_RETRY_INITIAL_DELAY
}
