/*
 * Stand-in for the maker's information-service access-control class of the same name (no registry
 * serves it): the well-known claims.
 */
package com.telletix.data.addons.accesscontrol;

import java.util.Collections;
import java.util.Iterator;

public final class AccessControlClaims {

    /** Full access to every entity of the information service. */
    public static final Claim FullAccessClaim = new Claim("FullAccess", "*");

    /** The information service itself, issuer of the claims it grants. */
    public static final ClaimSet Issuer = new ClaimSet() {
        private final Claim system = new Claim("Issuer", "System");

        @Override
        public Iterator<Claim> iterator() {
            return Collections.singletonList(system).iterator();
        }

        @Override
        public int size() {
            return 1;
        }

        @Override
        public ClaimSet getIssuer() {
            return this;
        }
    };

    private AccessControlClaims() {
    }
}
