/*
 * Stand-in for the maker's licensing client library class of the same name (no registry serves
 * it): the receipt of an offline deactivation, to be handed to the licence portal.
 */
package com.telletix.licensing.gen3.api;

public final class DeactivationReceipt {

    private final String value;

    public DeactivationReceipt(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
