/*
 * CRUD and password endpoints for repository users under /users. Each handler resolves the
 * repository with getRepository and delegates to UserService. Lookups by id pass the id as a
 * string, and a missing user becomes a NOT_FOUND DpaException. In the CRUD handlers, checked
 * UserService exceptions are translated into DpaException with BAD_REQUEST or CONFLICT. The two
 * password handlers instead log and rethrow those exceptions unchanged.
 */
package com.zaltadex.iwc.rest.internal.user;

import com.zaltadex.ignite.common.exceptions.DpaException;
import com.zaltadex.ignite.common.exceptions.ExceptionCode;
import com.zaltadex.ignite.common.exceptions.MessageSeverity;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.core.RepositoryPrivilegeOwner;
import com.zaltadex.iwc.core.RepositoryUser;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;
import com.zaltadex.iwc.rest.common.controllers.RepositoryRestController;
import com.zaltadex.iwc.rest.common.domain.response.RestResponse;
import com.zaltadex.iwc.rest.internal.user.domain.PasswordChangeDTO;
import com.zaltadex.iwc.rest.internal.user.domain.UserDTO;
import com.zaltadex.iwc.services.UserService;
import com.zaltadex.iwc.user.exceptions.DuplicateUserException;
import com.zaltadex.iwc.user.exceptions.InvalidUserException;
import com.zaltadex.iwc.user.exceptions.PasswordException;
import com.telletix.dpa.rest.HttpStatus;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/users")
@Api(tags = "User Manage Controller", description = " ")
public class UserManageController extends RepositoryRestController {

	private static final Logger LOGGER = LoggerFactory.getLogger(UserManageController.class);

	private final UserService userService;

	@Autowired
	public UserManageController(UserService userService) {
		this.userService = userService;
	}

	/**
	 * The user is checked for existence first, so a taken name yields CONFLICT, while an
	 * InvalidUserException from the check yields BAD_REQUEST. After saving, the new id is found by
	 * re-reading all repository users and matching on name. When no match appears, a
	 * GENERAL_EXCEPTION DpaException is thrown.
	 */
	@PostMapping
	@ApiOperation(value = "Create new DPA user")
	public ResponseEntity<RestResponse<Integer>> createUser(@RequestBody UserDTO dto)
			throws RepositoryNotAccessibleException, RepositoryAccessException {
		Repository repository = getRepository();
		boolean existingUser;
		try {
			existingUser = userService.isExistingUser(dto.getName(), repository);
		} catch (InvalidUserException e) {
			throw new DpaException(ExceptionCode.INVALID_ARGUMENT, MessageSeverity.ERROR, HttpStatus.BAD_REQUEST, e.getMessage());
		}
		if (existingUser) {
			throw new DpaException(ExceptionCode.INVALID_ARGUMENT, MessageSeverity.ERROR, HttpStatus.CONFLICT,
					"User with this name already exists");
		}

		// The password arrives as a char array and is converted to a String for RepositoryUser.
		RepositoryUser user = new RepositoryUser(dto.getName(), new String(dto.getPassword()), dto.getRole());
		Integer userId;
		try {
			userService.saveRepositoryUser(user, repository);
			userId = Integer.valueOf(userService.getRepositoryUsers(repository)
					.stream()
					.filter(user1 -> dto.getName().equals(user1.getName()))
					.findFirst()
					.map(RepositoryPrivilegeOwner::getId)
					.orElseThrow(() -> new DpaException(ExceptionCode.GENERAL_EXCEPTION, MessageSeverity.ERROR)));
		} catch (InvalidUserException | DuplicateUserException | PasswordException e) {
			throw new DpaException(ExceptionCode.INVALID_ARGUMENT, MessageSeverity.ERROR, HttpStatus.BAD_REQUEST, e, e.getMessage());
		}
		return buildCreatedResponse(userId);
	}

	/**
	 * Performs a partial update. An empty name or password, or a null role, leaves the stored
	 * value unchanged. A DuplicateUserException from a rename maps to BAD_REQUEST here, unlike the
	 * CONFLICT pre-check in createUser.
	 */
	@PutMapping("/{userId}")
	@ApiOperation(value = "Updates existing DPA user")
	public ResponseEntity<RestResponse<Void>> updateUser(@PathVariable("userId") int userId, @RequestBody UserDTO dto)
			throws RepositoryNotAccessibleException, RepositoryAccessException {
		Repository repository = getRepository();
		RepositoryUser repositoryUser = userService.getRepositoryUser(Integer.toString(userId), repository);
		if (repositoryUser == null) {
			throw new DpaException(ExceptionCode.INVALID_ARGUMENT, MessageSeverity.ERROR, HttpStatus.NOT_FOUND,
					"User with ID '" + userId + "' not found.");
		}
		try {
			if (StringUtils.isNotEmpty(dto.getName())) {
				repositoryUser.setName(dto.getName());
			}
			if (!StringUtils.isEmpty(dto.getPassword())) {
				repositoryUser.setPassword(new String(dto.getPassword()));
			}
			if (dto.getRole() != null) {
				repositoryUser.setRole(dto.getRole());
			}
			userService.saveRepositoryUser(repositoryUser, repository);
		} catch (InvalidUserException | DuplicateUserException | PasswordException e) {
			throw new DpaException(ExceptionCode.INVALID_ARGUMENT, MessageSeverity.ERROR, HttpStatus.BAD_REQUEST, e, e.getMessage());
		}
		return buildOkResponse();
	}

	/**
	 * The lookup produces the NOT_FOUND response and supplies the user's name, which
	 * deleteRepositoryUser takes together with the id.
	 */
	@DeleteMapping("/{userId}")
	@ApiOperation(value = "Deletes existing DPA user")
	public ResponseEntity<RestResponse<Void>> deleteUser(@PathVariable("userId") int userId)
			throws RepositoryNotAccessibleException, RepositoryAccessException {
		Repository repository = getRepository();
		RepositoryUser repositoryUser = userService.getRepositoryUser(Integer.toString(userId), repository);
		if (repositoryUser == null) {
			throw new DpaException(ExceptionCode.INVALID_ARGUMENT, MessageSeverity.ERROR, HttpStatus.NOT_FOUND,
					"User with ID '" + userId + "' not found.");
		}
		try {
			userService.deleteRepositoryUser(Integer.toString(userId), repositoryUser.getName(), repository);
		} catch (InvalidUserException e) {
			throw new DpaException(ExceptionCode.INVALID_ARGUMENT, MessageSeverity.ERROR, HttpStatus.BAD_REQUEST, e, e.getMessage());
		}
		return buildNoContentResponse();
	}

	/**
	 * The whole request body is taken as the password string. Only a NOT_FOUND lookup failure is
	 * translated, and service exceptions are logged and rethrown as they are.
	 */
	@PutMapping(value = "/{userId}/password")
	@ApiOperation(value = "Set password for specific user - requires admin privileges.")
	public ResponseEntity<RestResponse<Void>> setPassword(@PathVariable("userId") Integer userId, @RequestBody String password)
			throws RepositoryNotAccessibleException, RepositoryAccessException, InvalidUserException, PasswordException {
		Repository repository = getRepository();
		RepositoryUser repositoryUser = userService.getRepositoryUser(userId.toString(), repository);
		if (repositoryUser == null) {
			throw new DpaException(ExceptionCode.INVALID_ARGUMENT, MessageSeverity.ERROR, HttpStatus.NOT_FOUND,
					"User with ID '" + userId + "' not found.");
		}
		LOGGER.debug("Set user password [id={}, name={}]", repositoryUser.getId(), repositoryUser.getName());
		try {
			userService.setPassword(repositoryUser, password, repository);
		} catch (PasswordException e) {
			LOGGER.error("Unable to set the password for the user '{}': {}", repositoryUser.getName(), e.getMessage());
			throw e;
		} catch (Exception e) {
			LOGGER.error("Unable to set the password for the user '{}'", repositoryUser.getName(), e);
			throw e;
		}
		return buildOkResponse();
	}

	/**
	 * Acts on the user bound to the current repository connection, not on an id. When that user is
	 * unknown or is the repository owner, the request fails with UnsupportedOperationException
	 * naming the repository user.
	 */
	@PutMapping(value = "/password")
	@ApiOperation(value = "Change password for currently logged user - works with admin, read only and custom users.")
	public ResponseEntity<RestResponse<Void>> changePassword(@RequestBody PasswordChangeDTO dto)
			throws RepositoryNotAccessibleException, RepositoryAccessException, InvalidUserException, PasswordException {
		Repository repository = getRepository();
		RepositoryUser repositoryUser = userService.getRepositoryUser(repository);
		if (repositoryUser != null && !repositoryUser.isRepositoryOwner()) {
			LOGGER.debug("Change user password [id={}, name={}]", repositoryUser.getId(), repositoryUser.getName());
			try {
				// Null char arrays pass to changePassword as null, and other arrays are converted
				// to Strings. Validating missing values is left to UserService.
				char[] newPassword = dto.getNewPassword();
				char[] oldPassword = dto.getOldPassword();
				userService.changePassword(repositoryUser, newPassword != null ? String.valueOf(newPassword) : null,
						oldPassword != null ? String.valueOf(oldPassword) : null);
			} catch (PasswordException e) {
				LOGGER.error("Unable to change the password for the user '{}': {}", repositoryUser.getName(), e.getMessage());
				throw e;
			} catch (Exception e) {
				LOGGER.error("Unable to change the password for the user '{}'", repositoryUser.getName(), e);
				throw e;
			}
			return buildOkResponse();
		}
		throw new UnsupportedOperationException("Password changes not supported for user [" + repository.getUserName() + "]");
	}
}
