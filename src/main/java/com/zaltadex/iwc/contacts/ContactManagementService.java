/*
 * Declares reads and saves for contacts and contact groups addressed by String ids, plus SNMP and
 * non-SNMP contact lists, a check for an existing contact object, and an email lookup for a set of
 * ids that can be limited to active contacts.
 */
package com.zaltadex.iwc.contacts;

import com.zaltadex.iwc.services.RepositoryAccessingService;

@Deprecated(since = "2022.1")
public interface ContactManagementService extends RepositoryAccessingService {
    public ContactGroup[] getContactGroups();
    
    public ContactGroup getContactGroupById(String groupID);
    
    public String saveContactGroup(ContactGroup contactGroup);
    
    public Contact[] getContacts();
    
    public Contact[] getContactsWithoutSNMP();
    
    public Contact[] getContactsWithSNMP();
    
    public Contact getContactById(String contactID);

    public Contact getContactByName(String contactName);
    
    public String saveContact(Contact contact);
    
    public boolean isExistingContactObject(String contactObjectName, String contactObjectId);
    
    public String[] getContactEmails(String[] contactIDs, boolean activeOnly);
}
