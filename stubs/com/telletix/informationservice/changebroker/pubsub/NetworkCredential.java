/*
 * Stand-in for the maker's information-service class of the same name (no registry serves it): a
 * user name and password.
 */
package com.telletix.informationservice.changebroker.pubsub;

public class NetworkCredential {

    private String userName;
    private String password;

    public NetworkCredential() {
    }

    public NetworkCredential(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public String toString() {
        return "NetworkCredential[userName=" + userName + "]";
    }
}
