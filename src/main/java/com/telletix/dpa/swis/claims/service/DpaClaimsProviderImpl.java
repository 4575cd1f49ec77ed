/*
 * Grants access claims based on the calling context rather than on the given principal, which is
 * never read. When SecurityUtils reports an Orion service user, the set holds just the full-access
 * claim; otherwise it is empty. The choice is made once per call, and the returned anonymous
 * ClaimSet keeps that fixed list and reports AccessControlClaims.Issuer as its issuer.
 */
package com.telletix.dpa.swis.claims.service;

import com.zaltadex.iwc.security.SecurityUtils;
import com.telletix.data.addons.IClaimsProvider;
import com.telletix.data.addons.accesscontrol.AccessControlClaims;
import com.telletix.data.addons.accesscontrol.Claim;
import com.telletix.data.addons.accesscontrol.ClaimSet;

import java.security.Principal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class DpaClaimsProviderImpl implements IClaimsProvider {

    @Override
    public ClaimSet getClaimsForUser(Principal principal) {

        final List<Claim> claims;
        if (SecurityUtils.isOrionServiceUser()) {
            claims = Arrays.asList(AccessControlClaims.FullAccessClaim);
        } else {
            claims = Collections.emptyList();
        }

        return new ClaimSet() {
            @Override
            public Iterator<Claim> iterator() {
                return claims.iterator();
            }

            @Override
            public int size() {
                return claims.size();
            }

            @Override
            public ClaimSet getIssuer() {
                return AccessControlClaims.Issuer;
            }
        };
    }
}
