/*
 * Stand-in for the maker's information-service data library interface of the same name (no
 * registry serves it): the access claims of a user of the information service.
 */
package com.telletix.data.addons;

import com.telletix.data.addons.accesscontrol.ClaimSet;

import java.security.Principal;

public interface IClaimsProvider {

    ClaimSet getClaimsForUser(Principal principal);
}
