/*
 * Checks that ContactGroupController.editContact passes the service a group carrying the id from
 * its first argument instead of the id in the DTO, while the DTO's name is kept. A service stub
 * records each group it gets, and the controller's repository is a stub that answers true.
 */
package com.zaltadex.iwc.rest.internal.contacts;

import static com.zaltadex.test.ProxyStubs.proxy;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.rest.internal.contacts.model.ContactGroupDto;
import com.telletix.dpa.contact.management.domain.ContactGroup;
import com.telletix.dpa.contact.management.group.ContactGroupService;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ContactGroupControllerTest {

    @Test
    void theGroupOfThePathIsEditedWhateverIdTheBodyHolds() throws Exception {
        List<ContactGroup> edited = new ArrayList<>();
        // Each group the service receives is recorded in order and returned unchanged.
        ContactGroupService service = proxy(ContactGroupService.class, (method, args) -> {
            edited.add((ContactGroup) args[0]);
            return args[0];
        });
        ContactGroupController controller = new ContactGroupController(service) {
            @Override
            protected Repository getRepository() {
                // The repository stub answers true to every call, so any yes-or-no question the
                // controller asks of it is answered yes.
                return proxy(Repository.class, (method, args) -> true);
            }
        };

        controller.editContact(5, new ContactGroupDto(9, "on call", "night shift"));
        // A DTO with a null id and a null description still gets the id 6 from the first argument.
        controller.editContact(6, new ContactGroupDto(null, "day shift", null));

        assertEquals(5, edited.get(0).getId());
        assertEquals(6, edited.get(1).getId());
        assertEquals("on call", edited.get(0).getName());
    }
}
