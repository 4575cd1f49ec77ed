/*
 * Reads and writes contacts and contact groups in the CON_CONTACT table and its side tables
 * through Spring's JDBC template. Plain, SNMP and webhook contacts and groups share CON_CONTACT
 * and differ by a one-letter TYPE code, with email and SNMP details in their own tables.
 * CON_CONTACT_GROUP links a contact ID to a group ID in PARENTID. Reads load that link table, the
 * groups and the contacts separately, then wire each group and contact to each other in memory.
 * Saves first decide between update and insert by checking whether the ID already exists, then
 * rebuild the link rows for the saved object.
 */
package com.zaltadex.iwc.contacts.dao;

import com.zaltadex.iwc.contacts.Contact;
import com.zaltadex.iwc.contacts.ContactGroup;
import com.zaltadex.iwc.contacts.SNMPContact;
import com.zaltadex.iwc.contacts.WebhookContact;
import com.zaltadex.iwc.core.dao.AbstractRepositoryDao;
import com.zaltadex.iwc.core.dao.KeyGeneratorDao;
import com.telletix.dpa.core.utils.SpringJdbcUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.intellij.lang.annotations.Language;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.RowMapper;

/**
 * Implementation of <code>ContactDao</code> using JDBC and Spring
 * 
 * @deprecated
 */
@Deprecated(since = "2022.1")
public class ContactDaoImpl extends AbstractRepositoryDao implements ContactDao {

	/**
	 * TYPE codes stored in CON_CONTACT; mapContact switches on the same literals and groups use
	 * "G", so a change here must be matched there.
	 */
	private static final String SNMP_TYPE = "S";
	private static final String WEBHOOK_TYPE = "W";
	private static final String CONTACT_TYPE = "C";

	/*
	 * SQL query text
	 */

	@Language("SQL")
	private static final String SQL_GET_EXISTING_CONTACT =
		"select count(*) from CON_CONTACT "
			+ "where CONTACTNAME=?";
	/**
	 * Reads only ID and name, enough for the name clash check in isExistingContactObject.
	 */
	private static final String SQL_GET_CONTACT_BY_NAME =
		"select ID,CONTACTNAME from CON_CONTACT "
			+ "where CONTACTNAME=?";
	/**
	 * Left joins keep every CON_CONTACT row, with the columns of the tables that do not apply to
	 * its type left null. Callers append their own where clause, so this text must end without
	 * one.
	 */
	@Language("SQL")
	private static final String SQL_GET_CONTACTS =
		"select c.ID as ID,DESCR,CONTACTNAME,EMAIL,STATUS,TYPE,"
		+ "SNMPHOST,SNMPPORT,SNMPCOMMSTRING,SNMPINSTRUCTIONS,"
			+ "SERVICE_NAME,ADDRESS " + "from CON_CONTACT c " + "left join CON_CONTACT_EMAIL e on c.ID = e.ID "
			+ "left join CON_CONTACT_SNMP s on c.ID = s.ID " + "left join CON_CONTACT_WEBHOOK w on c.ID = w.ID";
	/**
	 * Also used for groups, with TYPE set to "G" and STATUS fixed at "A".
	 */
	private static final String SQL_INSERT_CONTACT =
		"insert into CON_CONTACT (ID,DESCR,CONTACTNAME,STATUS,TYPE) VALUES(?,?,?,?,?)";
	private static final String SQL_INSERT_CONTACT_EMAIL =
		"insert into CON_CONTACT_EMAIL (ID,EMAIL) VALUES(?,?)";
	private static final String SQL_INSERT_CONTACT_SNMP =
		"insert into CON_CONTACT_SNMP (ID,SNMPHOST,SNMPPORT,SNMPCOMMSTRING,SNMPINSTRUCTIONS) VALUES(?,?,?,?,?)";
	private static final String SQL_UPDATE_CONTACT =
		"update CON_CONTACT set DESCR=?,CONTACTNAME=?,STATUS=?,TYPE=? where ID=?";
	private static final String SQL_UPDATE_CONTACT_EMAIL =
		"update CON_CONTACT_EMAIL set EMAIL=? where ID=?";
	private static final String SQL_UPDATE_CONTACT_SNMP =
		"update CON_CONTACT_SNMP set SNMPHOST=?,SNMPPORT=?,SNMPCOMMSTRING=?,SNMPINSTRUCTIONS=? where ID=?";

	/**
	 * Injected by setter; getNextContactId dereferences it, so it must be set before that call.
	 */
	private KeyGeneratorDao keyGeneratorDao;

	public void setKeyGeneratorDao(KeyGeneratorDao keyGeneratorDao) {
		this.keyGeneratorDao = keyGeneratorDao;
	}

	/*
	 * Methods to handle contact group mappings
	 */

	private void deleteContactFromGroupById(String id) {
		// Removes every group link of one contact, since ID holds the contact's ID in the link
		// table.
		getJdbcTemplate().update("delete from CON_CONTACT_GROUP where ID=?", new Object[] { id });
	}

	private void deleteContactFromGroupByParentId(String id) {
		// Removes every member link of one group, since PARENTID holds the group's ID.
		getJdbcTemplate().update("delete from CON_CONTACT_GROUP where PARENTID=?", new Object[] { id });
	}

	/**
	 * Loads the whole link table at once; the read methods then filter it in memory rather than
	 * query once per object.
	 */
	private List<ContactGroupMapping> getContactGroupMappingList() {
		String sql = "select ID,PARENTID from CON_CONTACT_GROUP";
		RowMapper<ContactGroupMapping> rowMapper = new RowMapper<>() {
			public ContactGroupMapping mapRow(ResultSet resultSet, int i) throws SQLException {
				return new ContactGroupMapping(resultSet.getString("ID"),
						resultSet.getString("PARENTID"));
			}
		};
		return getJdbcTemplate().query(sql, rowMapper);
	}

	/**
	 * Linear scan over all mappings; returns an empty array when the group has no members.
	 */
	private String[] getContactIdsForGroup(List<ContactGroupMapping> mappings, String groupId) {
		List<String> ids = new ArrayList<>();
		for (ContactGroupMapping mapping : mappings) {
			String id = mapping.getGroupId();
			if (id.equals(groupId)) {
				ids.add(mapping.getContactId());
			}
		}
		return ids.toArray(new String[ids.size()]);
	}

	/**
	 * Mirror of getContactIdsForGroup, collecting the group IDs a contact belongs to.
	 */
	private String[] getGroupIdsForContact(List<ContactGroupMapping> mappings, String contactId) {
		List<String> ids = new ArrayList<>();
		for (ContactGroupMapping mapping : mappings) {
			String id = mapping.getContactId();
			if (id.equals(contactId)) {
				ids.add(mapping.getGroupId());
			}
		}
		return ids.toArray(new String[ids.size()]);
	}

	/*
	 * Methods to retrieve contact objects and perform relation matching
	 */

	public ContactGroup[] getContactGroups(String userId) {
		// All contacts are loaded (null filter) so any member of a chosen group can be attached,
		// even when only one group is asked for.
		List<ContactGroupMapping> mappings = getContactGroupMappingList();
		Map<String, ContactGroup> groupMap = getGroupMap(userId);
		Map<String, Contact> contactMap = getContactMap(null);
		// TreeSet orders the result by ContactGroup's natural ordering, and entries it judges
		// equal collapse into one.
		TreeSet<ContactGroup> groups = new TreeSet<>();
		for (Map.Entry<String, ContactGroup> groupEntry : groupMap.entrySet()) {
			String groupId = groupEntry.getKey();
			ContactGroup group = groupEntry.getValue();
			// Links are set on both sides so each group lists its contacts and each contact lists
			// its groups.
			if (group != null) {
				groups.add(group);
				String[] ids = getContactIdsForGroup(mappings, groupId);
				for (String id : ids) {
					// Link rows pointing at a missing or group-typed ID find no entry and are
					// skipped.
					Contact contact = contactMap.get(id);
					if (contact != null) {
						group.addContact(contact);
						contact.addToGroup(group);
					}
				}
			}
		}
		return groups.toArray(new ContactGroup[0]);
	}

	private Map<String, ContactGroup> getGroupMap(String userId) {
		final Map<String, ContactGroup> groupMap = new HashMap<>();
		// Groups are the rows with TYPE 'G'; any other TYPE is a contact, as in getContactMap.
		String sql = SQL_GET_CONTACTS + " where TYPE='G'";
		Object[] args = null;
		int[] types = null;
		// A non-null userId is matched against the row ID as an integer, so a non-numeric value
		// throws NumberFormatException before any query runs.
		if (userId != null) {
			sql += " and c.ID=?";
			args = new Object[] { Integer.valueOf(userId) };
			types = new int[] { Types.INTEGER };
		}
		getJdbcTemplate().query(sql, args, types, new RowCallbackHandler() {
			public void processRow(ResultSet resultSet) throws SQLException {
				String id = resultSet.getString("ID");
				ContactGroup group = new ContactGroup(id);
				group.setName(resultSet.getString("CONTACTNAME"));
				group.setDescription(resultSet.getString("DESCR"));
				groupMap.put(id, group);
			}
		});
		return groupMap;
	}

	private Map<String, Contact> getContactMap(String userId) {
		final Map<String, Contact> contactMap = new HashMap<>();
		// Same filter scheme as getGroupMap but with TYPE other than 'G'; each row goes through
		// mapContact to pick the subclass.
		String sql = SQL_GET_CONTACTS + " where TYPE<>'G'";
		Object[] args = null;
		int[] types = null;
		if (userId != null) {
			sql += " and c.ID=?";
			args = new Object[] { Integer.valueOf(userId) };
			types = new int[] { Types.INTEGER };
		}
		getJdbcTemplate().query(sql, args, types, new RowCallbackHandler() {
			public void processRow(ResultSet resultSet) throws SQLException {
				Contact contact = mapContact(resultSet);
				contactMap.put(contact.getId(), contact);
			}
		});
		return contactMap;
	}

	public Contact[] getContacts(String userId) {
		List<ContactGroupMapping> mappings = getContactGroupMappingList();
		// The inverse of getContactGroups: all groups are loaded and only the selected contacts
		// are returned, each linked to its groups.
		Map<String, ContactGroup> groupMap = getGroupMap(null);
		Map<String, Contact> contactMap = getContactMap(userId);
		// Result is ordered by Contact's natural ordering.
		TreeSet<Contact> contacts = new TreeSet<>();
		for (Map.Entry<String, Contact> contactEntry : contactMap.entrySet()) {
			String contactId = contactEntry.getKey();
			Contact contact = contactEntry.getValue();
			if (contact != null) {
				contacts.add(contact);
				String[] ids = getGroupIdsForContact(mappings, contactId);
				for (String id : ids) {
					ContactGroup group = groupMap.get(id);
					if (group != null) {
						group.addContact(contact);
						contact.addToGroup(group);
					}
				}
			}
		}
		return contacts.toArray(new Contact[0]);
	}

	public Contact getContactByName(String name) {
		try {
			// Find this contact
			return getJdbcTemplate().queryForObject(SQL_GET_CONTACTS + " WHERE CONTACTNAME = ?",
					new Object[] { name },
					new FullContactMapper());
		}
		catch (EmptyResultDataAccessException emptyResult) {
			// Contact with that name wasn't found
			return null;
		}
	}

	/*
	 * Methods to edit contacts
	 */

	/**
	 * Generate the next contact ID from the key generator.
	 *
	 * @return the next contact ID.
	 */
	public String getNextContactId() {
		// Key comes from the shared key generator for CON_CONTACT.ID and is returned as text to
		// match the String IDs used throughout.
		return String.valueOf(keyGeneratorDao.generateKey("CON_CONTACT", "ID"));
	}

	private boolean getContactOrGroupExists(String id) {
		// ID is parsed as an integer, so IDs passed here must be numeric; groups and contacts
		// share this check because both live in CON_CONTACT.
		int numContacts = SpringJdbcUtils.queryForInt(getJdbcTemplate(), "select count(*) from CON_CONTACT where ID=?", new Object[] { Integer.valueOf(id) });
		return numContacts > 0;
	}

	public void saveContact(Contact contact) {
		// A null ID, or one not yet in the table, leads to an insert; the caller must supply the
		// ID, as insertContact writes contact.getId() as is.
		if (contact.getId() != null && getContactOrGroupExists(contact.getId())) { // If
																					// existing
																					// contact
			updateContact(contact);
		}
		else { // Else new contact
			insertContact(contact);
		}
		// Runs after the insert or update so the contact's row exists before its links are
		// rewritten.
		updateGroupMappings(contact);
	}

	private void insertContact(Contact contact) {
		Object[] args = new Object[5];
		int[] types = new int[] { Types.NUMERIC, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR };
		args[0] = contact.getId();
		args[1] = contact.getDescription();
		args[2] = contact.getName();
		// STATUS is stored as "A" for active and "I" for inactive; mapContact reads back only "A"
		// as active.
		args[3] = contact.isActive() ? "A" : "I";
		// SNMP contacts get a CON_CONTACT_SNMP row; every other contact type gets a
		// CON_CONTACT_EMAIL row and TYPE "C".
		if (contact instanceof SNMPContact) {
			SNMPContact snmpContact = (SNMPContact) contact;
			args[4] = SNMP_TYPE;
			//Now insert the snmp entries
			getJdbcTemplate().update(SQL_INSERT_CONTACT_SNMP,
					new Object[] { contact.getId(), snmpContact.getHost(),
							snmpContact.getPort(), snmpContact.getCommunityString(), snmpContact.getInstructions() });
		}
		else {
			args[4] = CONTACT_TYPE;
			//Now insert the email entries
			getJdbcTemplate().update(SQL_INSERT_CONTACT_EMAIL,
					new Object[] { contact.getId(), contact.getEmail() });
		}
		// The main row is written after the detail row.
		getJdbcTemplate().update(SQL_INSERT_CONTACT, args, types);
	}

	private void updateContact(Contact contact) {
		Object[] args = new Object[5];
		// Types follow the SET columns first and the ID last, matching SQL_UPDATE_CONTACT's
		// parameter order.
		int[] types = new int[] { Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.NUMERIC };
		args[0] = contact.getDescription();
		args[1] = contact.getName();
		args[2] = contact.isActive() ? "A" : "I";
		if (contact instanceof SNMPContact) {
			SNMPContact snmpContact = (SNMPContact) contact;
			args[3] = SNMP_TYPE;
			//Now update the snmp entries based on the id of this contact
			getJdbcTemplate().update(SQL_UPDATE_CONTACT_SNMP,
					new Object[] { snmpContact.getHost(),
							snmpContact.getPort(), snmpContact.getCommunityString(), snmpContact.getInstructions(),
							contact.getId() });
		}
		else if (contact instanceof WebhookContact) {
			// Webhook contacts get only their TYPE code; no detail table is written for them here.
			args[3] = WEBHOOK_TYPE;
		}
		else {
			args[3] = CONTACT_TYPE;
			//Now update the email entries based on the id of this contact
			getJdbcTemplate().update(SQL_UPDATE_CONTACT_EMAIL,
					new Object[] { contact.getEmail(), contact.getId() });
		}
		args[4] = contact.getId();
		getJdbcTemplate().update(SQL_UPDATE_CONTACT, args, types);
	}

	public void saveContactGroup(ContactGroup group) {
		if (group.getId() != null && getContactOrGroupExists(group.getId())) { // If
			// existing
			// group
			updateContactGroup(group);
		}
		else { // Else new group
			insertContactGroup(group);
		}
		// As for contacts, the row is saved before its member links are rebuilt.
		updateGroupMappings(group);
	}

	private void updateGroupMappings(Contact contact) {
		String id = contact.getId();
		// Old links are deleted and rebuilt from the contact's current groups. Example: a contact
		// in groups 3 and 5, saved with groups 5 and 8 where 8 is absent from CON_CONTACT, ends
		// with one link to 5 and group 8 dropped from the in-memory contact.
		deleteContactFromGroupById(id);
		String sql = "insert into CON_CONTACT_GROUP (ID,PARENTID) values (?,?)";
		// The args array is reused for each row; each update runs before the next overwrite.
		Object[] args = new Object[2];
		int[] types = new int[] { Types.NUMERIC, Types.NUMERIC };
		ContactGroup[] groups = contact.getGroups();
		for (ContactGroup group : groups) {
			String groupId = group.getId();
			if (getContactOrGroupExists(groupId)) {
				args[0] = id;
				args[1] = groupId;
				getJdbcTemplate().update(sql, args, types);
			}
			else {
				contact.removeGroupById(groupId);
			}
		}
	}

	private void updateGroupMappings(ContactGroup group) {
		String id = group.getId();
		// Clears every link whose PARENTID is this group, then re-adds one per member that still
		// exists; missing members are removed from the group object.
		deleteContactFromGroupByParentId(id);
		String sql = "insert into CON_CONTACT_GROUP (ID,PARENTID) values (?,?)";
		Object[] args = new Object[2];
		int[] types = new int[] { Types.NUMERIC, Types.NUMERIC };
		Contact[] contacts = group.getContacts();
		for (Contact contact : contacts) {
			String contactId = contact.getId();
			if (getContactOrGroupExists(contactId)) {
				args[0] = contactId;
				args[1] = id;
				getJdbcTemplate().update(sql, args, types);
			}
			else {
				group.removeContactById(contactId);
			}
		}
	}

	private void insertContactGroup(ContactGroup group) {
		Object[] args = new Object[5];
		int[] types = new int[] { Types.NUMERIC, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR };
		args[0] = group.getId();
		args[1] = group.getDescription();
		args[2] = group.getName();
		// Groups are always stored active with TYPE "G".
		args[3] = "A";
		args[4] = "G";
		getJdbcTemplate().update(SQL_INSERT_CONTACT, args, types);
	}

	private void updateContactGroup(ContactGroup group) {
		Object[] args = new Object[5];
		// Same column layout as SQL_UPDATE_CONTACT, with the ID bound last.
		int[] types = new int[] { Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.NUMERIC };
		args[0] = group.getDescription();
		args[1] = group.getName();
		args[2] = "A";
		args[3] = "G";
		args[4] = group.getId();
		getJdbcTemplate().update(SQL_UPDATE_CONTACT, args, types);
	}

	/**
	 * One CON_CONTACT_GROUP row: the contact in ID and the group in PARENTID.
	 */
	private static class ContactGroupMapping {
		private final String contactId;
		private final String groupId;

		ContactGroupMapping(String contactId, String groupId) {
			this.contactId = contactId;
			this.groupId = groupId;
		}

		public String getContactId() {
			return contactId;
		}

		public String getGroupId() {
			return groupId;
		}
	}

	/**
	 * Returns true when the name is already taken by another object. With a null ID (a new object)
	 * any row with that name counts. Otherwise only a different ID counts: if "ops" belongs to ID
	 * 7, checking ID 7 gives false and ID 9 gives true.
	 */
	public boolean isExistingContactObject(String name, String id) {
		// Contact can be created new only if count of contacts with such name is zero
		if (id == null) {
			Object[] args = new Object[] { name };
			int[] types = new int[] { Types.VARCHAR };
			return SpringJdbcUtils.queryForInt(getJdbcTemplate(), SQL_GET_EXISTING_CONTACT, args, types) != 0;
		}
		// Only the first row with this name is compared, so with several rows the result depends
		// on the order the database returns them.
		Contact userByName = getMinimalContactByName(name);
		if (userByName == null) {
			return false;
		}
		return !userByName.getId().equals(id);
	}

	private Contact getMinimalContactByName(String name) {
		List<Contact> users = getJdbcTemplate().query(SQL_GET_CONTACT_BY_NAME, new Object[] { name },
				new RowMapper<>() {
					public Contact mapRow(ResultSet rs, int rowNum) throws SQLException {
						Contact user = new Contact(rs.getString("ID"));
						user.setName(rs.getString("CONTACTNAME"));
						return user;
					}
				});
		if (!users.isEmpty()) {
			return users.get(0);
		}
		return null;
	}

	/**
	 * Adapts mapContact to Spring's RowMapper for single-row queries.
	 */
	private class FullContactMapper implements RowMapper<Contact> {
		public Contact mapRow(ResultSet resultSet, int i) throws SQLException {
			return mapContact(resultSet);
		}
	}

	/**
	 * Builds the subclass named by TYPE from a SQL_GET_CONTACTS row, filling only the columns that
	 * type uses; any other code, "G" included, gives a plain Contact without email.
	 */
	private Contact mapContact(ResultSet resultSet) throws SQLException {
		String id = resultSet.getString("ID");
		Contact contact;
		switch (resultSet.getString("TYPE")) {
			case "S" -> {
				contact = new SNMPContact(id);
				SNMPContact snmpContact = (SNMPContact) contact;
				//Now read the snmp entries
				snmpContact.setHost(resultSet.getString("SNMPHOST"));
				snmpContact.setPort(resultSet.getString("SNMPPORT"));
				snmpContact.setCommunityString(resultSet.getString("SNMPCOMMSTRING"));
				snmpContact.setInstructions(resultSet.getString("SNMPINSTRUCTIONS"));
			}
			case "W" -> {
				contact = new WebhookContact(id);
			}
			case "C" -> {
				contact = new Contact(id);
				//Now read the email entry
				contact.setEmail(resultSet.getString("EMAIL"));
			}
			default -> {
				contact = new Contact(id);
			}
		}
		// Shared fields are set after the switch so every branch gets them.
		contact.setName(resultSet.getString("CONTACTNAME"));
		contact.setDescription(resultSet.getString("DESCR"));
		contact.setActive("A".equals(resultSet.getString("STATUS")));
		return contact;
	}
}
