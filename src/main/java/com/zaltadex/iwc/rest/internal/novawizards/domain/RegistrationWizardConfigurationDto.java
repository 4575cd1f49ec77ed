package com.zaltadex.iwc.rest.internal.novawizards.domain;

/**
 * Response that contains the components of the database registration wizard's configuration.
 */
public class RegistrationWizardConfigurationDto {

    /**
     * Controls if the ability to update the name of an AG replica is enabled or disabled for the user.
     */
    private boolean agInstanceUpdateNameEnabled;

    /**
     * Controls if the jconnect driver will be used in the UI for registration.
     */
    private boolean useJconnectDriver;

    /**
     * Constructor.
     */
    public RegistrationWizardConfigurationDto(boolean agInstanceUpdateNameEnabled,
                                              boolean useJconnectDriver) {
        // The first value comes from a repository parameter and the second from the Sybase
        // connection settings; the controller passes them in that order.
        this.agInstanceUpdateNameEnabled = agInstanceUpdateNameEnabled;
        this.useJconnectDriver = useJconnectDriver;
    }

    /**
     * Is the ability to update the name of an AG replica is enabled or disabled for the user
     *
     * @return Is the ability to update the name of an AG replica is enabled or disabled for the user
     */
    public boolean isAgInstanceUpdateNameEnabled() {
        return agInstanceUpdateNameEnabled;
    }

    /**
     * Set is the ability to update the name of an AG replica is enabled or disabled for the user
     *
     * @param agInstanceUpdateNameEnabled Is the ability to update the name of an AG replica is enabled or disabled for the user
     */
    public void setAgInstanceUpdateNameEnabled(boolean agInstanceUpdateNameEnabled) {
        this.agInstanceUpdateNameEnabled = agInstanceUpdateNameEnabled;
    }

    /**
     * Is the jconnect driver will be used in the UI for registration.
     *
     * @return Is the jconnect driver will be used
     */
    public boolean isUseJconnectDriver() {
        return useJconnectDriver;
    }

    /**
     * Set  is the jconnect driver will be used in the UI for registration.
     *
     * @param useJconnectDriver is the jconnect driver will be used
     */
    public void setUseJconnectDriver(boolean useJconnectDriver) {
        this.useJconnectDriver = useJconnectDriver;
    }

    @Override
    public String toString() {
        return "RegistrationWizardConfigurationDto{" +
                "agInstanceUpdateNameEnabled=" + agInstanceUpdateNameEnabled +
                ", useJconnectDriver=" + useJconnectDriver +
                '}';
    }
}
