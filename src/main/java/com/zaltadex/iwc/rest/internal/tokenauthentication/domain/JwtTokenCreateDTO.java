/*
 * Request body for issuing a refresh token: a subject, an optional expiration date and a
 * non-expiring flag, all checked by the controller before generation.
 */
package com.zaltadex.iwc.rest.internal.tokenauthentication.domain;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.time.LocalDate;

@ApiModel(description = "An object that contains information about a refresh token that should be created.")
public class JwtTokenCreateDTO {

	@ApiModelProperty(value = "Unique identifier of the token.", required = true)
	private String subject;
	/**
	 * The controller allows null here and rejects only dates strictly before today.
	 */
	@ApiModelProperty(
			value = "Date when the token will expire in \"yyyy-MM-dd\" format. If not specified default expiration based on parameter "
					+ "API_REFRESH_TOKEN_EXPIRATION value will be set. The date is inclusive so token will still work on the specified date.",
			position = 1)
	private LocalDate expirationDate;
	/**
	 * Being primitive, this defaults to false when omitted. When true, the controller skips the
	 * expiration-date check entirely.
	 */
	@ApiModelProperty(
			value = "If true the token will be created without expiration date, regardless of the expirationDate or API_REFRESH_TOKEN_EXPIRATION parameter value.",
			position = 2)
	private boolean nonExpiring;

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public LocalDate getExpirationDate() {
		return expirationDate;
	}

	public void setExpirationDate(LocalDate expirationDate) {
		this.expirationDate = expirationDate;
	}

	public boolean isNonExpiring() {
		return nonExpiring;
	}

	public void setNonExpiring(boolean nonExpiring) {
		this.nonExpiring = nonExpiring;
	}
}
