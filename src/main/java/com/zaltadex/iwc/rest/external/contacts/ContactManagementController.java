/*
 * Exposes a Spring REST API under /contacts for managing four kinds of notification contact
 * (email, SNMP, webhook, and CNS served under /sns) and the contact groups they belong to. Every
 * handler first calls the inherited validateAdminRights with a short action label and then
 * delegates to an injected service. ContactManagementService handles listing, status changes and
 * deletion across all kinds, one ContactService per kind creates and edits, one notification
 * service per kind sends test messages, and ContactGroupService creates and edits groups. Create
 * and edit handlers convert the request DTO into a domain contact, resolve its group IDs through
 * convertGroupIdsToGroups, and pass the result to the typed service. Status, delete and group-edit
 * handlers check that the ID exists here, by loading full ID lists before calling the service.
 */
package com.zaltadex.iwc.rest.external.contacts;

import com.zaltadex.ignite.common.exceptions.DpaContextParameter;
import com.zaltadex.ignite.common.exceptions.DpaException;
import com.zaltadex.ignite.common.exceptions.ExceptionCode;
import com.zaltadex.ignite.common.exceptions.MessageSeverity;
import com.zaltadex.ignite.common.exceptions.ParameterType;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;
import com.zaltadex.iwc.rest.common.controllers.RepositoryRestController;
import com.zaltadex.iwc.rest.common.domain.response.RestResponse;
import com.zaltadex.iwc.rest.external.contacts.domain.CNSContactDto;
import com.zaltadex.iwc.rest.external.contacts.domain.EditContactGroupDto;
import com.zaltadex.iwc.rest.external.contacts.domain.EmailContactDto;
import com.zaltadex.iwc.rest.external.contacts.domain.MergedContactDto;
import com.zaltadex.iwc.rest.external.contacts.domain.SnmpContactDto;
import com.zaltadex.iwc.rest.external.contacts.domain.TestCNSContactDto;
import com.zaltadex.iwc.rest.external.contacts.domain.TestEmailContactDto;
import com.zaltadex.iwc.rest.external.contacts.domain.TestSnmpContactDto;
import com.zaltadex.iwc.rest.external.contacts.domain.TestWebhookContactDto;
import com.zaltadex.iwc.rest.external.contacts.domain.ViewContactGroupDto;
import com.zaltadex.iwc.rest.external.contacts.domain.WebhookContactDto;
import com.telletix.dpa.contact.management.ContactManagementService;
import com.telletix.dpa.contact.management.ContactService;
import com.telletix.dpa.contact.management.cns.domain.CNSContact;
import com.telletix.dpa.contact.management.domain.Contact;
import com.telletix.dpa.contact.management.domain.ContactGroup;
import com.telletix.dpa.contact.management.domain.ContactStatus;
import com.telletix.dpa.contact.management.email.domain.EmailContact;
import com.telletix.dpa.contact.management.group.ContactGroupService;
import com.telletix.dpa.contact.management.snmp.domain.SnmpContact;
import com.telletix.dpa.contact.management.webhook.domain.WebhookContact;
import com.telletix.dpa.notification.email.service.EmailNotificationService;
import com.telletix.dpa.notification.platformconnect.service.CNSNotificationService;
import com.telletix.dpa.notification.service.model.NotificationSendResultType;
import com.telletix.dpa.notification.snmp.service.SnmpNotificationService;
import com.telletix.dpa.notification.webhook.service.WebhookNotificationService;
import com.telletix.dpa.rest.HttpStatus;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.Authorization;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Handlers inherit validateAdminRights, buildOkResponse, buildCreatedResponse and retype from
 * RepositoryRestController. Every handler declares both repository exceptions, so repository
 * failures leave the handler without being caught here.
 */
@RestController
@RequestMapping("/contacts")
@Api(
        tags = "Contact management",
        description = "Management for email, SNMP and webhook contacts.",
        authorizations = @Authorization("Bearer")
)
public class ContactManagementController extends RepositoryRestController {

    /**
     * Serves operations that do not depend on contact kind: listing contacts and groups, setting
     * status, and deleting by ID. It is also the source of groups for convertGroupIdsToGroups and
     * getContactGroups.
     */
    private final ContactManagementService contactManagementService;
    /**
     * Each typed contact service is used only by the create and edit handlers of its kind. The
     * notification service of the same kind is used only by that kind's test-connection handler.
     */
    private final ContactService<EmailContact> emailContactService;
    private final EmailNotificationService emailNotificationService;
    private final ContactService<SnmpContact> snmpContactService;
    private final SnmpNotificationService snmpNotificationService;
    private final ContactService<WebhookContact> webhookContactService;
    private final WebhookNotificationService webhookNotificationService;
    /**
     * Used for creating and editing groups and for the existence check in editContactGroup. Group
     * listings elsewhere in this class come from contactManagementService instead.
     */
    private final ContactGroupService contactGroupService;
    private final ContactService<CNSContact> cnsContactService;
    private final CNSNotificationService cnsNotificationService;

    /**
     * The qualifiers pick beans by name, which is needed because the four ContactService
     * parameters share one raw type and differ only in their generic argument. The constructor
     * only stores the references.
     */
    @Autowired
    public ContactManagementController(ContactManagementService contactManagementService,
                                       @Qualifier("emailContactService") ContactService<EmailContact> emailContactService,
                                       @Qualifier("emailNotificationService") EmailNotificationService emailNotificationService,
                                       @Qualifier("snmpContactService") ContactService<SnmpContact> snmpContactService,
                                       @Qualifier("snmpNotificationService") SnmpNotificationService snmpNotificationService,
                                       @Qualifier("webhookContactService") ContactService<WebhookContact> webhookContactService,
                                       @Qualifier("webhookNotificationService") WebhookNotificationService webhookNotificationService,
                                       @Qualifier("contactGroupService") ContactGroupService contactGroupService,
                                       @Qualifier("cnsContactService") ContactService<CNSContact> cnsContactService,
                                       @Qualifier("cnsNotificationService") CNSNotificationService cnsNotificationService) {

        this.contactManagementService = contactManagementService;
        this.emailContactService = emailContactService;
        this.emailNotificationService = emailNotificationService;
        this.snmpContactService = snmpContactService;
        this.snmpNotificationService = snmpNotificationService;
        this.webhookContactService = webhookContactService;
        this.webhookNotificationService = webhookNotificationService;
        this.contactGroupService = contactGroupService;
        this.cnsContactService = cnsContactService;
        this.cnsNotificationService = cnsNotificationService;
    }

    /**
     * Maps each contact the service returns to a MergedContactDto and keeps the service's order.
     * An empty repository gives an empty list, not an error.
     */
    @GetMapping
    @ApiResponse(
            code = 200,
            message = "OK"
    )
    @ApiOperation(
            value = "Lists all available contacts."
    )
    public ResponseEntity<RestResponse<List<MergedContactDto>>> getContacts() throws RepositoryAccessException, RepositoryNotAccessibleException {

        this.validateAdminRights("List all contacts");
        return buildOkResponse(contactManagementService.getContacts()
                .stream()
                .map(MergedContactDto::of)
                .collect(Collectors.toList()));
    }

    /**
     * Uses the same mapping as the list-all overload. This method does not check the ID itself, so
     * an unknown ID gets whatever list the service returns for it.
     */
    @GetMapping("/{contactId}")
    @ApiResponse(
            code = 200,
            message = "OK"
    )
    @ApiOperation(
            value = "Lists contacts for selected contact ID. In case of group, multiple contacts are returned."
    )
    public ResponseEntity<RestResponse<List<MergedContactDto>>> getContacts(@PathVariable("contactId") int contactId) throws RepositoryAccessException, RepositoryNotAccessibleException {

        this.validateAdminRights("List all contacts by ID");
        return buildOkResponse(contactManagementService.getContacts(contactId)
                .stream()
                .map(MergedContactDto::of)
                .collect(Collectors.toList()));
    }

    /**
     * Accepts only IDs of individual contacts. The status request parameter is bound to the
     * ContactStatus enum before this method runs.
     */
    @PutMapping("/status/{contactId}")
    @ApiResponses(value = {
            @ApiResponse(
                    code = 200,
                    message = "OK"
            ),
            @ApiResponse(
                    code = 404,
                    message = "Contact with selected ID was not found"
            )
    })
    @ApiOperation(
            value = "Changes status of the contact."
    )
    public ResponseEntity<RestResponse<Boolean>> setContactsStatus(@PathVariable("contactId") int contactId,
                                                                   @RequestParam("status") ContactStatus status) throws RepositoryAccessException, RepositoryNotAccessibleException {

        this.validateAdminRights("Set contact status");
        // Loads every contact just to collect their IDs. Group IDs are not included, so a group ID
        // fails the check below even though deleteContact accepts one. Example: with contacts 3
        // and 5, a request for 4 finds no match and is answered NOT_FOUND.
        Set<Integer> contactIds = contactManagementService.getContacts()
                .stream()
                .map(Contact::getId)
                .collect(Collectors.toSet());
        if (!contactIds.contains(contactId)) {
            // The context parameter named id holds fixed text, not the requested number, so the
            // error does not echo the ID back.
            throw new DpaException(ExceptionCode.OBJECT_DOES_NOT_EXIST, MessageSeverity.ERROR, HttpStatus.NOT_FOUND)
                .addContextInfo(new DpaContextParameter("id", ParameterType.STRING, "Selected contact does not exist."));
        }
        // The single ID is wrapped in a list because setStatus takes a list, and the Boolean it
        // returns becomes the response body unchanged.
        return buildOkResponse(contactManagementService.setStatus(List.of(contactId), status));
    }

    @DeleteMapping("/{contactId}")
    @ApiResponses(value = {
            @ApiResponse(
                    code = 200,
                    message = "OK"
            ),
            @ApiResponse(
                    code = 404,
                    message = "Contact or contact group with selected ID was not found"
            )
    })
    @ApiOperation(
            value = "Removes contact regardless of type."
    )
    public ResponseEntity<RestResponse<Void>> deleteContact(@PathVariable("contactId") int contactId) throws RepositoryAccessException, RepositoryNotAccessibleException {

        this.validateAdminRights("Delete contact");
        // Joins contact IDs and group IDs so one endpoint can remove either kind, and the set
        // collapses an ID that appears in both. Example: with contacts {1, 2} and groups {2, 10},
        // the IDs 1, 2 and 10 pass, while 3 is answered NOT_FOUND.
        Set<Integer> contactIds = Stream.concat(
                        contactManagementService.getContacts()
                                .stream()
                                .map(Contact::getId),
                        contactManagementService.getContactGroups()
                                .stream()
                                .map(ContactGroup::getId)
                )
                .collect(Collectors.toSet());
        if (!contactIds.contains(contactId)) {
            throw new DpaException(ExceptionCode.OBJECT_DOES_NOT_EXIST, MessageSeverity.ERROR, HttpStatus.NOT_FOUND)
                .addContextInfo(new DpaContextParameter("id", ParameterType.STRING, "Selected contact or contact group does not exist."));
        }
        // deleteContacts receives the bare ID, and the controller does not tell it whether the ID
        // names a contact or a group.
        contactManagementService.deleteContacts(List.of(contactId));
        return buildOkResponse();
    }

    @PostMapping("/emails")
    @ApiResponses(value = {
            @ApiResponse(
                    code = 200,
                    message = "OK"
            ),
            @ApiResponse(
                    code = 409,
                    message = "Contact with specified name already exists"
            )
    })
    @ApiOperation(
            value = "Creates new email contact."
    )
    public ResponseEntity<RestResponse<Integer>> createEmailContact(@RequestBody EmailContactDto dto) throws RepositoryAccessException, RepositoryNotAccessibleException {

        this.validateAdminRights("Create email contact.");
        // Builds the contact without an ID and attaches the resolved groups before the service
        // call, so the contact is created together with its memberships. The Integer returned by
        // createContact becomes the response body.
        var emailContact = dto.toEmailContact();
        emailContact.addToGroups(convertGroupIdsToGroups(dto.getGroupMembership()));
        return buildCreatedResponse(emailContactService.createContact(emailContact));
    }

    @PutMapping("/emails/{contactId}")
    @ApiResponses(value = {
            @ApiResponse(
                    code = 200,
                    message = "OK"
            ),
            @ApiResponse(
                    code = 404,
                    message = "Contact with selected ID and type was not found"
            ),
            @ApiResponse(
                    code = 409,
                    message = "Contact with specified name already exists"
            )
    })
    @ApiOperation(
            value = "Edits email contact with specified contactId"
    )
    public ResponseEntity<RestResponse<Void>> editEmailContact(@PathVariable("contactId") @NotNull Integer contactId, @RequestBody @NotNull EmailContactDto dto) throws RepositoryAccessException, RepositoryNotAccessibleException {

        this.validateAdminRights("Edit email contact.");
        // The path ID goes into the DTO conversion. Unlike editContactGroup, this method does not
        // check that the contact exists.
        var emailContact = dto.toEmailContact(contactId);
        // Membership comes only from the request body. A missing groupMembership yields no groups,
        // and IDs of groups that do not exist are dropped without error.
        emailContact.addToGroups(convertGroupIdsToGroups(dto.getGroupMembership()));
        emailContactService.editContact(emailContact);
        return buildOkResponse();
    }

    @PostMapping("/emails/test-connection")
    @ApiResponse(
        code = 200,
        message = "OK"
    )
    @ApiOperation(
            value = "Sends testing email to the contact."
    )
    public ResponseEntity<RestResponse<String>> testEmailConnection(@RequestBody TestEmailContactDto dto) throws RepositoryAccessException, RepositoryNotAccessibleException {

        this.validateAdminRights("Test email contact connection.");
        // The test contact is built from the request body and never reaches emailContactService,
        // so this method stores nothing.
        var result = emailNotificationService.testService(dto.toEmailContact());
        // Both branches answer through buildOkResponse. A failed send shows only in the message
        // text, so clients must read the body, not the status, to tell success from failure.
        if (result.getSendResultType() == NotificationSendResultType.OK) {
            return buildOkResponse("Test email has been sent.");
        } else {
            return buildOkResponse(result.getSendResultMessage());
        }
    }

    @PostMapping("/snmp")
    @ApiResponses(value = {
            @ApiResponse(
                    code = 201,
                    message = "Created"
            ),
            @ApiResponse(
                    code = 409,
                    message = "Contact with specified name already exists"
            )
    })
    @ApiOperation(
            value = "Creates new SNMP contact."
    )
    public ResponseEntity<RestResponse<Integer>> createSnmpContact(@RequestBody SnmpContactDto dto) throws RepositoryAccessException, RepositoryNotAccessibleException {

        this.validateAdminRights("Create SNMP contact.");
        // Same order as email creation: build the contact without an ID, attach the resolved
        // groups, then create it and return the Integer from the service.
        var snmpContact = dto.toSnmpContact();
        snmpContact.addToGroups(convertGroupIdsToGroups(dto.getGroupMembership()));
        return buildCreatedResponse(snmpContactService.createContact(snmpContact));
    }

    @PutMapping("/snmp/{contactId}")
    @ApiResponses(value = {
            @ApiResponse(
                    code = 200,
                    message = "OK"
            ),
            @ApiResponse(
                    code = 404,
                    message = "Contact with selected ID and type was not found"
            ),
            @ApiResponse(
                    code = 409,
                    message = "Contact with specified name already exists"
            )
    })
    @ApiOperation(
            value = "Edits SNMP contact with specified contactId"
    )
    public ResponseEntity<RestResponse<Void>> editSnmpContact(@PathVariable("contactId") @NotNull Integer contactId, @RequestBody @NotNull SnmpContactDto dto) throws RepositoryAccessException, RepositoryNotAccessibleException {

        this.validateAdminRights("Edit SNMP contact.");
        // The contact is rebuilt with the path ID and the groups from the body, and no existence
        // check is made in this method.
        var snmpContact = dto.toSnmpContact(contactId);
        snmpContact.addToGroups(convertGroupIdsToGroups(dto.getGroupMembership()));
        snmpContactService.editContact(snmpContact);
        return buildOkResponse();
    }

    @PostMapping("/snmp/test-connection")
    @ApiResponse(
        code = 200,
        message = "OK"
    )
    @ApiOperation(
            value = "Sends testing SNMP trap to the contact."
    )
    public ResponseEntity<RestResponse<String>> testSnmpConnection(@RequestBody TestSnmpContactDto dto) throws RepositoryAccessException, RepositoryNotAccessibleException {

        this.validateAdminRights("Test snmp contact connection.");
        // The trap contact comes from the request body only and is not saved through
        // snmpContactService.
        var result = snmpNotificationService.testService(dto.toSnmpContact());
        // A failed trap send still goes through buildOkResponse; only the message text differs
        // from the success case.
        if (result.getSendResultType() == NotificationSendResultType.OK) {
            return buildOkResponse("Test SNMP trap has been sent.");
        } else {
            return buildOkResponse(result.getSendResultMessage());
        }
    }

    @PostMapping("/webhooks")
    @ApiResponses(value = {
            @ApiResponse(
                    code = 201,
                    message = "Created"
            ),
            @ApiResponse(
                    code = 409,
                    message = "Contact with specified name already exists"
            )
    })
    @ApiOperation(
            value = "Creates new webhook contact."
    )
    public ResponseEntity<RestResponse<Integer>> createWebhookContact(@RequestBody WebhookContactDto dto) throws RepositoryAccessException, RepositoryNotAccessibleException {

        this.validateAdminRights("Create webhook contact.");
        // Build, attach groups, create: the same sequence as the other contact kinds, with a null
        // groupMembership giving no groups.
        var webhookContact = dto.toWebhookContact();
        webhookContact.addToGroups(convertGroupIdsToGroups(dto.getGroupMembership()));
        return buildCreatedResponse(webhookContactService.createContact(webhookContact));
    }

    @PutMapping("/webhooks/{contactId}")
    @ApiResponses(value = {
            @ApiResponse(
                    code = 200,
                    message = "OK"
            ),
            @ApiResponse(
                    code = 404,
                    message = "Contact with selected ID and type was not found"
            ),
            @ApiResponse(
                    code = 409,
                    message = "Contact with specified name already exists"
            )
    })
    @ApiOperation(
            value = "Edits webhook contact with specified contactId"
    )
    public ResponseEntity<RestResponse<Void>> editWebhookContact(@PathVariable("contactId") @NotNull Integer contactId, @RequestBody @NotNull WebhookContactDto dto) throws RepositoryAccessException, RepositoryNotAccessibleException {

        this.validateAdminRights("Edit webhook contact.");
        // The path ID is carried into the rebuilt contact, and this method does not check that the
        // ID exists or that it names a webhook contact.
        var webhookContact = dto.toWebhookContact(contactId);
        webhookContact.addToGroups(convertGroupIdsToGroups(dto.getGroupMembership()));
        webhookContactService.editContact(webhookContact);
        return buildOkResponse();
    }

    @PostMapping("/webhooks/test-connection")
    @ApiResponse(
        code = 200,
        message = "OK"
    )
    @ApiOperation(
            value = "Sends testing webhook to the contact."
    )
    public ResponseEntity<RestResponse<String>> testWebhookConnection(@RequestBody TestWebhookContactDto dto) throws RepositoryAccessException, RepositoryNotAccessibleException {

        this.validateAdminRights("Test webhook contact connection.");
        // The webhook target comes from the request body alone; webhookContactService is not
        // involved, so nothing is stored.
        var result = webhookNotificationService.testService(dto.toWebhookContact());
        // Success and failure both go through buildOkResponse, and failure is visible only through
        // getSendResultMessage.
        if (result.getSendResultType() == NotificationSendResultType.OK) {
            return buildOkResponse("Test webhook has been sent.");
        } else {
            return buildOkResponse(result.getSendResultMessage());
        }
    }

    @GetMapping("/groups")
    @ApiResponse(
            code = 200,
            message = "OK"
    )
    @ApiOperation(
            value = "Lists all available contact groups."
    )
    public ResponseEntity<RestResponse<Collection<ViewContactGroupDto>>> getContactGroups() throws RepositoryAccessException, RepositoryNotAccessibleException {

        this.validateAdminRights("List all contact groups");
        // Groups are read from contactManagementService, not contactGroupService, and passed with
        // the ViewContactGroupDto::of mapper to the inherited retype helper.
        return buildOkResponse(retype(contactManagementService.getContactGroups(), ViewContactGroupDto::of));
    }

    @PostMapping("/groups")
    @ApiResponses(value = {
            @ApiResponse(
                    code = 201,
                    message = "Created"
            ),
            @ApiResponse(
                    code = 409,
                    message = "Contact with specified name already exists"
            )
    })
    @ApiOperation(
            value = "Creates new contact group."
    )
    public ResponseEntity<RestResponse<Integer>> createContactGroup(@RequestBody EditContactGroupDto dto) throws RepositoryAccessException, RepositoryNotAccessibleException {

        this.validateAdminRights("Create contact group.");
        // A missing assignedContacts list becomes List.of(), so createContactGroup never receives
        // null and the group starts with no members. The Integer returned by the service becomes
        // the response body.
        return buildCreatedResponse(contactGroupService.createContactGroup(dto.toContactGroup(), dto.getAssignedContacts() == null ? List.of() : dto.getAssignedContacts()));
    }

    @PutMapping("/groups/{groupId}")
    @ApiResponses(value = {
            @ApiResponse(
                    code = 200,
                    message = "OK"
            ),
            @ApiResponse(
                    code = 409,
                    message = "Contact with specified name already exists"
            )
    })
    @ApiOperation(
            value = "Edits contact group with specified groupId"
    )
    public ResponseEntity<RestResponse<Void>> editContactGroup(@PathVariable("groupId") @NotNull Integer groupId, @RequestBody @NotNull EditContactGroupDto dto) throws RepositoryAccessException, RepositoryNotAccessibleException {

        this.validateAdminRights("Edit contact group.");

        // Checks against contactGroupService's list, whereas convertGroupIdsToGroups and
        // deleteContact read groups from contactManagementService. Calling equals on the non-null
        // path ID means a group with a null ID simply fails to match. Example: with groups 2 and
        // 7, a request for 5 is answered NOT_FOUND.
        if (contactGroupService.getContactGroups().stream().noneMatch(group -> groupId.equals(group.getId()))) {
            throw new DpaException(ExceptionCode.OBJECT_DOES_NOT_EXIST, MessageSeverity.ERROR, HttpStatus.NOT_FOUND)
                .addContextInfo(new DpaContextParameter("id", ParameterType.STRING, "Selected contact group does not exist."));
        }
        // Uses the same null-to-empty rule as group creation, so leaving out assignedContacts
        // sends an empty list to editContactGroup rather than null.
        contactGroupService.editContactGroup(dto.toContactGroup(groupId), dto.getAssignedContacts() == null ? List.of() : dto.getAssignedContacts());
        return buildOkResponse();
    }

    /**
     * Turns the requested group IDs into ContactGroup objects by filtering the full group list.
     * Unknown IDs are dropped silently, repeated IDs collapse, and the result follows the
     * service's group order, not the request order. Example: IDs [7, 2, 99] against groups 2, 5
     * and 7 give groups 2 and 7. Every contact create and edit handler calls this before its
     * service call.
     */
    @NotNull
    private List<ContactGroup> convertGroupIdsToGroups(final List<Integer> groupIds) {
        // A request without groupMembership arrives as null. Returning an empty list here keeps
        // the contains call below from running on null and lets addToGroups receive no groups.
        if(groupIds == null) {
            return List.of();
        }

        // Each group costs one lookup in the requested list, so the work grows with the number of
        // groups times the number of requested IDs.
        return contactManagementService.getContactGroups().
                stream()
                .filter(group -> groupIds.contains(group.getId()))
                .collect(Collectors.toList());
    }

    @PostMapping("/sns")
    @ApiResponses(value = {
            @ApiResponse(
                    code = 201,
                    message = "Created"
            ),
            @ApiResponse(
                    code = 409,
                    message = "Contact with specified name already exists"
            )
    })
    @ApiOperation(
            value = "Creates new sns contact."
    )
    public ResponseEntity<RestResponse<Integer>> createSNSContact(@RequestBody CNSContactDto dto) throws RepositoryAccessException, RepositoryNotAccessibleException {

        this.validateAdminRights("Create sns contact.");
        // The /sns endpoints work with CNS domain types. Creation follows the same order as the
        // other kinds: convert the DTO, attach groups, create, and return the Integer result.
        var snsContact = dto.toCNSContact();
        snsContact.addToGroups(convertGroupIdsToGroups(dto.getGroupMembership()));
        return buildCreatedResponse(cnsContactService.createContact(snsContact));
    }

    @PutMapping("/sns/{contactId}")
    @ApiResponses(value = {
            @ApiResponse(
                    code = 200,
                    message = "OK"
            ),
            @ApiResponse(
                    code = 404,
                    message = "Contact with selected ID and type was not found"
            ),
            @ApiResponse(
                    code = 409,
                    message = "Contact with specified name already exists"
            )
    })
    @ApiOperation(
            value = "Edits sns contact with specified contactId"
    )
    public ResponseEntity<RestResponse<Void>> editSNSContact(@PathVariable("contactId") @NotNull Integer contactId, @RequestBody @NotNull CNSContactDto dto) throws RepositoryAccessException, RepositoryNotAccessibleException {

        this.validateAdminRights("Edit sns contact.");
        // The contact is rebuilt with the path ID and the groups from the body. As with the other
        // contact edits, this method does not check that the ID exists.
        var cnsContact = dto.toCNSContact(contactId);
        cnsContact.addToGroups(convertGroupIdsToGroups(dto.getGroupMembership()));
        cnsContactService.editContact(cnsContact);
        return buildOkResponse();
    }

    @PostMapping("/sns/test-connection")
    @ApiResponse(
        code = 200,
        message = "OK"
    )
    @ApiOperation(
            value = "Sends testing cns to the contact."
    )
    public ResponseEntity<RestResponse<String>> testSNSConnection(@RequestBody TestCNSContactDto dto) throws RepositoryAccessException, RepositoryNotAccessibleException {

        this.validateAdminRights("Test cns contact connection.");
        // The CNS test contact comes only from the request body and is not saved through
        // cnsContactService.
        var result = cnsNotificationService.testService(dto.toCNSContact());
        // Both outcomes go through buildOkResponse; on failure the body carries the service's
        // result message instead of the fixed success text.
        if (result.getSendResultType() == NotificationSendResultType.OK) {
            return buildOkResponse("Test sns has been sent.");
        } else {
            return buildOkResponse(result.getSendResultMessage());
        }
    }

}
