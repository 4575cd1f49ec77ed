/*
 * Serves GET /user-info, returning a UserInfoDTO that fills only the flags named in the include
 * parameter. Unknown names are rejected before any lookup, and each requested flag comes from a
 * different source: the HTTP session, SecurityUtils or the repository.
 */
package com.zaltadex.iwc.rest.internal.user;

import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;
import com.zaltadex.iwc.rest.common.RestParameterUtils;
import com.zaltadex.iwc.rest.common.controllers.DatabaseRestController;
import com.zaltadex.iwc.rest.common.domain.response.RestResponse;
import com.zaltadex.iwc.rest.internal.user.domain.UserInfoDTO;
import com.zaltadex.iwc.security.SecurityUtils;
import com.zaltadex.iwc.web.data.UserSession;

import io.swagger.annotations.Api;

import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/user-info")
@Api(tags = "User Info Controller", description = " ")
public class UserInfoController extends DatabaseRestController {

	/**
	 * A whitelist of include values. Adding a flag requires an entry here as well as a matching
	 * branch in getUserInfo.
	 */
	private static final Set<String> SUPPORTED_VARIABLES = Set.of("isLdapUser", "isOrionServiceUser", "isRepositoryOwner");

	@GetMapping
	public ResponseEntity<RestResponse<UserInfoDTO>> getUserInfo(HttpServletRequest request,
			@RequestParam(value = "include", required = false, defaultValue = "") Set<String> include)
			throws RepositoryNotAccessibleException, RepositoryAccessException {
		// Validation precedes getRepository, so a bad include value fails with
		// IllegalArgumentException even when the repository is unreachable.
		if (include.stream().anyMatch(variable -> !SUPPORTED_VARIABLES.contains(variable))) {
			throw new IllegalArgumentException("Invalid value used in include parameter");
		}
		// The repository is resolved even when isRepositoryOwner is not requested, so repository
		// access exceptions can surface for any call.
		Repository repository = getRepository();
		// getSession() creates a session if none exists. When the userSession attribute is absent,
		// isLdapUser is set to null rather than false.
		UserSession userSession = (UserSession) request.getSession().getAttribute("userSession");
		UserInfoDTO dto = new UserInfoDTO();
		if (RestParameterUtils.isFieldIncluded(include, "isLdapUser")) {
			dto.setLdapUser(userSession != null ? userSession.getUserDetails().isLdapUser() : null);
		}
		if (RestParameterUtils.isFieldIncluded(include, "isOrionServiceUser")) {
			dto.setOrionServiceUser(SecurityUtils.isOrionServiceUser());
		}
		if (RestParameterUtils.isFieldIncluded(include, "isRepositoryOwner")) {
			dto.setRepositoryOwner(repository.getIsRepositoryOwner());
		}
		return buildOkResponse(dto);
	}
}
