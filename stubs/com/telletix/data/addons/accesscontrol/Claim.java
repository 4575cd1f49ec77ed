/*
 * Stand-in for the maker's information-service access-control class of the same name (no registry
 * serves it): one right (claim type) on a resource.
 */
package com.telletix.data.addons.accesscontrol;

import java.util.Objects;

public final class Claim {

    private final String claimType;
    private final String resource;

    public Claim(String claimType, String resource) {
        this.claimType = claimType;
        this.resource = resource;
    }

    public String getClaimType() {
        return claimType;
    }

    public String getResource() {
        return resource;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Claim)) {
            return false;
        }
        Claim other = (Claim) o;
        return claimType.equals(other.claimType) && Objects.equals(resource, other.resource);
    }

    @Override
    public int hashCode() {
        return Objects.hash(claimType, resource);
    }

    @Override
    public String toString() {
        return claimType + ":" + resource;
    }
}
