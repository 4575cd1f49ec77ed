/*
 * Immutable response model for one refresh token. Jackson omits the token and LDAP base DN when
 * they are null or empty and the expiration when it is null, so listing responses (no token) and
 * non-expiring tokens (no date) produce shorter JSON.
 */
package com.zaltadex.iwc.rest.internal.tokenauthentication.domain;

import com.zaltadex.iwc.data.tokenauthentication.enums.JwtTokenType;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.annotations.ApiModel;

import java.time.LocalDate;

@ApiModel(description = "An object that represents an existing refresh token.")
public class JwtTokenDTO {

	private final long id;
	@JsonInclude(JsonInclude.Include.NON_EMPTY)
	private final String token;
	private final boolean corrupted;
	private final String issuer;
	private final String subject;
	/**
	 * The date is written as a plain yyyy-MM-dd string instead of Jackson's default array form for
	 * LocalDate.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd")
	private final LocalDate expirationDate;
	@JsonInclude(JsonInclude.Include.NON_EMPTY)
	private final String ldapBaseDn;
	private final JwtTokenType type;

	/**
	 * Passes a null token to the full constructor, so the serialized form has no token field.
	 */
	public JwtTokenDTO(long id, boolean corrupted, String issuer, String subject, LocalDate expirationDate,
			String ldapBaseDn, JwtTokenType type) {
		this(id, null, corrupted, issuer, subject, expirationDate, ldapBaseDn, type);
	}

	public JwtTokenDTO(long id, String token, boolean corrupted, String issuer, String subject, LocalDate expirationDate,
			String ldapBaseDn, JwtTokenType type) {
		this.id = id;
		this.token = token;
		this.corrupted = corrupted;
		this.issuer = issuer;
		this.subject = subject;
		this.expirationDate = expirationDate;
		this.ldapBaseDn = ldapBaseDn;
		this.type = type;
	}

	public long getId() {
		return id;
	}

	public String getToken() {
		return token;
	}

	/**
	 * Derived from the current date rather than stored. A null expiration yields false, and the
	 * expiration day itself still counts as valid. Jackson also serializes this getter as an
	 * expired property.
	 */
	public boolean isExpired() {
		return expirationDate != null && LocalDate.now().isAfter(expirationDate);
	}

	public boolean isCorrupted() {
		return corrupted;
	}

	public String getIssuer() {
		return issuer;
	}

	public String getSubject() {
		return subject;
	}

	public LocalDate getExpirationDate() {
		return expirationDate;
	}

	public String getLdapBaseDn() {
		return ldapBaseDn;
	}

	public JwtTokenType getType() {
		return type;
	}

}
