/*
 * Stores contacts and contact groups through the Spring JDBC templates of AbstractRepositoryDao.
 * Reads join CON_CONTACT with every channel table and hold each row in a ContactRow. Each row
 * becomes the contact subclass chosen by TYPE, and group membership is then attached from a
 * separate query over CON_CONTACT_GROUP. Writes go to CON_CONTACT first, then to the one channel
 * table matching the contact's type, then to the membership rows. New ids for contacts and groups
 * alike come from the KeyGeneratorDao, which must be set before any create. Id lists for bulk
 * status changes and deletes are split with CollectionUtils into sublists of 1000.
 */
package com.telletix.dpa.contact.management.dao;

import com.zaltadex.iwc.core.dao.AbstractRepositoryDao;
import com.zaltadex.iwc.core.dao.KeyGeneratorDao;
import com.telletix.dpa.contact.management.cns.domain.CNSContact;
import com.telletix.dpa.contact.management.domain.Contact;
import com.telletix.dpa.contact.management.domain.ContactGroup;
import com.telletix.dpa.contact.management.domain.ContactStatus;
import com.telletix.dpa.contact.management.domain.ContactType;
import com.telletix.dpa.contact.management.email.dao.EmailContactDao;
import com.telletix.dpa.contact.management.email.domain.EmailContact;
import com.telletix.dpa.contact.management.snmp.domain.SnmpContact;
import com.telletix.dpa.contact.management.webhook.domain.WebhookContact;
import com.telletix.dpa.contact.management.webhook.domain.WebhookServiceName;
import com.telletix.dpa.core.utils.CollectionUtils;
import com.telletix.dpa.core.utils.SpringJdbcUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

/**
 * JDBC implementation of {@link ContactDao} and {@link EmailContactDao}. CON_CONTACT holds every
 * contact and group, told apart by TYPE; each channel keeps its address in its own table with the
 * same ID, and CON_CONTACT_GROUP maps a member (ID) to its group (PARENTID).
 */
public class ContactDaoImpl extends AbstractRepositoryDao implements ContactDao, EmailContactDao {

    /**
     * Values of CON_CONTACT.TYPE and STATUS.
     */
    private static final String EMAIL_TYPE = "C";
    private static final String SNMP_TYPE = "S";
    private static final String WEBHOOK_TYPE = "W";
    private static final String CNS_TYPE = "N";
    /**
     * The queries below write the literal 'G' instead of this constant, so a change to the group
     * code must be made in both places.
     */
    private static final String GROUP_TYPE = "G";
    /**
     * Only "A" is read back as active in ContactRow, and toStatusCode writes "I" for every other
     * status.
     */
    private static final String ACTIVE_STATUS = "A";
    private static final String INACTIVE_STATUS = "I";

    /**
     * Left joins keep a contact whose channel row is missing, with those columns null. Each row
     * carries the columns of every channel, and only those matching TYPE are used. Groups are
     * excluded, so a group never comes back as a contact.
     */
    private static final String SQL_GET_CONTACTS =
            "select c.ID, c.CONTACTNAME, c.DESCR, c.STATUS, c.TYPE, e.EMAIL, "
                    + "s.SNMPHOST, s.SNMPPORT, s.SNMPCOMMSTRING, s.SNMPINSTRUCTIONS, w.SERVICE_NAME, w.ADDRESS, "
                    + "n.CONFIG_ID, n.ICON_DATA, n.SERVICE_TYPE, n.CHANNEL_NAME "
                    + "from CON_CONTACT c "
                    + "left join CON_CONTACT_EMAIL e on c.ID = e.ID "
                    + "left join CON_CONTACT_SNMP s on c.ID = s.ID "
                    + "left join CON_CONTACT_WEBHOOK w on c.ID = w.ID "
                    + "left join CON_CONTACT_CNS n on c.ID = n.ID "
                    + "where c.TYPE <> 'G'";
    /**
     * The id is bound twice: a contact id matches the first condition, and a group id matches its
     * members through CON_CONTACT_GROUP. With group 10 holding contacts 3 and 4, id 10 yields
     * contacts 3 and 4, while id 3 yields contact 3.
     */
    private static final String SQL_GET_CONTACTS_BY_ID =
            SQL_GET_CONTACTS + " and (c.ID = ? or c.ID in (select ID from CON_CONTACT_GROUP where PARENTID = ?))";
    /**
     * Used by getRepoOwnerContract to load exactly one id without following group membership.
     */
    private static final String SQL_GET_CONTACTS_BY_FIRST_ID = SQL_GET_CONTACTS + " and c.ID = ?";
    private static final String SQL_GET_GROUPS =
            "select ID, CONTACTNAME, DESCR from CON_CONTACT where TYPE = 'G' order by CONTACTNAME";
    /**
     * Reads the memberships of all contacts in one query. The join condition TYPE = 'G' skips
     * mapping rows whose parent is not a group.
     */
    private static final String SQL_GET_MEMBERSHIP =
            "select m.ID as CONTACT_ID, g.ID as GROUP_ID, g.CONTACTNAME, g.DESCR from CON_CONTACT_GROUP m "
                    + "join CON_CONTACT g on g.ID = m.PARENTID where g.TYPE = 'G'";
    private static final String SQL_COUNT_NAME = "select count(*) from CON_CONTACT where CONTACTNAME = ?";
    /**
     * The except-id form lets an edited row keep its own name.
     */
    private static final String SQL_COUNT_NAME_EXCEPT_ID = "select count(*) from CON_CONTACT where CONTACTNAME = ? and ID <> ?";
    /**
     * Serves both contactExists and contactGroupExists, with the TYPE code as the second
     * parameter.
     */
    private static final String SQL_COUNT_ID_OF_TYPE = "select count(*) from CON_CONTACT where ID = ? and TYPE = ?";
    private static final String SQL_INSERT_CONTACT = "insert into CON_CONTACT (ID, DESCR, CONTACTNAME, STATUS, TYPE) values (?, ?, ?, ?, ?)";
    /**
     * TYPE is not updated, so a stored contact or group keeps its type.
     */
    private static final String SQL_UPDATE_CONTACT = "update CON_CONTACT set DESCR = ?, CONTACTNAME = ?, STATUS = ? where ID = ?";
    private static final String SQL_INSERT_EMAIL = "insert into CON_CONTACT_EMAIL (ID, EMAIL) values (?, ?)";
    private static final String SQL_UPDATE_EMAIL = "update CON_CONTACT_EMAIL set EMAIL = ? where ID = ?";
    private static final String SQL_INSERT_SNMP =
            "insert into CON_CONTACT_SNMP (ID, SNMPHOST, SNMPPORT, SNMPCOMMSTRING, SNMPINSTRUCTIONS) values (?, ?, ?, ?, ?)";
    private static final String SQL_UPDATE_SNMP =
            "update CON_CONTACT_SNMP set SNMPHOST = ?, SNMPPORT = ?, SNMPCOMMSTRING = ?, SNMPINSTRUCTIONS = ? where ID = ?";
    private static final String SQL_INSERT_WEBHOOK = "insert into CON_CONTACT_WEBHOOK (ID, SERVICE_NAME, ADDRESS) values (?, ?, ?)";
    private static final String SQL_UPDATE_WEBHOOK = "update CON_CONTACT_WEBHOOK set SERVICE_NAME = ?, ADDRESS = ? where ID = ?";
    private static final String SQL_INSERT_CNS =
            "insert into CON_CONTACT_CNS (ID, CONFIG_ID, ICON_DATA, SERVICE_TYPE, CHANNEL_NAME) values (?, ?, ?, ?, ?)";
    private static final String SQL_UPDATE_CNS =
            "update CON_CONTACT_CNS set CONFIG_ID = ?, ICON_DATA = ?, SERVICE_TYPE = ?, CHANNEL_NAME = ? where ID = ?";
    private static final String SQL_INSERT_MEMBERSHIP = "insert into CON_CONTACT_GROUP (ID, PARENTID) values (?, ?)";
    private static final String SQL_DELETE_MEMBERSHIP_OF_CONTACT = "delete from CON_CONTACT_GROUP where ID = ?";
    private static final String SQL_DELETE_MEMBERSHIP_OF_GROUP = "delete from CON_CONTACT_GROUP where PARENTID = ?";
    /**
     * Named parameters let Spring expand :ids into one placeholder per list element. The TYPE
     * filter keeps group rows out of status changes, so group ids in the list add nothing to the
     * changed count.
     */
    private static final String SQL_UPDATE_STATUS = "update CON_CONTACT set STATUS = :status where TYPE <> 'G' and ID in (:ids)";
    /**
     * Run in this order for each sublist. Mapping rows where the id is either the member or the
     * group go first, then the channel rows, then the CON_CONTACT row itself. Deleting a group
     * removes its mappings but leaves its member contacts stored.
     */
    private static final String[] SQL_DELETE_CONTACTS = {
            "delete from CON_CONTACT_GROUP where ID in (:ids) or PARENTID in (:ids)",
            "delete from CON_CONTACT_EMAIL where ID in (:ids)",
            "delete from CON_CONTACT_SNMP where ID in (:ids)",
            "delete from CON_CONTACT_WEBHOOK where ID in (:ids)",
            "delete from CON_CONTACT_CNS where ID in (:ids)",
            "delete from CON_CONTACT where ID in (:ids)"
    };

    private KeyGeneratorDao keyGeneratorDao;

    public void setKeyGeneratorDao(KeyGeneratorDao keyGeneratorDao) {
        this.keyGeneratorDao = keyGeneratorDao;
    }

    @NotNull
    @Override
    public List<Contact> getContacts() {
        // The row mapper only copies columns into ContactRow; building contacts and adding
        // membership happen in withMembership after the query.
        return withMembership(getJdbcTemplate().query(SQL_GET_CONTACTS, (rs, rowNum) -> new ContactRow(rs)));
    }

    @NotNull
    @Override
    public List<Contact> getContacts(int id) {
        // The same id fills both placeholders of SQL_GET_CONTACTS_BY_ID.
        return withMembership(getJdbcTemplate().query(SQL_GET_CONTACTS_BY_ID, (rs, rowNum) -> new ContactRow(rs), id, id));
    }

    @NotNull
    @Override
    public List<ContactGroup> getContactGroups() {
        // Groups come back sorted by name, without their members.
        return getJdbcTemplate().query(SQL_GET_GROUPS,
                (rs, rowNum) -> new ContactGroup(rs.getInt("ID"), rs.getString("CONTACTNAME"), rs.getString("DESCR")));
    }

    @Nullable
    @Override
    public EmailContact getRepoOwnerContract(@NotNull String idQuery) {
        // Runs the caller's query and reads the first column of each row as an int id. Only the
        // first id is used, so the query's own ordering decides which contact is chosen.
        List<Integer> ids = getJdbcTemplate().query(idQuery, (rs, rowNum) -> rs.getInt(1));
        if (ids.isEmpty()) {
            return null;
        }
        // The contact is returned only when it is an e-mail contact. A contact of another type, or
        // an id not stored as a contact, gives null.
        return withMembership(getJdbcTemplate().query(SQL_GET_CONTACTS_BY_FIRST_ID, (rs, rowNum) -> new ContactRow(rs), ids.get(0)))
                .stream()
                .filter(EmailContact.class::isInstance)
                .map(EmailContact.class::cast)
                .findFirst()
                .orElse(null);
    }

    @Override
    public boolean isNameUsed(@NotNull String name, @Nullable Integer exceptId) {
        // With a null exceptId, as for a contact not yet stored, every row counts, groups
        // included.
        int count = exceptId == null
                ? SpringJdbcUtils.queryForInt(getJdbcTemplate(), SQL_COUNT_NAME, new Object[]{name})
                : SpringJdbcUtils.queryForInt(getJdbcTemplate(), SQL_COUNT_NAME_EXCEPT_ID, new Object[]{name, exceptId});
        return count > 0;
    }

    @Override
    public boolean contactExists(int id, @NotNull ContactType type) {
        // A row of another type, or a group, with this id gives false.
        return SpringJdbcUtils.queryForInt(getJdbcTemplate(), SQL_COUNT_ID_OF_TYPE, new Object[]{id, toTypeCode(type)}) > 0;
    }

    @Override
    public boolean contactGroupExists(int id) {
        return SpringJdbcUtils.queryForInt(getJdbcTemplate(), SQL_COUNT_ID_OF_TYPE, new Object[]{id, GROUP_TYPE}) > 0;
    }

    @Override
    public int createContact(@NotNull Contact contact) {
        // Contacts and groups draw ids from the same CON_CONTACT key, which keeps their shared id
        // space. The generated key is narrowed to int.
        int id = (int) keyGeneratorDao.generateKey("CON_CONTACT", "ID");
        // The CON_CONTACT row is written first and the channel row second, both under the same id.
        getJdbcTemplate().update(SQL_INSERT_CONTACT, id, contact.getDescription(), contact.getName(),
                toStatusCode(contact.getStatus()), toTypeCode(contact.getType()));
        // Each branch's cast relies on getType matching the subclass; CNSContact reports SNS, so
        // SNS is the CNS branch. A type without a branch throws IllegalArgumentException.
        switch (contact.getType()) {
            case EMAIL:
                getJdbcTemplate().update(SQL_INSERT_EMAIL, id, ((EmailContact) contact).getEmail());
                break;
            case SNMP:
                SnmpContact snmpContact = (SnmpContact) contact;
                getJdbcTemplate().update(SQL_INSERT_SNMP, id, snmpContact.getHost(), snmpContact.getPort(),
                        snmpContact.getCommunityString(), snmpContact.getInstructions());
                break;
            case WEBHOOK:
                WebhookContact webhookContact = (WebhookContact) contact;
                // The enum constant's name is stored and read back with valueOf in
                // ContactRow.toContact. Renaming a WebhookServiceName constant therefore breaks
                // reading rows stored under the old name.
                getJdbcTemplate().update(SQL_INSERT_WEBHOOK, id, webhookContact.getServiceName().name(), webhookContact.getAddress());
                break;
            case SNS:
                CNSContact cnsContact = (CNSContact) contact;
                getJdbcTemplate().update(SQL_INSERT_CNS, id, cnsContact.getConfigId(), cnsContact.getIconData(),
                        cnsContact.getServiceType(), cnsContact.getChannelName());
                break;
            default:
                throw new IllegalArgumentException("Not supported contact type: " + contact.getType());
        }
        // Membership is written last; insertMembership drops groups that are not stored.
        insertMembership(id, contact.getGroupMembership());
        return id;
    }

    @Override
    public void updateContact(@NotNull Contact contact) {
        // A contact with a null id throws NullPointerException before any SQL runs.
        int id = Objects.requireNonNull(contact.getId(), "Contact id is required");
        getJdbcTemplate().update(SQL_UPDATE_CONTACT, contact.getDescription(), contact.getName(), toStatusCode(contact.getStatus()), id);
        switch (contact.getType()) {
            case EMAIL:
                getJdbcTemplate().update(SQL_UPDATE_EMAIL, ((EmailContact) contact).getEmail(), id);
                break;
            case SNMP:
                SnmpContact snmpContact = (SnmpContact) contact;
                getJdbcTemplate().update(SQL_UPDATE_SNMP, snmpContact.getHost(), snmpContact.getPort(),
                        snmpContact.getCommunityString(), snmpContact.getInstructions(), id);
                break;
            case WEBHOOK:
                WebhookContact webhookContact = (WebhookContact) contact;
                getJdbcTemplate().update(SQL_UPDATE_WEBHOOK, webhookContact.getServiceName().name(), webhookContact.getAddress(), id);
                break;
            case SNS:
                CNSContact cnsContact = (CNSContact) contact;
                getJdbcTemplate().update(SQL_UPDATE_CNS, cnsContact.getConfigId(), cnsContact.getIconData(),
                        cnsContact.getServiceType(), cnsContact.getChannelName(), id);
                break;
            default:
                throw new IllegalArgumentException("Not supported contact type: " + contact.getType());
        }
        // the membership is replaced by the groups the contact carries now
        getJdbcTemplate().update(SQL_DELETE_MEMBERSHIP_OF_CONTACT, id);
        // Unknown groups are dropped here as on create, so the stored membership can be smaller
        // than the list the contact carries.
        insertMembership(id, contact.getGroupMembership());
    }

    @Override
    public int setStatus(@NotNull List<Integer> ids, @NotNull ContactStatus status) {
        int updated = 0;
        // One update runs per sublist and the changed-row counts are summed; 2,500 ids give three
        // statements and one total.
        for (List<Integer> chunk : CollectionUtils.splitListIntoSublists(ids, 1000)) {
            updated += getNamedParameterJdbcTemplate().update(SQL_UPDATE_STATUS,
                    new MapSqlParameterSource("ids", chunk).addValue("status", toStatusCode(status)));
        }
        return updated;
    }

    @Override
    public void deleteContacts(@NotNull List<Integer> ids) {
        // Each sublist runs all six statements before the next sublist starts, and one parameter
        // source serves every statement of that sublist.
        for (List<Integer> chunk : CollectionUtils.splitListIntoSublists(ids, 1000)) {
            MapSqlParameterSource params = new MapSqlParameterSource("ids", chunk);
            for (String sql : SQL_DELETE_CONTACTS) {
                getNamedParameterJdbcTemplate().update(sql, params);
            }
        }
    }

    @Override
    public int createContactGroup(@NotNull ContactGroup group, @NotNull List<Integer> contactIds) {
        // Group ids come from the same key as contact ids.
        int id = (int) keyGeneratorDao.generateKey("CON_CONTACT", "ID");
        // A group is a CON_CONTACT row of type "G", always written active and with no channel row.
        getJdbcTemplate().update(SQL_INSERT_CONTACT, id, group.getDescription(), group.getName(), ACTIVE_STATUS, GROUP_TYPE);
        insertMembers(id, contactIds);
        return id;
    }

    @Override
    public void updateContactGroup(@NotNull ContactGroup group, @NotNull List<Integer> contactIds) {
        int id = Objects.requireNonNull(group.getId(), "Contact group id is required");
        getJdbcTemplate().update(SQL_UPDATE_CONTACT, group.getDescription(), group.getName(), ACTIVE_STATUS, id);
        // The old members are removed first, so the given list fully replaces them.
        getJdbcTemplate().update(SQL_DELETE_MEMBERSHIP_OF_GROUP, id);
        insertMembers(id, contactIds);
    }

    /**
     * An empty list returns before the group lookup, so a contact without groups costs no extra
     * query.
     */
    private void insertMembership(int contactId, List<ContactGroup> groups) {
        if (groups.isEmpty()) {
            return;
        }
        // only groups that are stored can be joined
        Set<Integer> storedGroupIds = getContactGroups().stream().map(ContactGroup::getId).collect(Collectors.toSet());
        // Only each group's id is used; ids not stored are dropped and repeats are kept once.
        // Groups 10, 10 and 99, with only 10 stored, give the single row (contactId, 10).
        List<Object[]> rows = groups.stream()
                .map(ContactGroup::getId)
                .filter(storedGroupIds::contains)
                .distinct()
                .map(groupId -> new Object[]{contactId, groupId})
                .collect(Collectors.toList());
        // No batch is sent when no row is left.
        if (!rows.isEmpty()) {
            getJdbcTemplate().batchUpdate(SQL_INSERT_MEMBERSHIP, rows);
        }
    }

    private void insertMembers(int groupId, List<Integer> contactIds) {
        // Null and repeated ids are removed; unlike insertMembership, these ids are not checked
        // against stored contacts.
        List<Object[]> rows = contactIds.stream()
                .filter(Objects::nonNull)
                .distinct()
                .map(contactId -> new Object[]{contactId, groupId})
                .collect(Collectors.toList());
        if (!rows.isEmpty()) {
            getJdbcTemplate().batchUpdate(SQL_INSERT_MEMBERSHIP, rows);
        }
    }

    /**
     * Builds the contacts of the rows and adds each to the groups it belongs to.
     */
    private List<Contact> withMembership(List<ContactRow> rows) {
        // An empty result skips the membership query.
        if (rows.isEmpty()) {
            return List.of();
        }
        Map<Integer, List<ContactGroup>> groupsByContact = new HashMap<>();
        // Every membership row in the repository is read, not only those of the given contacts,
        // and each is filed under its member id.
        getJdbcTemplate().query(SQL_GET_MEMBERSHIP, rs -> {
            groupsByContact.computeIfAbsent(rs.getInt("CONTACT_ID"), k -> new ArrayList<>())
                    .add(new ContactGroup(rs.getInt("GROUP_ID"), rs.getString("CONTACTNAME"), rs.getString("DESCR")));
        });
        Map<Integer, Contact> contacts = new LinkedHashMap<>();
        for (ContactRow row : rows) {
            Contact contact = row.toContact();
            // A contact with no mapping gets an empty list.
            contact.addToGroups(groupsByContact.getOrDefault(row.id, List.of()));
            // A contact id appearing in more than one row keeps the contact built from its first
            // row. The LinkedHashMap keeps the query's row order.
            contacts.putIfAbsent(row.id, contact);
        }
        return new ArrayList<>(contacts.values());
    }

    /**
     * Every status other than ACTIVE is stored as "I".
     */
    private static String toStatusCode(ContactStatus status) {
        return status == ContactStatus.ACTIVE ? ACTIVE_STATUS : INACTIVE_STATUS;
    }

    /**
     * Every type without its own case, EMAIL among them, maps to "C".
     */
    private static String toTypeCode(ContactType type) {
        switch (type) {
            case SNMP:
                return SNMP_TYPE;
            case WEBHOOK:
                return WEBHOOK_TYPE;
            case SNS:
                return CNS_TYPE;
            default:
                return EMAIL_TYPE;
        }
    }

    /**
     * One row of SQL_GET_CONTACTS, read while the result set is positioned on it.
     */
    private static final class ContactRow {
        private final int id;
        private final String name;
        private final String description;
        private final ContactStatus status;
        private final String type;
        private final String email;
        private final String snmpHost;
        private final String snmpPort;
        private final String snmpCommunityString;
        private final String snmpInstructions;
        private final String webhookServiceName;
        private final String webhookAddress;
        private final Integer cnsConfigId;
        private final String cnsIconData;
        private final String cnsServiceType;
        private final String cnsChannelName;

        /**
         * All channel columns are read whatever the TYPE, so most of them are null for any one
         * row.
         */
        ContactRow(ResultSet rs) throws SQLException {
            id = rs.getInt("ID");
            name = rs.getString("CONTACTNAME");
            description = rs.getString("DESCR");
            // any status other than "A" reads as inactive
            status = ACTIVE_STATUS.equals(rs.getString("STATUS")) ? ContactStatus.ACTIVE : ContactStatus.INACTIVE;
            type = rs.getString("TYPE");
            email = rs.getString("EMAIL");
            snmpHost = rs.getString("SNMPHOST");
            snmpPort = rs.getString("SNMPPORT");
            snmpCommunityString = rs.getString("SNMPCOMMSTRING");
            snmpInstructions = rs.getString("SNMPINSTRUCTIONS");
            webhookServiceName = rs.getString("SERVICE_NAME");
            webhookAddress = rs.getString("ADDRESS");
            // getInt returns 0 for SQL NULL, so wasNull is needed to tell a missing CNS row, as on
            // every non-CNS row, apart from config id 0.
            int configId = rs.getInt("CONFIG_ID");
            cnsConfigId = rs.wasNull() ? null : configId;
            cnsIconData = rs.getString("ICON_DATA");
            cnsServiceType = rs.getString("SERVICE_TYPE");
            cnsChannelName = rs.getString("CHANNEL_NAME");
        }

        Contact toContact() {
            // String.valueOf turns a null TYPE into "null", which reaches the default case instead
            // of failing in the switch.
            switch (String.valueOf(type)) {
                case SNMP_TYPE:
                    // The port column is text: " 162" is trimmed and parsed to 162, a null port
                    // becomes 0, and other non-numeric text throws NumberFormatException.
                    return new SnmpContact(id, name, status, description, snmpHost,
                            snmpPort == null ? 0 : Integer.parseInt(snmpPort.trim()), snmpCommunityString, snmpInstructions);
                case WEBHOOK_TYPE:
                    // The stored name must match a WebhookServiceName constant exactly; an unknown
                    // name throws IllegalArgumentException and a null name throws
                    // NullPointerException.
                    return new WebhookContact(id, name, status, description, WebhookServiceName.valueOf(webhookServiceName), webhookAddress);
                case CNS_TYPE:
                    // Code "N" rows become CNSContact, which reports ContactType.SNS, matching
                    // toTypeCode's SNS to "N" mapping on the write side.
                    return new CNSContact(id, name, status, description, cnsConfigId, cnsIconData, cnsServiceType, cnsChannelName);
                default:
                    // "C" and the types of older releases are e-mail contacts
                    return new EmailContact(id, name, status, description, email);
            }
        }
    }
}
