/*
 * Handles the POST that creates a repository from a CreateRepositoryDto. The request passes
 * through fixed steps. First the credential fields are checked against the provider configured for
 * repository credentials. Then RepositoryPropertiesMapper turns the DTO into
 * RepositoryCreationProperties, the database type is checked, and only after that does the
 * creation service run. The service's validation result is mapped to an optional user exception
 * and handed to ExceptionUtils; if there is none, a SUCCESS result is returned.
 */
package com.zaltadex.iwc.rest.internal.repository;

import com.zaltadex.ignite.common.exceptions.DpaContextParameter;
import com.zaltadex.ignite.common.exceptions.DpaException;
import com.zaltadex.ignite.common.exceptions.ExceptionCode;
import com.zaltadex.ignite.common.exceptions.MessageSeverity;
import com.zaltadex.ignite.common.exceptions.ParameterType;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.rest.common.controllers.RepositoryRestController;
import com.zaltadex.iwc.rest.common.domain.response.RestResponse;
import com.zaltadex.iwc.rest.internal.repository.domain.CreateRepositoryDto;
import com.zaltadex.iwc.rest.internal.repository.domain.CreateRepositoryResultDto;
import com.zaltadex.iwc.utils.ExceptionUtils;
import com.telletix.dpa.credentials.bootstrap.CredentialsInitializer;
import com.telletix.dpa.credentials.domain.CredentialsProviderType;
import com.telletix.dpa.credentials.domain.CredentialsType;
import com.telletix.dpa.database.domain.enums.DatabaseType;
import com.telletix.dpa.repository.creation.RepositoryCreationService;
import com.telletix.dpa.repository.creation.domain.RepositoryCreationProperties;
import com.telletix.dpa.repository.creation.domain.RepositoryValidationResult;
import com.telletix.dpa.repository.validation.common.service.RepositoryValidationMapper;
import com.telletix.dpa.rest.HttpStatus;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * This class is responsible for repository creation.
 */
@RestController
@RequestMapping("/repository")
@Api(tags = "Create repository", description = "Create repository for your DPA.")
public class RepositoryCreationController extends RepositoryRestController {

    /**
     * The qualifier "repositoryCreationServiceForRest" selects this bean by name when the context
     * holds several RepositoryCreationService beans.
     */
    private final RepositoryCreationService repositoryCreationService;
    private final RepositoryValidationMapper repositoryValidationMapper;
    /**
     * Used only to find which provider type supplies repository credentials, which decides the
     * required input fields.
     */
    private final CredentialsInitializer credentialsInitializer;

    @Autowired
    public RepositoryCreationController(@Qualifier("repositoryCreationServiceForRest") RepositoryCreationService repositoryCreationService,
                                        RepositoryValidationMapper repositoryValidationMapper,
                                        CredentialsInitializer credentialsInitializer) {
        this.repositoryCreationService = repositoryCreationService;
        this.repositoryValidationMapper = repositoryValidationMapper;
        this.credentialsInitializer = credentialsInitializer;
    }

    @RequestMapping(value = "/create", method = RequestMethod.POST)
    @ApiOperation("Create a new repository.")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "OK"),
            @ApiResponse(code = 400, message = "An error occurred")
    })
    public ResponseEntity<RestResponse<CreateRepositoryResultDto>> createRepository(@RequestBody CreateRepositoryDto createRepositoryDto) throws DpaException {
        // Credentials are checked before mapping, so a bad combination fails with a 400 and a
        // message before any builder work is done.
        validateCredentialsInput(createRepositoryDto);

        RepositoryCreationProperties repositoryProperties = RepositoryPropertiesMapper.repoPropertiesMapperFromDto(createRepositoryDto);

        // The type is read from the built properties rather than the DTO; any type other than the
        // four listed in validateDatabaseType ends in a 400 with the type attached as context.
        validateDatabaseType(repositoryProperties.getDatabaseType());

        RepositoryValidationResult result = repositoryCreationService.createRepository(repositoryProperties);
        // The service returns a validation result. The mapper turns it into an optional user
        // exception, and processValidationException is applied only when one is present, so an
        // empty optional falls through to the SUCCESS response.
        repositoryValidationMapper.getUserException(result, repositoryProperties)
                .ifPresent(ExceptionUtils::processValidationException);

        return buildOkResponse(new CreateRepositoryResultDto("SUCCESS"));
    }

    /**
     * The rules are tried in order and the first match sets the message, so each request reports
     * one problem. Example: under CYBERARK_REMOTE with query "q" and user "u", the first rule
     * gives "Both...". Outside CyberArk, with no query, user "u" and a null password, the first
     * three rules pass and the password rule fails. Under CyberArk, a query alone passes every
     * rule.
     */
    private void validateCredentialsInput(CreateRepositoryDto createRepositoryDto) {
        String additionalMessage = null;
        boolean usingCyberArk = credentialsInitializer.getCredentialsProviderType(CredentialsType.REPOSITORY) == CredentialsProviderType.CYBERARK_REMOTE;
        boolean credentialsRequestDefined = StringUtils.isNotEmpty(createRepositoryDto.getCyberArkQuery());
        // Either a non-empty user or a non-empty password array counts as credentials given; a
        // null array counts the same as an empty one.
        boolean credentialsDefined = StringUtils.isNotEmpty(createRepositoryDto.getRepositoryUser()) ||
                (createRepositoryDto.getRepositoryPassword() != null && createRepositoryDto.getRepositoryPassword().length > 0);

        if (credentialsRequestDefined && credentialsDefined)
            additionalMessage = "Both CyberArk query and repository user credentials provided.";
        else if (usingCyberArk && !credentialsRequestDefined)
            additionalMessage = "CyberArk query is required.";
        else if (!usingCyberArk && !StringUtils.isNotEmpty(createRepositoryDto.getRepositoryUser()))
            additionalMessage = "The repository user is required.";
        else if (!usingCyberArk && (createRepositoryDto.getRepositoryPassword() == null || createRepositoryDto.getRepositoryPassword().length == 0))
            additionalMessage = "The repository user password is required.";

        // Every message maps to the same ILLEGAL_ARGUMENT code and 400 status, so only the message
        // text tells the cases apart.
        if (additionalMessage != null) {
            throw new DpaException(ExceptionCode.ILLEGAL_ARGUMENT, MessageSeverity.ERROR, HttpStatus.BAD_REQUEST,
                    additionalMessage);
        }
    }

    private void validateDatabaseType(DatabaseType databaseType) {
        // A null type makes this switch throw NullPointerException. The four listed types return
        // at once, and every other type falls out of the switch to the exception below.
        switch (databaseType) {
            case SQLSERVER:
            case AZURESQLDB:
            case ORACLE:
            case MYSQL:
                return;
        }
        throw new DpaException(ExceptionCode.INVALID_ARGUMENT, MessageSeverity.ERROR, HttpStatus.BAD_REQUEST, "Unsupported databaseType")
                .addContextInfo(new DpaContextParameter("databaseType", ParameterType.STRING, databaseType));
    }
}
