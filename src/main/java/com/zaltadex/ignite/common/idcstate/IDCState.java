/*
 * Lists the startup and health states a repository monitor can report. Each constant carries an
 * id, a description, an error flag and an upgrading flag. Each constant is a single JVM-wide
 * instance that also holds a mutable error and error message. Whatever one caller stores there is
 * seen by every other user of that state until it is overwritten. The description doubles as the
 * string form, and getError hides the stored error unless the state is flagged as an error.
 */
package com.zaltadex.ignite.common.idcstate;

public enum IDCState {

    /**
     * Ids are independent of declaration order and can be negative. This state has ordinal 0 but
     * id -1.
     */
    SECURITY_ERROR                                  (-1, "There was an error initializing security.", true),
    NOT_STARTED                                     (0, "The Repository Monitor has not been started, and is in the initial state.", false),
    ERROR_STARTING                                  (1, "Error occurred while trying to start.", true),
    ERROR_GETTING_CONNECTION                        (2, "Error occurred while getting a connection for initial checks.", true),
    INVALID_REPO                                    (3, "The Repository Monitor has not been started, because it is not a valid Repository.", true),
    ERROR_CHECKING_VALID_REPO                       (4, "Error occurred while checking if the Repository was valid.", true),
    IDC_EARLIER_VERSION_THAN_REPO                   (6, "DPA is an earlier version than the Repository.", true),
    REPO_IS_LEGACY_VERSION                          (7, "The repository is a legacy version, which will not run in this version of Ignite.", true),
    ERROR_CHECKING_VERSION_REPO                     (8, "Error occurred while checking the version of the Repository.", true),
    ANOTHER_IGNITE_IS_RUNNING                       (9, "The Repository was already started by another server.", true),
    ERROR_CHECKING_ANOTHER_IGNITE_IS_RUNNING        (10, "Error occurred while checking if another server was running for the Repository.", true),
    MISSING_REPOSITORY_PROPERTIES_FILE              (11, "The repo.properties file could not be found.", true),
    INVALID_DATABASE_TYPE                           (12, "The repo.properties file has an invalid database type.", true),
    ERROR_LOADING_REPOSITORY_PROPERTIES_FILE        (13, "Error occurred while loading the repo.properties file.", true),
    INVALID_REPOSITORY_LOGIN_CREDENTIALS            (14, "The login credentials in the repo.properties file are invalid.", true),
    MISSING_TIMEZONE                                (15, "The Repository is missing the TimeZone entry in conprm.", true),
    ERROR_GETTING_TIMEZONE                          (16, "Error occurred while getting/setting the TimeZone.", true),
    STOPPED                                         (17, "The Repository Monitor was stopped.", false),
    STOPPED_DUE_TO_ERROR                            (18, "The Repository Monitor was stopped due to error.", true),
    STARTED                                         (19, "The Repository Monitor is started.", false),
    NO_REPOSITORY                                   (20, "A Repository has not been created.", false),
    IDC_CHECK_COMPLETE                              (21, "All IDC's checks have been done and are good.", false),

    /**
     * From here on, some states pass an explicit upgrading flag. Only this state and
     * REPO_MIGRATION_IN_PROGRESS set it to true. Ids also stop following declaration order: this
     * constant has id 5 but ordinal 22.
     */
    REPO_MIGRATION_REQUIRED                         (5, "DPA is a later version than the Repository.", false, true),
    /**
     * The upgrading flag is false here even though migration is required, so isUpgrading tells
     * this state apart from REPO_MIGRATION_REQUIRED.
     */
    REPO_MIGRATION_REQUIRED_NO_LICENSE              (22, "Migration required but no valid license exists.", false, false),
    REPO_MIGRATION_IN_PROGRESS                      (23, "The Repository Database upgrade started.", false, true),
    REPO_MIGRATION_COMPLETED                        (24, "The Repository Database upgrade completed.", false),
    REPO_MIGRATION_FAILED                           (25, "The Repository Database upgrade failed.", true, false),
    REPO_VERSION_NOT_SUPPORTED                      (26, "The version of the Repository database instance is not supported.", true),
    ERROR_READING_LICENSES                          (27, "Error occurred while trying to read the license store.", true),
    ERROR_LICENSE_BIND_ERROR                        (28, "Mismatched licenses detected.", true),
    ERROR_CHECKING_REPO_GUID                        (29, "Error occurred while getting the Repository GUID.", true),

    REPO_MACHINE_IMAGE_SETUP_REQUIRED               (30, "The Repository was created in an image and requires more setup.", false),
    REPO_MACHINE_IMAGE_SETUP_IN_PROGRESS            (31, "The Repository image setup is in progress.", false),
    REPO_MACHINE_IMAGE_SETUP_REQUIRED_COMPLETED     (32, "The Repository has completed image setup.", false),
    REPO_MACHINE_IMAGE_SETUP_CONNECTION_RETRY       (33, "Can't connect to the repository the instance is still starting up, will retry.", false),
    REPO_MACHINE_IMAGE_SETUP_ERROR                  (34, "Error setting up DPA from Amazon image.", true),
    /**
     * Flagged as not an error state despite its name, so getError returns null for it.
     */
    ERROR_CHECKING_IS_MACHINE_IMAGE_STARTUP         (35, "Error occurred determining if machine image setup is required.", false),
    INITIAL_SETUP_REQUIRED                          (36, "The repository requires initial setup.", true),
    IN_PRODUCT_EULA_CONFIRMATION_REQUIRED           (37, "EULA must be accepted on first DPA run", true),

    ERROR_INVALID_AMAZON_SUBSCRIPTION(             38, "DPA cannot start because the image validation failed.", true, false),
    ERROR_INVALID_AMAZON_SUBSCRIPTION_PRODUCT_CODE(39, "DPA cannot start because the image validation failed. Revert to the original version or deploy another image from the marketplace.", true , false),
    REPO_CREDENTIALS_RETRIEVAL_ERROR                (40, "DPA cannot start because the repository credentials can not be retrieved.", true , false),
    ;

    private final int id;
    private final String description;
    private final boolean isErrorState;
    private final boolean upgrading;
    /**
     * Mutable fields on an enum constant persist for the life of the JVM and are not reset between
     * uses. A stale error from an earlier failure stays visible until replaced.
     */
    private Throwable error;
    private String errorMsg;

    /**
     * Three-argument form for states that are never upgrading.
     */
    private IDCState(int id, String description, boolean isErrorState){
        this(id,description,isErrorState,false);
    }

    private IDCState(int id, String description, boolean isErrorState, boolean upgrading){
        this.id = id;
        this.description = description;
        this.isErrorState = isErrorState;
        this.upgrading = upgrading;
    }

    /**
     * Returns the declared id, not ordinal(). For REPO_MIGRATION_REQUIRED this gives 5, while its
     * ordinal is 22.
     */
    public int toInt(){
        return this.id;
    }

    /**
     * Unlike getError, the message is stored and returned whatever the error flag is.
     */
    public void setErrorMessage(String errorMsg){
        this.errorMsg = errorMsg;
    }

    public String getErrorMsg(){
        return errorMsg;
    }

    public void setError(Throwable e){
        this.error = e;
    }

    /**
     * Wraps the message in a new Throwable, whose stack trace is captured at this call. It stores
     * the Throwable on the constant and also returns it so the caller can log or throw it.
     */
    public Throwable setError(String msg) {
        Throwable t = new Throwable(msg);
        setError(t);
        return t;
    }

    /**
     * Hides the stored error for non-error states. After STARTED.setError("x"), getError() still
     * returns null, although the Throwable remains stored.
     */
    public Throwable getError(){
        return (isErrorState) ? error : null;
    }

    public boolean isErrorState(){
        return isErrorState;
    }

    public boolean isUpgrading() {
        return upgrading;
    }

    public String getDescription() {
        return description;
    }

    /**
     * String concatenation and logging show the description, not the constant name. Use name() to
     * get the identifier.
     */
    @Override
    public String toString() {
        return description;
    }
}
