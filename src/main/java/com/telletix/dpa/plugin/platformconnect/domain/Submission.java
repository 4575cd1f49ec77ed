/*
 * Mutable holder of a sign-up form: it is created empty, filled in one call by convert and then
 * read through its getters. The getters also give the JSON field names when it is written inside
 * the account request.
 */
package com.telletix.dpa.plugin.platformconnect.domain;

/**
 * The personal and company data of a new Platform Connect account.
 */
public class Submission {

    private String firstName;
    private String lastName;
    private String email;
    private String country;
    private String company;
    private String state;
    private String zipCode;
    private String phone;
    /**
     * A primitive, so it is false until convert sets it.
     */
    private boolean optedIn;

    /**
     * Fills this submission and returns it.
     */
    public Submission convert(String firstName, String lastName, String email, String country, String company, String state,
                              String zipCode, String phone, boolean optedIn) {
        // Every field is overwritten, including with null, so one instance holds only the data of
        // the last call.
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.country = country;
        this.company = company;
        this.state = state;
        this.zipCode = zipCode;
        this.phone = phone;
        this.optedIn = optedIn;
        // Returning this allows new Submission().convert(...) in a single expression.
        return this;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmail() {
        return email;
    }

    public String getCountry() {
        return country;
    }

    public String getCompany() {
        return company;
    }

    public String getState() {
        return state;
    }

    public String getZipCode() {
        return zipCode;
    }

    public String getPhone() {
        return phone;
    }

    public boolean isOptedIn() {
        return optedIn;
    }
}
