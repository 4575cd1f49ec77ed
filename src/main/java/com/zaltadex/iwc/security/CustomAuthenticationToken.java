/*
 * Builds a token that is already marked authenticated from a principal and a collection of granted
 * authorities; that same collection is also what getCredentials returns.
 */
package com.zaltadex.iwc.security;

import java.util.Collection;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

public class CustomAuthenticationToken extends AbstractAuthenticationToken
{
	private static final long serialVersionUID = 1L;
	private final Object principal;
	private final Object credentials;

	public CustomAuthenticationToken(Object principal, Collection<?extends GrantedAuthority> credentials)
	{
		super(credentials);
		// Null, or a principal equal to the empty string, is rejected; any other object passes.
		if (principal != null && !"".equals(principal))
			this.principal = principal;
		else
			throw new IllegalArgumentException("Cannot pass null or empty values to constructor");
		
		this.credentials = credentials;
		
		// Set last, after the parent has stored the authorities, so the token leaves the
		// constructor authenticated.
		this.setAuthenticated(true);
	}

	@Override
	public Object getCredentials()
	{
		return this.credentials;
	}

	@Override
	public Object getPrincipal()
	{
		return this.principal;
	}
}
