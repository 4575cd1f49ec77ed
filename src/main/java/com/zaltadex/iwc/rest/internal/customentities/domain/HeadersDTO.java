/*
 * Plain holder for descriptive header values: repository name, generation time, user name and
 * version. All of them are kept as unparsed Strings, and there is no validation.
 */
package com.zaltadex.iwc.rest.internal.customentities.domain;

public class HeadersDTO {
    private String repositoryName;
    /**
     * Stored as text. No date parsing or format check happens here.
     */
    private String generatedAtTime;
    private String userName;
    private String dpaVersion;
    public String getRepositoryName() {
        return repositoryName;
    }
    public void setRepositoryName(String repositoryName) {
        this.repositoryName = repositoryName;
    }
    public String getGeneratedAtTime() {
        return generatedAtTime;
    }
    public void setGeneratedAtTime(String generatedAtTime) {
        this.generatedAtTime = generatedAtTime;
    }
    public String getUserName() {
        return userName;
    }
    public void setUserName(String userName) {
        this.userName = userName;
    }
    public String getDpaVersion() {
        return dpaVersion;
    }
    public void setDpaVersion(String dpaVersion) {
        this.dpaVersion = dpaVersion;
    }
    
}
