/*
 * Admin-only REST endpoints under /contacts for listing contacts and contact groups, bulk status
 * changes and bulk deletion, all delegated to ContactManagementService. Listed contacts are mapped
 * with ContactDto.of, and groups go through the base controller's retype helper with
 * ContactGroupDto.of. The status endpoint first reads all contacts to find requested ids that do
 * not exist. It attaches an informational message naming them, yet still passes the full id list
 * to setStatus.
 */
package com.zaltadex.iwc.rest.internal.contacts;

import com.zaltadex.ignite.common.exceptions.DpaContextParameter;
import com.zaltadex.ignite.common.exceptions.ExceptionCode;
import com.zaltadex.ignite.common.exceptions.MessageSeverity;
import com.zaltadex.ignite.common.exceptions.ParameterType;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;
import com.zaltadex.iwc.rest.common.RestMessageHandler;
import com.zaltadex.iwc.rest.common.controllers.RepositoryRestController;
import com.zaltadex.iwc.rest.common.domain.response.RestResponse;
import com.zaltadex.iwc.rest.internal.contacts.model.ContactDto;
import com.zaltadex.iwc.rest.internal.contacts.model.ContactGroupDto;
import com.telletix.dpa.contact.management.ContactManagementService;
import com.telletix.dpa.contact.management.domain.Contact;
import com.telletix.dpa.contact.management.domain.ContactStatus;

import io.swagger.annotations.Api;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/contacts")
@Api(tags = "Contacts management Controller", description = " ")
public class ContactManagementController extends RepositoryRestController {

    private final ContactManagementService contactManagementService;

    @Autowired
    public ContactManagementController(ContactManagementService contactManagementService) {
        this.contactManagementService = contactManagementService;
    }

    @GetMapping
    public ResponseEntity<RestResponse<List<ContactDto>>> getSanitizedContacts() throws RepositoryAccessException, RepositoryNotAccessibleException {
        validateAdminRights("List all contacts with sanitized content");
        // Builds a mutable list with one ContactDto per contact the service returns.
        List<ContactDto> sanitizedContacts = contactManagementService.getContacts().stream()
                .map(ContactDto::of)
                .collect(Collectors.toList());
        return buildOkResponse(sanitizedContacts);
    }

    @GetMapping("/groups")
    public ResponseEntity<RestResponse<Collection<ContactGroupDto>>> getContactGroups() throws RepositoryAccessException, RepositoryNotAccessibleException {
        validateAdminRights("List all contact groups");
        // retype from the base controller is given the group collection and ContactGroupDto::of as
        // the mapping.
        return buildOkResponse(retype(contactManagementService.getContactGroups(), ContactGroupDto::of));
    }

    @PutMapping("/status")
    public ResponseEntity<RestResponse<Boolean>> setContactsStatus(@RequestBody @NotNull List<Integer> ids, @RequestParam("status") ContactStatus status) throws RepositoryAccessException, RepositoryNotAccessibleException {
        validateAdminRights("Set contact status");
        // Every contact is loaded only to collect its id. Because existingIds is a List, each
        // contains call scans it, e.g. 10 requested ids against 500 contacts means up to 5,000
        // comparisons.
        var existingIds = contactManagementService.getContacts().stream().map(Contact::getId).collect(Collectors.toList());
        // Keeps request order and duplicates: requested ids [3, 9, 9] against existing [1, 3] give
        // missingIds [9, 9].
        var missingIds = ids.stream().filter(id -> !existingIds.contains(id)).collect(Collectors.toList());
        // Missing ids only add an INFO-severity message through RestMessageHandler; the request is
        // not rejected.
        if (!missingIds.isEmpty()) {
            RestMessageHandler.addMessage(
                    ExceptionCode.OBJECTS_WITH_ID_NOT_EXIST,
                    MessageSeverity.INFO,
                    new DpaContextParameter("id", ParameterType.ARRAY, missingIds));
        }
        // setStatus receives the original list, missing ids included, and its Boolean becomes the
        // response payload.
        return buildOkResponse(contactManagementService.setStatus(ids, status));
    }

    @DeleteMapping
    public ResponseEntity<RestResponse<List<ContactDto>>> deleteContacts(@RequestBody @NotNull List<Integer> ids) throws RepositoryAccessException, RepositoryNotAccessibleException {
        validateAdminRights("Delete contacts");
        // Nothing from deleteContacts is used, and the response is built without a payload.
        contactManagementService.deleteContacts(ids);
        return buildOkResponse();
    }
}
