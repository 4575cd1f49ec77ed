/*
 * Stand-in for the maker's licensing client library class of the same name (no registry serves
 * it): the customer's contact details sent along with an activation.
 */
package com.telletix.licensing.gen3.api;

public final class CustomerContact {

    private final String companyName;
    private final String name;
    private final String phoneNumber;
    private final String emailAddress;

    private CustomerContact(String companyName, String name, String phoneNumber, String emailAddress) {
        this.companyName = companyName;
        this.name = name;
        this.phoneNumber = phoneNumber;
        this.emailAddress = emailAddress;
    }

    /**
     * Throws IllegalArgumentException when the name is blank or the e-mail address is not one.
     */
    public static CustomerContact getCustomerContact(String companyName, String name, String phoneNumber, String emailAddress) {
        if (name == null || name.trim().isEmpty()) {
            throw new IllegalArgumentException("Contact name is required.");
        }
        if (emailAddress == null || !emailAddress.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new IllegalArgumentException("Contact e-mail address is not valid: " + emailAddress);
        }
        return new CustomerContact(trim(companyName), name.trim(), trim(phoneNumber), emailAddress.trim());
    }

    private static String trim(String value) {
        return value == null ? null : value.trim();
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getName() {
        return name;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    @Override
    public String toString() {
        return "CustomerContact[" + name + ", " + emailAddress + ", " + companyName + ", " + phoneNumber + "]";
    }
}
