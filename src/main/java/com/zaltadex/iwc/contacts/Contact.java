/*
 * Models a contact that can belong to several groups and sorts by name, then id. Group membership
 * is kept in an internal list that callers change only through addToGroup and removeGroupById,
 * both matching groups by id via findGroup.
 */
package com.zaltadex.iwc.contacts;

import java.util.ArrayList;
import java.util.List;

/**
 * An e-mail contact of the old contact management (CON_CONTACT with CON_CONTACT_EMAIL), and the
 * base of the SNMP and webhook contacts. Contacts are ordered by name, then id.
 */
@Deprecated(since = "2022.1")
public class Contact implements Comparable<Contact> {
    private String id;
    private String name;
    private String description;
    private String email;
    /**
     * A newly built contact is active until setActive(false) is called.
     */
    private boolean active = true;
    private final List<ContactGroup> groups = new ArrayList<>();

    /**
     * Leaves the id null until setId is called.
     */
    public Contact() {
        this(null);
    }

    public Contact(String id) {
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

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * True for subclass instances, so callers can branch without casting.
     */
    public boolean isSnmpContact() {
        return this instanceof SNMPContact;
    }

    public boolean isWebhookContact() {
        return this instanceof WebhookContact;
    }

    /**
     * Adds the contact to the group; a group with the same id is only listed once.
     */
    public void addToGroup(ContactGroup group) {
        // A null group is ignored. A group whose id is null is never found by findGroup, so such a
        // group is added on every call.
        if (group != null && findGroup(group.getId()) == null) {
            groups.add(group);
        }
    }

    public void removeGroupById(String groupId) {
        // Passing null removes nothing, since findGroup skips groups without an id.
        ContactGroup group = findGroup(groupId);
        if (group != null) {
            groups.remove(group);
        }
    }

    public ContactGroup[] getGroups() {
        // Returns a new array each call, so changing it leaves the contact's groups untouched.
        return groups.toArray(new ContactGroup[0]);
    }

    private ContactGroup findGroup(String groupId) {
        for (ContactGroup group : groups) {
            if (group.getId() != null && group.getId().equals(groupId)) {
                return group;
            }
        }
        return null;
    }

    @Override
    public int compareTo(Contact other) {
        int result = compareText(name, other.name);
        return result != 0 ? result : compareText(id, other.id);
    }

    /**
     * Nulls sort first. Case is ignored at first and only breaks ties: "Alice" and "alice" compare
     * equal ignoring case, then 'A' (65) before 'a' (97) puts "Alice" first.
     */
    static int compareText(String a, String b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        int result = a.compareToIgnoreCase(b);
        return result != 0 ? result : a.compareTo(b);
    }

    @Override
    public String toString() {
        return "Contact [id=" + id + ",name=" + name + ",email=" + email + ",active=" + active + "]";
    }
}
