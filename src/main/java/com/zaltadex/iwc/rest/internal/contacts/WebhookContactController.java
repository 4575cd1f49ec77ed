/*
 * Provides admin-only REST endpoints under /contacts/webhooks that create a webhook contact, edit
 * one by ID, and test a webhook target without persisting it. Each handler begins with the
 * inherited validateAdminRights check. It converts the WebhookContactDto with toWebhookContact and
 * calls one of the two injected services. The result is returned through the inherited response
 * builders. The handlers are independent of one another and share only the injected services.
 */
package com.zaltadex.iwc.rest.internal.contacts;

import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;
import com.zaltadex.iwc.rest.common.controllers.RepositoryRestController;
import com.zaltadex.iwc.rest.common.domain.response.RestResponse;
import com.zaltadex.iwc.rest.internal.contacts.model.WebhookContactDto;
import com.telletix.dpa.contact.management.ContactService;
import com.telletix.dpa.contact.management.webhook.domain.WebhookContact;
import com.telletix.dpa.notification.service.model.NotificationSendResult;
import com.telletix.dpa.notification.service.model.NotificationSendResultType;
import com.telletix.dpa.notification.webhook.service.WebhookNotificationService;

import io.swagger.annotations.Api;

import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Controller for webhook contacts.
 */
@RestController
@RequestMapping(value = "/contacts/webhooks")
@Api(tags = {"Contacts Webhook Controller"}, description = " ")
public class WebhookContactController extends RepositoryRestController {

    // Selected by the webhookContactService qualifier; receives WebhookContact objects for create
    // and edit.
    private final ContactService<WebhookContact> webhookContactService;
    // Used solely by testConnection, to attempt a send to the posted contact.
    private final WebhookNotificationService webhookNotificationService;

    /**
     * Initialize WebhookContactController.
     */
    @Autowired
    public WebhookContactController(@Qualifier("webhookContactService") ContactService<WebhookContact> webhookContactService,
                                    @Qualifier("webhookNotificationService") WebhookNotificationService webhookNotificationService) {
        this.webhookContactService = webhookContactService;
        this.webhookNotificationService = webhookNotificationService;
    }

    /**
     * Create new contact and returns it's ID.
     *
     * @param snmpContact contact to be created.
     * @return ID of new contact.
     */
    @PostMapping
    public ResponseEntity<RestResponse<Integer>> createContact(@RequestBody WebhookContactDto snmpContact)
            throws RepositoryAccessException, RepositoryNotAccessibleException {
        // Checked first, so conversion and the service call come only after it; the string labels
        // the attempted action.
        validateAdminRights("Create webhook contact.");
        // The no-argument conversion keeps the ID sent in the body, so a new contact is expected
        // to arrive without one.
        return buildCreatedResponse(webhookContactService.createContact(snmpContact.toWebhookContact()));
    }

    /**
     * Edit contact data, returns updated contact.
     *
     * @param contactId    ID of contact.
     * @param snmpContact contact data. ID is overwritten by one from path.
     * @return Updated contact.
     */
    @PutMapping("/{contactId}")
    public ResponseEntity<RestResponse<WebhookContactDto>> editContact(@PathVariable(value = "contactId") @NotNull Integer contactId,
                                                                       @RequestBody @NotNull WebhookContactDto snmpContact)
            throws RepositoryAccessException, RepositoryNotAccessibleException {
        validateAdminRights("Edit webhook contact.");
        // The path ID is passed to toWebhookContact, so it wins over any body ID: PUT
        // /contacts/webhooks/4 with body ID 9 edits contact 4. The result is mapped back with
        // WebhookContactDto.of.
        return buildOkResponse(WebhookContactDto.of(webhookContactService.editContact(snmpContact.toWebhookContact(contactId))));
    }

    /**
     * Test connection to given contact.
     *
     * @param contact contact to be tested.
     * @return information about successful test. Returns error message if it wasn't successful.
     */
    @PostMapping("/test-connection")
    public ResponseEntity<RestResponse<String>> testConnection(@RequestBody WebhookContactDto contact)
            throws RepositoryAccessException, RepositoryNotAccessibleException {
        validateAdminRights("Test webhook contact connection.");
        // The contact exists only for this call; it is not handed to the contact service.
        final NotificationSendResult result = webhookNotificationService.testService(contact.toWebhookContact());
        // The send type decides the body: OK gives an empty buildOkResponse(), anything else gives
        // buildOkResponse carrying the result message, so both arrive through the same builder.
        return result.getSendResultType() == NotificationSendResultType.OK ? buildOkResponse() : buildOkResponse(result.getSendResultMessage());
    }
}
