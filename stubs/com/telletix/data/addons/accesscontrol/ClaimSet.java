/*
 * Stand-in for the maker's information-service access-control class of the same name (no registry
 * serves it): the claims granted to a user, with the claim set of their issuer.
 */
package com.telletix.data.addons.accesscontrol;

public abstract class ClaimSet implements Iterable<Claim> {

    public abstract int size();

    public abstract ClaimSet getIssuer();

    public boolean contains(Claim claim) {
        for (Claim held : this) {
            if (held.equals(claim)) {
                return true;
            }
        }
        return false;
    }
}
