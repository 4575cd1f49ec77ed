package com.zaltadex.iwc.services;

/**
 * @see com.zaltadex.iwc.mail.autoconfiguration.AutoEmailConfiguration
 */
public interface AutoEmailConfigurationService extends RepositoryAccessingService {

    /**
     * Gets notified when the repository is being created.
     *
     * @param contactName  the name of the customer contact
     * @param contactEmail customer contact email
     */
    void repositoryBeingCreated(String contactName, String contactEmail);

    /**
     * Gets notified when a database has been registered.
     *
     * @param databaseID   the identifier of the newly added database
     * @param databaseName the name of the newly added database
     */
    void databaseRegistered(Integer databaseID, String databaseName);

    /**
     * Gets notified once a customer contact email has been verified and is available in the repository.
     *
     * @param contactName  the name of the customer contact
     * @param contactEmail customer contact email
     */
    void newContactInfoAvailable(String contactName, String contactEmail);
}
