/*
 * Serves admin-only REST endpoints under /contacts/snmp for creating an SNMP contact, editing one
 * by ID, and testing a trap target without saving it. Every handler first calls the inherited
 * validateAdminRights. It then converts the SnmpContactDto into an SnmpContact and delegates to
 * one of the two injected services. The inherited builders turn the service result into the HTTP
 * response. Each request is handled on its own; no handler needs another to run first.
 */
package com.zaltadex.iwc.rest.internal.contacts;

import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;
import com.zaltadex.iwc.rest.common.controllers.RepositoryRestController;
import com.zaltadex.iwc.rest.common.domain.response.RestResponse;
import com.zaltadex.iwc.rest.internal.contacts.model.SnmpContactDto;
import com.telletix.dpa.contact.management.ContactService;
import com.telletix.dpa.contact.management.snmp.domain.SnmpContact;
import com.telletix.dpa.notification.service.model.NotificationSendResult;
import com.telletix.dpa.notification.service.model.NotificationSendResultType;
import com.telletix.dpa.notification.snmp.service.SnmpNotificationService;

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
 * Controller for snmp contacts.
 */
@RestController
@RequestMapping(value = "/contacts/snmp")
@Api(tags = {"Contacts SNMP Controller"}, description = " ")
public class SnmpContactController extends RepositoryRestController {

    // Bean selected by the snmpContactService qualifier; takes SnmpContact objects for create and
    // edit.
    private final ContactService<SnmpContact> snmpContactContactService;
    // Only testConnection uses it, to try a send to the given contact.
    private final SnmpNotificationService snmpNotificationService;

    /**
     * Initialize snmpContactController.
     */
    @Autowired
    public SnmpContactController(@Qualifier("snmpContactService") ContactService<SnmpContact> snmpContactContactService,
                                 @Qualifier("snmpNotificationService") SnmpNotificationService snmpNotificationService) {
        this.snmpContactContactService = snmpContactContactService;
        this.snmpNotificationService = snmpNotificationService;
    }

    /**
     * Create new contact and returns it's ID.
     *
     * @param snmpContact contact to be created.
     * @return ID of new contact.
     */
    @PostMapping
    public ResponseEntity<RestResponse<Integer>> createContact(@RequestBody SnmpContactDto snmpContact)
            throws RepositoryAccessException, RepositoryNotAccessibleException {
        // The rights check precedes conversion and the service call; its text describes the
        // action.
        validateAdminRights("Create SNMP contact.");
        // toSnmpContact() carries over host, port, community string, instructions, the body's own
        // ID (possibly null) and each group mapped to a ContactGroup.
        return buildCreatedResponse(snmpContactContactService.createContact(snmpContact.toSnmpContact()));
    }

    /**
     * Edit contact data, returns updated contact.
     *
     * @param contactId    ID of contact.
     * @param snmpContact contact data. ID is overwritten by one from path.
     * @return Updated contact.
     */
    @PutMapping("/{contactId}")
    public ResponseEntity<RestResponse<SnmpContactDto>> editContact(@PathVariable(value = "contactId") @NotNull Integer contactId,
                                                                    @RequestBody @NotNull SnmpContactDto snmpContact)
            throws RepositoryAccessException, RepositoryNotAccessibleException {
        validateAdminRights("Edit SNMP contact.");
        // The ID comes from the path, not the body: PUT /contacts/snmp/12 with body ID 5 edits
        // contact 12. The service's returned contact is converted back by SnmpContactDto.of.
        return buildOkResponse(SnmpContactDto.of(snmpContactContactService.editContact(snmpContact.toSnmpContact(contactId))));
    }

    /**
     * Test connection to given contact.
     *
     * @param contact contact to be tested.
     * @return information about successful test. Returns error message if it wasn't successful.
     */
    @PostMapping("/test-connection")
    public ResponseEntity<RestResponse<String>> testConnection(@RequestBody SnmpContactDto contact)
            throws RepositoryAccessException, RepositoryNotAccessibleException {
        validateAdminRights("Test snmp contact connection.");
        // Built from the request alone and not passed to the contact service, so a test stores
        // nothing.
        final NotificationSendResult result = snmpNotificationService.testService(contact.toSnmpContact());
        // An OK send type returns buildOkResponse() with no payload. Any other type still goes
        // through buildOkResponse, but carries the failure message as the body.
        return result.getSendResultType() == NotificationSendResultType.OK ? buildOkResponse() : buildOkResponse(result.getSendResultMessage());
    }
}
