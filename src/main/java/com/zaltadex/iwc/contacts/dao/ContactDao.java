package com.zaltadex.iwc.contacts.dao;

import com.zaltadex.iwc.contacts.Contact;
import com.zaltadex.iwc.contacts.ContactGroup;
import com.zaltadex.iwc.core.dao.RepositoryAccessingDao;

/**
 * DAO to provide persistence to contact/group objects in the repository.
 * 
 * @deprecated
 */
@Deprecated(since = "2022.1")
public interface ContactDao extends RepositoryAccessingDao {

	/** Get a list of all groups. */
	ContactGroup[] getContactGroups(String userId);

	/** Get a list of all contacts. */
	Contact[] getContacts(String userId);

	/** Get a single contact object which has the specified name. */
	Contact getContactByName(String name);

	/** Generate the next contact ID. */
	String getNextContactId();

	/**
	 * Returns true when the name is already taken by a contact other than the given id; a null id
	 * means a new contact, so any row with that name counts as a clash.
	 */
	boolean isExistingContactObject(String contactName, String id);

	/* Editing one object at a time */

	/** Save a new or existing contact. */
	void saveContact(Contact contact);

	/** Save a new or existing contact group. */
	void saveContactGroup(ContactGroup group);
}
