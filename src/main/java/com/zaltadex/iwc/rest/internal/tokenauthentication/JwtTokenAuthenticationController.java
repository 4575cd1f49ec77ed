/*
 * REST endpoints under /authentication/tokens that issue, list and remove refresh tokens and
 * report the default expiration date. Every handler calls validateAdminRights with an action label
 * before it reaches the data provider or the parameter service. Tokens come from
 * JwtTokenAuthenticationDataProvider and are mapped into JwtTokenDTO, with each payload expiration
 * turned into a local date by getTokenExpiration. Only the create response carries the token
 * string. The list response omits it but carries the token type.
 */
package com.zaltadex.iwc.rest.internal.tokenauthentication;

import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.data.tokenauthentication.JwtTokenAuthenticationDataProvider;
import com.zaltadex.iwc.data.tokenauthentication.domain.JwtToken;
import com.zaltadex.iwc.data.tokenauthentication.domain.JwtTokenPayload;
import com.zaltadex.iwc.data.tokenauthentication.exceptions.TokenAlreadyExistsException;
import com.zaltadex.iwc.data.tokenauthentication.exceptions.TokenDoesNotExistException;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;
import com.zaltadex.iwc.rest.common.controllers.RepositoryRestController;
import com.zaltadex.iwc.rest.common.domain.response.RestResponse;
import com.zaltadex.iwc.rest.internal.tokenauthentication.domain.JwtTokenCreateDTO;
import com.zaltadex.iwc.rest.internal.tokenauthentication.domain.JwtTokenDTO;
import com.zaltadex.iwc.rest.internal.tokenauthentication.domain.JwtTokenParseException;
import com.nimbusds.jose.JOSEException;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.text.ParseException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/authentication/tokens")
@Api(tags = "JWT Token Authentication Controller", description = " ")
public class JwtTokenAuthenticationController extends RepositoryRestController {

	private final JwtTokenAuthenticationDataProvider jwtTokenAuthenticationDataProvider;
	private final IgniteParameterService igniteParameterService;

	@Autowired
	public JwtTokenAuthenticationController(JwtTokenAuthenticationDataProvider jwtTokenAuthenticationDataProvider,
			IgniteParameterService igniteParameterService) {
		this.jwtTokenAuthenticationDataProvider = jwtTokenAuthenticationDataProvider;
		this.igniteParameterService = igniteParameterService;
	}

	/**
	 * The input checks run before the admin check, so malformed requests fail with
	 * IllegalArgumentException regardless of the caller's rights.
	 */
	@PostMapping
	@ApiOperation("Issues a new refresh token.")
	public ResponseEntity<RestResponse<JwtTokenDTO>> createToken(@RequestBody JwtTokenCreateDTO dto)
			throws JOSEException, RepositoryNotAccessibleException, RepositoryAccessException, JwtTokenParseException {
		if (StringUtils.isEmpty(dto.getSubject())) {
			throw new IllegalArgumentException("Token subject cannot be empty.");
		} else if (!dto.isNonExpiring() && dto.getExpirationDate() != null
				&& LocalDate.now().isAfter(dto.getExpirationDate())) {
			throw new IllegalArgumentException("Token expiration date must be in the future.");
		}
		validateAdminRights("Create refresh token");
		JwtToken token;
		try {
			// Provider failures are translated here: a ParseException becomes the checked
			// JwtTokenParseException, and a DuplicateKeyException becomes
			// TokenAlreadyExistsException.
			token = jwtTokenAuthenticationDataProvider.generateToken(dto.getSubject(), dto.getExpirationDate(),
					dto.isNonExpiring(), null);
		} catch (ParseException e) {
			throw new JwtTokenParseException(e);
		} catch (DuplicateKeyException e) {
			throw new TokenAlreadyExistsException();
		}
		// The response builds the DTO from the generated payload rather than from the request, so
		// the issuer and the final expiration reflect what the provider produced.
		JwtTokenPayload tokenPayload = token.getTokenPayload();
		return buildCreatedResponse(new JwtTokenDTO(token.getId(), token.getToken(), token.isCorrupted(),
				tokenPayload.getIssuer(), tokenPayload.getSubject(), getTokenExpiration(tokenPayload),
				tokenPayload.getLdapBaseDn(), null));
	}

	/**
	 * Spring binds a comma-separated path segment such as 3,5,5 to the set {3, 5}, so repeated ids
	 * collapse before reaching the provider.
	 */
	@DeleteMapping("/{tokenIds}")
	@ApiOperation("Removes existing refresh token(s).")
	public ResponseEntity<RestResponse<Object>> removeTokens(@PathVariable("tokenIds") Set<Long> tokenIds)
			throws RepositoryNotAccessibleException, RepositoryAccessException, TokenDoesNotExistException {
		validateAdminRights("Remove refresh token");
		jwtTokenAuthenticationDataProvider.removeTokens(tokenIds);
		return buildNoContentResponse();
	}

	@GetMapping
	@ApiOperation("Retrieves basic details about all available refresh tokens.")
	public ResponseEntity<RestResponse<Set<JwtTokenDTO>>> getAllTokens()
			throws RepositoryNotAccessibleException, RepositoryAccessException {
		validateAdminRights("View refresh tokens");
		// The constructor without the token string is used here, so the listing never carries
		// token values and their field is dropped from the JSON.
		return buildOkResponse(jwtTokenAuthenticationDataProvider.getTokens().stream().map(token -> {
			JwtTokenPayload tokenPayload = token.getTokenPayload();
			return new JwtTokenDTO(token.getId(), token.isCorrupted(), tokenPayload.getIssuer(),
					tokenPayload.getSubject(), getTokenExpiration(tokenPayload), tokenPayload.getLdapBaseDn(),
					token.getType());
		}).collect(Collectors.toSet()));
	}

	/**
	 * With API_REFRESH_TOKEN_EXPIRATION at 0 the body is empty, meaning non-expiring. With 30, the
	 * result is today plus 30 days as a yyyy-MM-dd string.
	 */
	@GetMapping("/default-expiration")
	@ApiOperation(
			"Provides default expiration date based on API_REFRESH_TOKEN_EXPIRATION value. If the parameter value is 0 then empty response is returned to indicate non-expiring token.")
	public ResponseEntity<RestResponse<String>> getDefaultExpiration()
			throws RepositoryNotAccessibleException, RepositoryAccessException {
		validateAdminRights("Get default refresh token expiration");
		int days = igniteParameterService.getRepositoryParameterValue(Parameter.API_REFRESH_TOKEN_EXPIRATION).getInteger();
		if (days == 0) {
			return buildOkResponse();
		}
		return buildOkResponse(LocalDate.now().plusDays(days).toString());
	}

	/**
	 * The conversion uses the server's default time zone, so the reported day depends on that
	 * zone. It returns null when the payload has no expiration, as with non-expiring tokens.
	 */
	private LocalDate getTokenExpiration(JwtTokenPayload payload) {
		if (payload.getExpirationDate() != null) {
			return payload.getExpirationDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
		}
		return null;
	}

}
