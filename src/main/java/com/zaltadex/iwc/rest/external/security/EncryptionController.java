/*
 * Serves the /encryption endpoints that read, create and change the encryption setting, and only
 * an admin may call them. Each handler first checks admin rights and then checks the current
 * encryption type. POST is allowed only while the type is DEFAULT, and PUT only while it is not. A
 * handler that passes its checks picks a type from ALLOWED_ENCRYPTION_TYPES, hands an
 * EncryptionProperties to igniteSecurityManager.updateEncryptionScheme, and then reads the
 * configuration again through securityService to build its reply. A
 * CryptographicConfigurationException from these handlers is turned into a bad request response by
 * the local exception handler.
 */
package com.zaltadex.iwc.rest.external.security;

import com.zaltadex.ignite.common.exceptions.ExceptionCode;
import com.zaltadex.ignite.common.exceptions.MessageSeverity;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.security.IgniteSecurityManager;
import com.zaltadex.ignite.common.security.SecurityService;
import com.zaltadex.ignite.common.security.config.EncryptionType;
import com.zaltadex.ignite.common.security.domain.EncryptionProperties;
import com.zaltadex.ignite.common.security.exceptions.CryptographicConfigurationException;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;
import com.zaltadex.iwc.rest.common.RestMessageHandler;
import com.zaltadex.iwc.rest.common.controllers.DatabaseRestController;
import com.zaltadex.iwc.rest.common.domain.response.RestResponse;
import com.zaltadex.iwc.rest.external.security.domain.CurrentEncryptionSettingDto;
import com.zaltadex.iwc.rest.external.security.domain.EncryptionSettingDto;
import com.zaltadex.iwc.rest.external.security.domain.NewEncryptionSettingDto;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.Authorization;

import java.util.EnumSet;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/encryption")
@Api(tags = "Encryption", description = "Manage encryption settings.", authorizations = @Authorization("Bearer"))
public class EncryptionController extends DatabaseRestController
{
    /**
     * Only AES128 and AES256 may be requested. Any other EncryptionType, DEFAULT included, is
     * rejected by both POST and PUT.
     */
    private final static EnumSet<EncryptionType> ALLOWED_ENCRYPTION_TYPES = EnumSet.of(EncryptionType.AES128, EncryptionType.AES256);
    private final SecurityService securityService;
    private final IgniteSecurityManager igniteSecurityManager;
    private final IgniteParameterService parameterService;

    @Autowired
    public EncryptionController(SecurityService securityService, IgniteSecurityManager igniteSecurityManager, IgniteParameterService parameterService)
    {
        this.securityService = securityService;
        this.igniteSecurityManager = igniteSecurityManager;
        this.parameterService = parameterService;
    }

    @GetMapping
    @ApiOperation("Get the current encryption setting.")
    @ApiResponses(value = {
        @ApiResponse(code = 200, message = "OK"),
        @ApiResponse(code = 400, message = "Invalid encryption configuration.")
    })
    public ResponseEntity<RestResponse<CurrentEncryptionSettingDto>> getCurrentEncryptionSetting()
        throws RepositoryAccessException, RepositoryNotAccessibleException
    {
        // The admin check runs before any configuration is read, so a caller without rights learns
        // nothing.
        validateAdminRights("Get current encryption setting.");
        // The configuration comes from securityService, which reads it with parameterService, and
        // is then reduced to type and passphrase age.
        return buildOkResponse(CurrentEncryptionSettingDto.getCryptographicConfigurationDto(securityService.getCryptographicConfiguration(parameterService)));
    }

    @PostMapping
    @ApiOperation("Create a new encryption setting.")
    @ApiResponses(value = {
        @ApiResponse(code = 201, message = "Created"),
        @ApiResponse(code = 400, message = "Invalid encryption configuration.")
    })
    public ResponseEntity<RestResponse<CurrentEncryptionSettingDto>> createNewEncryptionSetting(@RequestBody NewEncryptionSettingDto dto)
        throws CryptographicConfigurationException, RepositoryAccessException, RepositoryNotAccessibleException
    {
        validateAdminRights("Create a new encryption setting.");
        // A scheme can be created only from DEFAULT. Otherwise the exception reaches
        // handleCryptographicConfigurationException and the reply is 400.
        if (securityService.getCurrentEncryptionType() != EncryptionType.DEFAULT)
        {
            throw new CryptographicConfigurationException("Create new encryption setting is allowed only from DEFAULT encryption.");
        }

        // With no type in the body, the type falls back to AES256, so {"passphrase":"p"} creates
        // an AES256 setting.
        EncryptionType type = EncryptionType.AES256; // Default new encryption type
        if (dto.getType() != null)
        {
            // An explicit type outside the allowed set, such as DEFAULT, fails here before
            // anything is changed.
            if (!ALLOWED_ENCRYPTION_TYPES.contains(dto.getType()))
            {
                throw new CryptographicConfigurationException("Unsupported encryption type " + dto.getType() + ".");
            }
            type = dto.getType();
        }

        // Only the type and the new passphrase are filled in. The old passphrase slot is null on
        // creation, as are the two other slots.
        EncryptionProperties properties = new EncryptionProperties(type, null, null, dto.getPassphrase(), null);
        igniteSecurityManager.updateEncryptionScheme(properties);
        // The configuration is read again after the update, so the 201 body shows the stored state
        // rather than the request.
        return buildCreatedResponse(CurrentEncryptionSettingDto.getCryptographicConfigurationDto(securityService.getCryptographicConfiguration(parameterService)));
    }

    @PutMapping
    @ApiOperation("Change the current encryption setting.")
    @ApiResponses(value = {
        @ApiResponse(code = 200, message = "OK"),
        @ApiResponse(code = 400, message = "Invalid encryption configuration.")
    })
    public ResponseEntity<RestResponse<CurrentEncryptionSettingDto>> setEncryptionSetting(@RequestBody EncryptionSettingDto dto)
        throws CryptographicConfigurationException, RepositoryAccessException, RepositoryNotAccessibleException
    {
        validateAdminRights("Change the current encryption setting.");
        EncryptionType currentEncryptionType = securityService.getCurrentEncryptionType();
        // Changing a setting needs an existing non-DEFAULT scheme; leaving DEFAULT is done through
        // POST.
        if (currentEncryptionType == EncryptionType.DEFAULT)
        {
            throw new CryptographicConfigurationException("Cannot change encryption setting while current setting is DEFAULT.");
        }

        // With no type in the body, the current type is kept, so an AES128 setting stays AES128
        // and only its passphrase changes.
        EncryptionType type = currentEncryptionType; // Default encryption type
        if (dto.getType() != null)
        {
            if (!ALLOWED_ENCRYPTION_TYPES.contains(dto.getType()))
            {
                throw new CryptographicConfigurationException("Unsupported encryption type " + dto.getType() + ".");
            }
            type = dto.getType();
        }

        // Unlike on creation, the old passphrase is passed along with the new one.
        EncryptionProperties properties = new EncryptionProperties(type, null, null, dto.getNewPassphrase(), dto.getOldPassphrase());
        igniteSecurityManager.updateEncryptionScheme(properties);
        return buildOkResponse(CurrentEncryptionSettingDto.getCryptographicConfigurationDto(securityService.getCryptographicConfiguration(parameterService)));
    }

    /**
     * Declared on this controller, so it handles this exception only for this controller's
     * handlers. It records the exception text under ENCRYPTION_VALIDATION_ERROR with ERROR
     * severity, then builds the bad request response.
     */
    @ExceptionHandler(CryptographicConfigurationException.class)
    public ResponseEntity<RestResponse<Void>> handleCryptographicConfigurationException(CryptographicConfigurationException e)
    {
        RestMessageHandler.addMessage(ExceptionCode.ENCRYPTION_VALIDATION_ERROR, e.getMessage(), MessageSeverity.ERROR);
        return buildBadRequestResponse();
    }
}
