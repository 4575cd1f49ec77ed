/*
 * Admin-only REST endpoints under /contacts/sns that create and edit CNS contacts, test a
 * contact's notification connection and list CNS channels. Each handler checks admin rights
 * through the base controller, then converts between CnsContactDto and the CNSContact domain type.
 * It then calls one of two injected services: the contact service for create and edit, and the
 * notification service for the connection test and channel lookup. No state is kept between
 * requests beyond these two references.
 */
package com.zaltadex.iwc.rest.internal.contacts;

import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;
import com.zaltadex.iwc.rest.common.controllers.RepositoryRestController;
import com.zaltadex.iwc.rest.common.domain.response.RestResponse;
import com.zaltadex.iwc.rest.internal.contacts.model.CnsContactDto;
import com.zaltadex.iwc.rest.internal.platformconnect.domain.CNSChannelDto;
import com.telletix.dpa.contact.management.ContactService;
import com.telletix.dpa.contact.management.cns.domain.CNSContact;
import com.telletix.dpa.notification.platformconnect.service.CNSNotificationService;
import com.telletix.dpa.notification.service.model.NotificationSendResult;
import com.telletix.dpa.notification.service.model.NotificationSendResultType;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/contacts/sns")
@Api(tags = "Contacts SNS Controller", description = " ")
public class CNSContactController extends RepositoryRestController {

    private final ContactService<CNSContact> cnsContactService;
    private final CNSNotificationService cnsNotificationService;

    /**
     * The qualifiers select beans by name, so the contact service bound here is the one registered
     * as cnsContactService even if other ContactService beans exist.
     */
    @Autowired
    public CNSContactController(
            @Qualifier("cnsContactService") ContactService<CNSContact> cnsContactService,
            @Qualifier("cnsNotificationService") CNSNotificationService cnsNotificationService) {
        this.cnsContactService = cnsContactService;
        this.cnsNotificationService = cnsNotificationService;
    }

    @PostMapping
    public ResponseEntity<RestResponse<Integer>> createContact(@RequestBody CnsContactDto cnsContactDto) throws RepositoryAccessException, RepositoryNotAccessibleException {
        validateAdminRights("Create cns contact.");
        // Responds with the created status and whatever Integer createContact returns.
        return buildCreatedResponse(cnsContactService.createContact(cnsContactDto.toCnsContact()));
    }

    @PutMapping("/{contactId}")
    public ResponseEntity<RestResponse<CnsContactDto>> editContact(@PathVariable(value = "contactId") @NotNull Integer contactId, @RequestBody @NotNull CnsContactDto cnsContactDto) throws RepositoryAccessException, RepositoryNotAccessibleException {
        validateAdminRights("Edit cns contact.");
        CNSContact editedCNSContact = cnsContactService.editContact(cnsContactDto.toCnsContact(contactId));
        return buildOkResponse(CnsContactDto.of(editedCNSContact));
    }

    @PostMapping("/test-connection")
    public ResponseEntity<RestResponse<String>> testConnection(@RequestBody CnsContactDto cnsContactDto) throws RepositoryAccessException, RepositoryNotAccessibleException {
        validateAdminRights("Test sns contact connection.");

        // The request's contact is only converted and handed to testService; this handler makes no
        // create or edit call. On an OK result the no-argument buildOkResponse is used. Any other
        // result type returns the send-result message as payload, still through buildOkResponse,
        // so callers must read the body to see a failed test.
        NotificationSendResult sendResult = cnsNotificationService.testService(cnsContactDto.toCnsContact());
        return sendResult.getSendResultType() == NotificationSendResultType.OK
                ? buildOkResponse()
                : buildOkResponse(sendResult.getSendResultMessage());
    }

    @ApiOperation(value = "Fetches cns channel details")
    @ApiResponses(value = {
            @ApiResponse(code = 200,
                    message = "OK"),
            @ApiResponse(code = 400,
                    message = "An error occurred"),
            @ApiResponse(code = 403,
                    message = "You are not authorized to perform this action")
    })
    @GetMapping("/cns-channels")
    public ResponseEntity<RestResponse<List<CNSChannelDto>>> getCNSChannels() throws RepositoryAccessException, RepositoryNotAccessibleException {
        validateAdminRights("Get cns channels");

        // Collected with Collectors.toList, unlike the unmodifiable lists used by the certificate
        // endpoints.
        List<CNSChannelDto> CNSChannels = cnsNotificationService.getCNSChannels().stream()
                .map(CNSChannelDto::of)
                .collect(Collectors.toList());
        return buildOkResponse(CNSChannels);
    }
}
