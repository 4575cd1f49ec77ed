/*
 * Admin-only REST endpoints under /contacts/groups that create and edit contact groups through the
 * injected ContactGroupService. Both handlers check admin rights first. They then pass the group
 * data together with the assigned-contact list, replacing a null list with an empty immutable one,
 * so the service always receives a non-null collection.
 */
package com.zaltadex.iwc.rest.internal.contacts;

import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;
import com.zaltadex.iwc.rest.common.controllers.RepositoryRestController;
import com.zaltadex.iwc.rest.common.domain.response.RestResponse;
import com.zaltadex.iwc.rest.internal.contacts.model.ContactGroupDto;
import com.telletix.dpa.contact.management.domain.ContactGroup;
import com.telletix.dpa.contact.management.group.ContactGroupService;

import io.swagger.annotations.Api;

import java.util.List;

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

@RestController
@RequestMapping("/contacts/groups")
@Api(tags = "Contacts Groups Controller", description = " ")
public class ContactGroupController extends RepositoryRestController {

    /**
     * Injected by the contactGroupService qualifier; the only collaborator of this controller.
     */
    private final ContactGroupService contactGroupService;

    @Autowired
    public ContactGroupController(
            @Qualifier("contactGroupService") ContactGroupService contactGroupService) {
        this.contactGroupService = contactGroupService;
    }

    @PostMapping
    public ResponseEntity<RestResponse<Integer>> createContactGroup(@RequestBody ContactGroupDto contactGroupDto) throws RepositoryAccessException, RepositoryNotAccessibleException {
        validateAdminRights("Create contact group.");
        // Responds with the created status and the Integer returned by createContactGroup. A
        // request without assignedContacts is sent as List.of(), an empty immutable list, rather
        // than null.
        return buildCreatedResponse(
                contactGroupService.createContactGroup(
                        contactGroupDto.toContactGroup(),
                        contactGroupDto.getAssignedContacts() == null ? List.of() : contactGroupDto.getAssignedContacts()));
    }

    /**
     * The group that is edited is the one the contactId path variable names; an id in the request
     * body is not used.
     */
    @PutMapping("/{contactId}")
    public ResponseEntity<RestResponse<ContactGroupDto>> editContact(@PathVariable(value = "contactId") @NotNull Integer contactId, @RequestBody @NotNull ContactGroupDto contactGroupDto) throws RepositoryAccessException, RepositoryNotAccessibleException {
        validateAdminRights("Edit contact group.");

        // The group is rebuilt from just three values: the path id, the name and the description.
        // Other DTO fields reach the service only through the assigned-contact list, which falls
        // back to List.of() when null.
        var editedContactGroup = contactGroupService.editContactGroup(
                new ContactGroup(contactId, contactGroupDto.getName(), contactGroupDto.getDescription()),
                contactGroupDto.getAssignedContacts() == null ? List.of() : contactGroupDto.getAssignedContacts());
        // The response is built from the group the service returns, via ContactGroupDto.of.
        return buildOkResponse(ContactGroupDto.of(editedContactGroup));
    }
}
