/*
 * Keeps a group's id, name, description and members, with each member id listed only once. Adding
 * and removing both find members by id through one linear scan. Groups sort by name, and the id
 * breaks ties.
 */
package com.zaltadex.iwc.contacts;

import java.util.ArrayList;
import java.util.List;

/**
 * A named group of contacts (CON_CONTACT rows of type "G", members in CON_CONTACT_GROUP). Groups
 * are ordered by name, then id.
 */
@Deprecated(since = "2022.1")
public class ContactGroup implements Comparable<ContactGroup> {
    private String id;
    private String name;
    private String description;
    private final List<Contact> contacts = new ArrayList<>();

    public ContactGroup() {
        this(null);
    }

    public ContactGroup(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Adds a member; a contact with the same id is only listed once.
     */
    public void addContact(Contact contact) {
        // A null contact is ignored. findContact never matches a null id, so a contact without an
        // id is added on every call.
        if (contact != null && findContact(contact.getId()) == null) {
            contacts.add(contact);
        }
    }

    public void removeContactById(String contactId) {
        Contact contact = findContact(contactId);
        if (contact != null) {
            contacts.remove(contact);
        }
    }

    public Contact[] getContacts() {
        // toArray fills a new array, so changing the returned array leaves the member list as it
        // is.
        return contacts.toArray(new Contact[0]);
    }

    private Contact findContact(String contactId) {
        for (Contact contact : contacts) {
            if (contact.getId() != null && contact.getId().equals(contactId)) {
                return contact;
            }
        }
        return null;
    }

    @Override
    public int compareTo(ContactGroup other) {
        // Two groups with the same name are ordered by their ids.
        int result = Contact.compareText(name, other.name);
        return result != 0 ? result : Contact.compareText(id, other.id);
    }

    @Override
    public String toString() {
        return "ContactGroup [id=" + id + ",name=" + name + ",contacts=" + contacts.size() + "]";
    }
}
