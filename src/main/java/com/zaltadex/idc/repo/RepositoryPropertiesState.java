/*
 * Lists the states the repository properties can be in after a load attempt, each with a numeric
 * id and a readable description.
 */
package com.zaltadex.idc.repo;

/**
 * RepositoryPropertiesState enum is intended to represent the possible
 * states of the Repository Properties.
 */
public enum RepositoryPropertiesState {
    NOT_LOADED(0, "The Repository Properties are not loaded"),
    INVALID_DATABASE_TYPE(1, "The database type is not valid."),
    FILE_NOT_FOUND(2, "The Repository Properties file could not be found."),
    ERROR_LOADING(3, "Error occurred loading the Repository Properties file."),
    VALID_REPO_NOT_CREATED(4, "The Repository Properties are valid, but the repository has not been created."),
    VALID_REPO_CREATED(5, "The Repository Properties are valid, and the repository has been created.");

    private final int id;
    private final String description;

    RepositoryPropertiesState(int id, String description) {
        this.id = id;
        this.description = description;
    }

    /**
     * Returns the explicit id given in the constructor; here it runs 0 to 5 in declaration order.
     */
    public int toInt() {
        return id;
    }

    /**
     * Returns the description, not the constant name, so logging a state prints its sentence; use
     * name() to get the constant.
     */
    @Override
    public String toString() {
        return description;
    }
}
