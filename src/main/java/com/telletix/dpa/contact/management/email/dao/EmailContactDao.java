package com.telletix.dpa.contact.management.email.dao;

import com.telletix.dpa.contact.management.email.domain.EmailContact;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads e-mail contacts from the repository.
 */
public interface EmailContactDao {

    /**
     * Returns the e-mail contact whose id the given query selects first (the repository owner's
     * contact), or null when the query selects none.
     *
     * @param idQuery query whose first column of the first row is a contact id
     */
    @Nullable
    EmailContact getRepoOwnerContract(@NotNull String idQuery);
}
