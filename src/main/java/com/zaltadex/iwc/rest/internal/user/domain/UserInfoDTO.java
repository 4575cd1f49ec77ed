/*
 * Holds three optional account flags about a user, each serialized to JSON under an "is"-prefixed
 * name. Any flag left null is dropped from the output because of the NON_NULL rule on the class.
 */
package com.zaltadex.iwc.rest.internal.user.domain;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class UserInfoDTO {
    private Boolean repositoryOwner;
    private Boolean ldapUser;
    private Boolean orionServiceUser;

    /**
     * The getter name and the JSON key differ, so the annotation fixes the key as
     * "isRepositoryOwner".
     */
    @JsonGetter("isRepositoryOwner")
    public Boolean getRepositoryOwner() {
        return repositoryOwner;
    }

    public void setRepositoryOwner(Boolean repositoryOwner) {
        this.repositoryOwner = repositoryOwner;
    }

    @JsonGetter("isLdapUser")
    public Boolean getLdapUser() {
        return ldapUser;
    }

    public void setLdapUser(Boolean ldapUser) {
        this.ldapUser = ldapUser;
    }

    @JsonGetter("isOrionServiceUser")
    public Boolean getOrionServiceUser() {
        return orionServiceUser;
    }

    public void setOrionServiceUser(Boolean orionServiceUser) {
        this.orionServiceUser = orionServiceUser;
    }
}
