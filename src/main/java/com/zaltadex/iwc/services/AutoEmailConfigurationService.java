package com.zaltadex.iwc.services;

/**
 * @see com.zaltadex.iwc.mail.autoconfiguration.AutoEmailConfiguration
 */
public interface AutoEmailConfigurationService extends RepositoryAccessingService {

    /**
     * Gets notified when the repository is being created.
     *
     * @param repositoryName the name of the repository
     * @param customerName   the name of the customer
     */
    void repositoryBeingCreated(String repositoryName, String customerName);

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
     * @param email        customer contact email
     * @param customerName the name of the customer
     */
    void newContactInfoAvailable(String email, String customerName);
}
