/*
 * Exposes admin-only REST endpoints under /contacts/emails to create an email contact, edit one by
 * ID, and test delivery to a contact without storing it. Each handler calls the inherited
 * validateAdminRights first. It then turns the request EmailContactDto into an EmailContact,
 * passes that to one of the two injected services, and wraps the result with the inherited
 * response builders. The handlers share no state beyond those services, and none depends on
 * another having been called.
 */
package com.zaltadex.iwc.rest.internal.contacts;

import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;
import com.zaltadex.iwc.rest.common.controllers.RepositoryRestController;
import com.zaltadex.iwc.rest.common.domain.response.RestResponse;
import com.zaltadex.iwc.rest.internal.contacts.model.EmailContactDto;
import com.telletix.dpa.contact.management.ContactService;
import com.telletix.dpa.contact.management.email.domain.EmailContact;
import com.telletix.dpa.notification.email.service.EmailNotificationService;
import com.telletix.dpa.notification.service.model.NotificationSendResult;
import com.telletix.dpa.notification.service.model.NotificationSendResultType;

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
 * Controller for email contacts.
 */
@RestController
@RequestMapping(value = "/contacts/emails")
@Api(tags = {"Contacts Email Controller"}, description = " ")
public class EmailContactController extends RepositoryRestController {

    // Chosen by the emailContactService qualifier; receives create and edit requests as
    // EmailContact objects.
    private final ContactService<EmailContact> emailContactContactService;
    // Used only by testConnection, to try a send to a contact built from the request.
    private final EmailNotificationService emailNotificationService;

    /**
     * Initialize EmailContactController.
     */
    @Autowired
    public EmailContactController(@Qualifier("emailContactService") ContactService<EmailContact> emailContactContactService,
                                  @Qualifier("emailNotificationService") EmailNotificationService emailNotificationService) {
        this.emailContactContactService = emailContactContactService;
        this.emailNotificationService = emailNotificationService;
    }

    /**
     * Create new contact and returns it's ID.
     *
     * @param emailContact contact to be created.
     * @return ID of new contact.
     */
    @PostMapping
    public ResponseEntity<RestResponse<Integer>> createContact(@RequestBody EmailContactDto emailContact)
            throws RepositoryAccessException, RepositoryNotAccessibleException {
        // Runs before any conversion or service call; the text names the action being attempted.
        validateAdminRights("Create email contact.");
        // toEmailContact() keeps whatever ID the body carries, which the DTO treats as null for a
        // new contact, and maps each group DTO to a ContactGroup.
        return buildCreatedResponse(emailContactContactService.createContact(emailContact.toEmailContact()));
    }

    /**
     * Edit contact data, returns updated contact.
     *
     * @param contactId    ID of contact.
     * @param emailContact contact data. ID is overwritten by one from path.
     * @return Updated contact.
     */
    @PutMapping("/{contactId}")
    public ResponseEntity<RestResponse<EmailContactDto>> editContact(@PathVariable(value = "contactId") @NotNull Integer contactId,
                                                                     @RequestBody @NotNull EmailContactDto emailContact)
            throws RepositoryAccessException, RepositoryNotAccessibleException {
        validateAdminRights("Edit email contact.");
        // The path ID replaces the body ID: PUT /contacts/emails/7 with body ID 3 builds an
        // EmailContact with ID 7. The returned contact goes back through EmailContactDto.of, which
        // rebuilds its groups with ContactGroupDto.of.
        return buildOkResponse(EmailContactDto.of(emailContactContactService.editContact(emailContact.toEmailContact(contactId))));
    }

    /**
     * Test connection to given contact.
     *
     * @param contact contact to be tested.
     * @return information about successful test. Returns error message if it wasn't successful.
     */
    @PostMapping("/test-connection")
    public ResponseEntity<RestResponse<String>> testConnection(@RequestBody EmailContactDto contact)
            throws RepositoryAccessException, RepositoryNotAccessibleException {
        validateAdminRights("Test email contact connection.");
        // The contact goes straight to the test and is never handed to the contact service, so
        // nothing here stores it.
        final NotificationSendResult result = emailNotificationService.testService(contact.toEmailContact());
        // Both outcomes use buildOkResponse: an OK send type gives no payload, any other type
        // carries the send-result message, so callers tell them apart by the body.
        return result.getSendResultType() == NotificationSendResultType.OK ? buildOkResponse() : buildOkResponse(result.getSendResultMessage());
    }
}
