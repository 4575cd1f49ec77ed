/*
 * Wraps the repository-wide VM auto-link flag together with the name-sorted list of linked
 * databases for the listing endpoint.
 */
package com.zaltadex.iwc.rest.internal.vm.domain;

import java.util.List;

/**
 * DTO wrapping Linked Databases data.
 */
public class LinkedDatabasesDTO {

    private final boolean vmAutoLink;
    private final List<LinkedDatabaseDTO> linkedDatabases;

    public LinkedDatabasesDTO(final boolean vmAutoLink, final List<LinkedDatabaseDTO> linkedDatabases) {
        this.vmAutoLink = vmAutoLink;
        // The list is stored as given, without copying.
        this.linkedDatabases = linkedDatabases;
    }

    public boolean isVmAutoLink() {
        return vmAutoLink;
    }

    public List<LinkedDatabaseDTO> getLinkedDatabases() {
        return linkedDatabases;
    }
}
