package com.zaltadex.idc.ldap;

import com.zaltadex.idc.util.ExceptionUtils;
import com.zaltadex.ignite.common.security.ssl.SslUtils;
import com.zaltadex.ignite.common.utils.NameValuePair;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.rest.internal.ldapwizard.domain.LdapConnectionProperties;
import com.zaltadex.iwc.security.SecurityUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ldap.AuthenticationException;

/**
 * A utility class for working with ldap/active directory user objects.
 */
public final class LdapUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(LdapUtils.class);

    /**
     * <code>"CN="</code>
     */
    public static final String COMMON_NAME = "CN=";
    /**
     * <code>"DC="</code>
     */
    public static final String DOMAIN_COMPONENT = "DC=";
    /**
     * <code>"dn"</code>
     */
    public static final String DN_ATTR = "dn";
    /**
     * <code>"distinguishedName"</code>
     */
    public static final String DISTINGUISHED_NAME_ATTR = "distinguishedName";
    /**
     * <code>"memberOf"</code>
     */
    public static final String MEMBER_OF_ATTR = "memberOf";
    /**
     * <code>"groupType"</code>
     */
    public static final String GROUP_TYPE_ATTR = "groupType";
    /**
     * <code>"objectSid"</code>
     */
    public static final String OBJECT_SID_ATTR = "objectSid";
    /**
     * <code>"sAMAccountName"</code>
     */
    public static final String SAM_ACCOUNT_NAME_ATTR = "sAMAccountName";
    /**
     * <code>"tokenGroups"</code>
     */
    public static final String TOKEN_GROUPS_ATTR = "tokenGroups";
    /**
     * <code>"userPrincipalName"</code>
     */
    public static final String USER_PRINCIPAL_NAME_ATTR = "userPrincipalName";
    /**
     * <code>"*GRP_SIDS*"</code> - Collection of group SIDs of all of the user's principal's groups.
     */
    public static final String GROUP_SIDS_ATTR = "*GRP_SIDS*";
    /**
     * <code>"*LIMITED_GRPS*"</code>
     */
    public static final String LIMITED_GROUPS_ATTR = "*LIMITED_GRPS*";

    /**
     * <code>"*GSLE*"</code>
     */
    public static final String GROUP_SEARCH_LIST_EMPTY = "*GSLE*";

    /**
     * Both are set only through the setters below, and queryCACertificates requires them.
     */
    private static String caCertificatesSearchBaseDns;
    private static String caCertificatesSearchFilter;
    private static Boolean useDomainTemplate;
    private static List<String> domainTemplateList;

    private static long lastLoggedWarning;

    private static final String PERIOD = ".";
    private static final String SLASH = "\\";
    private static final String AT = "@";


    /**
     * Gets domain component from the specified Name
     * <p>
     * If a template for the domain is present - and valid - use it.
     * <p>
     * Otherwise use every dc element of the passed in Name object to construct the domainName.
     *
     * @param dn the distinguished name
     * @return the dot separated domain, or null if dn is null
     */
    public static String getDomainFromDistinguishedName(Name dn) {
        String domain = null;
        if (dn != null) {
            // Computed once on the first non-null dn and then cached. Later changes to the domain
            // component system properties are not seen.
            if (useDomainTemplate == null) {
                useDomainTemplate = initUseDomainTemplate();
            }
            StringBuilder domainName = new StringBuilder();
            if (useDomainTemplate) {
                int nameCountMatched = 0;
                int nameIndex = domainTemplateList.size() - 1;
                // Runs only when dn has at least as many components as the template. nameIndex
                // moves down only on a match, so a component that fails one template name is tried
                // again against the next one, and no component is matched twice. With
                // LdapName-style indexing (index 0 is the rightmost RDN), template [DC, DC] from
                // "DC=corp,DC=example" and dn "CN=bob,OU=users,DC=corp,DC=example" check index 1
                // (DC=corp) and then index 0 (DC=example), giving "corp.example".
                for (int templateIndex = 0; templateIndex < domainTemplateList.size() && dn.size() >= domainTemplateList.size(); templateIndex++) {
                    String name = domainTemplateList.get(templateIndex).toUpperCase() + "=";
                    String entryName = dn.get(nameIndex).trim();
                    // The comparison is case-insensitive, but the appended value keeps its
                    // original case.
                    if (entryName.toUpperCase().startsWith(name)) {
                        domainName.append(stripLdapAttribute(entryName, name)).append('.');
                        nameIndex--;
                        nameCountMatched++;
                    }
                }
                // Remove the . at the end of the domainName
                if (domainName.length() > 0) {
                    // If nothing matched, the result is "" rather than null.
                    domainName.setLength(domainName.length() - 1);
                }
                // If not all of the components were used, then there was a parsing error.
                // Warn as long as the time since the last logged warning is greater than 6 hours
                if (domainTemplateList.size() != nameCountMatched && System.currentTimeMillis() - lastLoggedWarning > 21600000L) {
                    LOGGER.warn("Unable to correctly parse the domain component from '{}' using '{}'. Expected {} names "
                        + "but only found {} ({}).",
                        dn, getDomainComponent(), domainTemplateList.size(), nameCountMatched, domainName);
                    lastLoggedWarning = System.currentTimeMillis();
                }
            } else {
                // Collects every DC= component wherever it sits in dn, skipping the others, from
                // the highest index down to 0.
                for (int i = dn.size() - 1; i >= 0; i--) {
                    String entryName = dn.get(i).trim();
                    if (entryName.toUpperCase().startsWith(DOMAIN_COMPONENT)) {
                        domainName.append(stripLdapAttribute(entryName, DOMAIN_COMPONENT)).append('.');

                    }
                }
                // Remove the . at the end of the domainName
                if (domainName.length() > 0) {
                    domainName.setLength(domainName.length() - 1);
                }
            }
            domain = domainName.toString();
        }
        return domain;
    }

    /**
     * Removes the Ldap attribute (ie. 'dc=') from the string.
     *
     * @param s the string to strip
     * @param attribute the attribute prefix
     * @return the string without the prefix, or null if either argument is null
     */
    public static String stripLdapAttribute(String s, String attribute) {
        if (s != null && attribute != null) {
            // Assumes s starts with the attribute prefix. The prefix length is cut without
            // checking, so a shorter s throws StringIndexOutOfBoundsException.
            return s.substring(attribute.length());
        }
        return null;
    }

    /**
     * Gets an {@link Object Object} from the passed in {@link Attribute Attribute}.
     *
     * @param attrib The attribute whose value is to be determined
     * @return The object from the attribute.
     * @throws NamingException
     */
    public static Object getObjectFromAttribute(Attribute attrib) throws NamingException {
        if (attrib != null) {
            // For a multi-valued attribute this returns just one of the values.
            return attrib.get();
        }
        return null;
    }

    /**
     * Gets a {@link String String} from the passed in {@link Attribute Attribute}.
     *
     * @param attrib The attribute whose value is to be determined
     * @return The {@link String String} value of the attribute.
     * @throws NamingException
     */
    public static String getStringFromAttribute(Attribute attrib) throws NamingException {
        String val = null;
        Object o = getObjectFromAttribute(attrib);
        if (o != null) {
            val = o.toString();
        }
        return val;
    }

    /**
     * Gets a {@link String String} from the passed in {@link Attribute Attribute}.
     * <p>
     * NOTE: No exceptions thrown or logged.
     *
     * @param attrib The attribute whose value is to be determined
     * @return The {@link String String} value of the attribute.
     */
    public static String getStringFromAttributeNoException(Attribute attrib) {
        String val = null;
        try {
            val = getStringFromAttribute(attrib);
        } catch (NamingException e) {
            // do nothing. val is null
        }
        return val;
    }

    /**
     * Replace the RID of a AD user or group SID
     *
     * @param fullSid
     *            AD user or primary group SID
     * @param newRid
     *            The new user or primary group RID to replace the current RID in the
     *            user or primary group SID
     * @return The SID with updated RID or null if fullSid is null or invalid
     */
    public static String replaceSidRid(String fullSid, String newRid) {
        String newSid = null;
        if (fullSid != null && newRid != null) {
            int idx = fullSid.lastIndexOf('-');
            if (idx > 0) {
                // Keeps everything up to and including the last '-'. "S-1-5-21-1-2-3-1104" with
                // "513" gives "S-1-5-21-1-2-3-513". With no '-', or only a leading one, the result
                // is null. newRid is not checked.
                newSid = fullSid.substring(0, idx + 1) + newRid;
            }
        }
        return newSid;
    }

    /**
     * Gets the message that should be logged for the {@link AuthenticationException AuthenticationException}.
     *
     * @param e  the {@link AuthenticationException AuthenticationException}
     * @param isAdUser if <code>true</code> append the manager user credentials hint
     * @return the message to accompany the failure.
     */
    public static String getMessageFromException(AuthenticationException e, boolean isAdUser) {
        // A null result from the stack search is handled, because a null exception gives a null
        // error code and so a null message.
        return getMessageFromException(ExceptionUtils.findExceptionOrSubclassInStack(NamingException.class, e),
            isAdUser);
    }

    /**
     * Gets the message that should be logged for the {@link NamingException NamingException}. Uses SecurityUtils#isAd
     * to determine if this is an AD exception.
     *
     * @param e               The {@link NamingException NamingException}
     * @param isAdUser        if <code>true</code> append the manager user credentials hint
     * @return Gets the message that should be logged for the {@link NamingException NamingException}, or null if
     * there is no error code.
     */
    public static String getMessageFromException(NamingException e, boolean isAdUser) {
        return getMessageFromException(e, isAdUser, SecurityUtils.isAd());
    }

    /**
     * Gets the message that should be logged for the {@link NamingException NamingException}
     *
     * @param e               The {@link NamingException NamingException}
     * @param isAdUser        if <code>true</code> append the manager user credentials hint
     * @param isAd if <code>true</code>, use AD error lookup table
     * @return Gets the message that should be logged for the {@link NamingException NamingException}, or null if
     * there is no known error code.
     */
    public static String getMessageFromException(NamingException e, boolean isAdUser, boolean isAd) {
        String retVal = null;
        // Determine the error code
        String errorCode = getAdErrorCodeFromException(e, isAd);
        if (errorCode != null) {
            // Determine the message binding to the error code based on LDAP vendor
            if (isAd) {
                // Codes arrive lowercase because the message is lowercased before extraction. An
                // unknown code leaves retVal null.
                if (errorCode.equalsIgnoreCase("525")) {
                    retVal = "User not found";
                } else if (errorCode.equalsIgnoreCase("52e")) {
                    retVal = "Invalid credentials";
                } else if (errorCode.equalsIgnoreCase("530")) {
                    retVal = "Not permitted to logon at this time";
                } else if (errorCode.equalsIgnoreCase("531")) {
                    retVal = "Not permitted to logon at this workstation";
                } else if (errorCode.equalsIgnoreCase("532")) {
                    retVal = "Password expired";
                } else if (errorCode.equalsIgnoreCase("533")) {
                    retVal = "Account disabled";
                } else if (errorCode.equalsIgnoreCase("701")) {
                    retVal = "Account expired";
                } else if (errorCode.equalsIgnoreCase("773")) {
                    retVal = "User must reset password";
                } else if (errorCode.equalsIgnoreCase("775")) {
                    retVal = "User account locked";
                }

                // The hint is appended only when the code is a known one.
                if (isAdUser && retVal != null) {
                    retVal += " (check the manager user credentials in 'system.properties')";
                }
            } else {
                if (errorCode.equalsIgnoreCase("32")) {
                    retVal = "Object Not Found";
                } else if (errorCode.equalsIgnoreCase("49")) {
                    retVal = "Invalid User Credentials";
                } else if (errorCode.equalsIgnoreCase("50")) {
                    retVal = "Insufficient Access";
                } else if (errorCode.equalsIgnoreCase("52")) {
                    retVal = "LDAP Unavailable";
                } else if (errorCode.equalsIgnoreCase("70")) {
                    retVal = "Results Too Large";
                }

                if (isAdUser && retVal != null) {
                    retVal += " (check the manager user credentials in 'system.properties')";
                }
            }
        }
        return retVal;
    }

    /**
     * Gets the error code from the passed in {@link AuthenticationException AuthenticationException}. Uses
     * SecurityUtils#isAd to determine which check should be made for the error code.
     *
     * @param e the {@link AuthenticationException AuthenticationException}
     * @return the error code, or null if there isn't one.
     */
    public static String getAdErrorCodeFromException(AuthenticationException e) {
        return getAdErrorCodeFromException(ExceptionUtils.findExceptionOrSubclassInStack(NamingException.class, e),
            SecurityUtils.isAd());
    }

    /**
     * Gets the error code from the passed in {@link NamingException NamingException}
     *
     * @param e       the {@link NamingException NamingException}
     * @param isActiveDirectory if <code>true</code>, use the active directory version
     * @return the error code, or null if there isn't one.
     */
    public static String getAdErrorCodeFromException(NamingException e, boolean isActiveDirectory) {
        String retVal = null;

        if (e != null) {
            // Get the substring from the exception that contains the error code
            String msg = e.getMessage().toLowerCase();
            String searchString = "ldap: error code ";
            if (msg.contains(searchString)) {

                // Handle Active Directory
                if (isActiveDirectory) {
                    try {
                        // Get the error code key, usually at the end of the exception message
                        String error = " data ";
                        int idx = msg.indexOf(error);
                        if (idx > -1) {
                            msg = msg.substring(idx + error.length());
                            // If there's a trailing comma, get the substring before the comma
                            idx = msg.indexOf(',');
                            if (idx > -1) {
                                retVal = msg.substring(0, idx);
                            }
                        }
                    } catch (Exception ex) {
                        // suppress unexpected exceptions
                    }
                }

                // Handle openldap, etc.
                else {
                    try {
                        // Get the error code key that follows "error code "
                        String error = " error code ";
                        int idx = msg.indexOf(error);
                        if (idx > -1) {
                            msg = msg.substring(idx + error.length());
                            // Get the substring before the " - " separator
                            idx = msg.indexOf(" - ");
                            if (idx > -1) {
                                retVal = msg.substring(0, idx);
                            }
                        }
                    } catch (Exception ex) {
                        // suppress unexpected exceptions
                    }
                }
            }
        }
        return retVal;
    }

    /**
     * Returns a list of group SID strings for the corresponding user represented by attributes.
     *
     * @param attributes The attributes for the user pulled from the LDAPDirectoryService
     * @return A list of group SID strings for the corresponding user represented by attributes.
     *         An empty list is returned if no group SIDs are found.
     */
    public static List<String> getGroupSids(Attributes attributes) {
        List<String> groupSids = new ArrayList<>();

        // Look for the GROUP_SIDS_ATTR attribute and return its value if it exists.
        Attribute groupSidsAttrib = attributes.get(GROUP_SIDS_ATTR);
        if (groupSidsAttrib != null) {
            try {
                Object o = groupSidsAttrib.get(0);
                if (o instanceof List<?>) {
                    @SuppressWarnings("unchecked")
                    List<String> tmpList = (List<String>)groupSidsAttrib.get(0);
                    groupSids = tmpList;
                }
            } catch (NamingException e) {
                String username = getUserName(attributes);
                LOGGER.debug("Exception occurred retrieving 'GROUP_SIDS' for user {}. {}", username, e.toString());
            }
        }

        // If GROUP_SIDS was not initialized, then get the SIDs from the tokenGroups attribute
        if (groupSids.isEmpty()) {
            // Get the user's group SIDs
            Attribute tokenGroups = attributes.get(TOKEN_GROUPS_ATTR); //"tokenGroups"
            if (tokenGroups != null) {
                try {
                    NamingEnumeration<?> ne = tokenGroups.getAll();
                    while (ne.hasMoreElements()) {
                        Object o = ne.nextElement();
                        // Values that are not byte[] are skipped, so a string-typed tokenGroups
                        // yields an empty list.
                        if (o instanceof byte[]) {
                            groupSids.add(
                                org.springframework.ldap.support.LdapUtils.convertBinarySidToString((byte[])o));
                        }
                    }
                } catch (NamingException e) {
                    String username = getUserName(attributes);
                    LOGGER.debug("Exception occurred retrieving 'tokenGroups' for user {}. {}", username, e.toString());
                }
            } else {
                String username = getUserName(attributes);
                LOGGER.debug("Unable to retrieve 'tokenGroups' attribute for user {}", username);
            }
        }
        return groupSids;
    }

    /**
     * Returns the string representation of the object SID for the corresponding user represented by attributes.
     *
     * @param attributes The attributes for the user pulled from the LDAPDirectoryService
     * @return The string representation of the object SID for the corresponding user represented by attributes.
     */
    public static String getObjectSid(Attributes attributes) {
        String objectSid = null;

        // Get the user's object SID
        Attribute obAttr = attributes.get(OBJECT_SID_ATTR);
        if (obAttr != null) {
            try {
                Object o = obAttr.get();
                // A value that is not byte[] leaves the result null.
                if (o instanceof byte[]) {
                    objectSid = org.springframework.ldap.support.LdapUtils.convertBinarySidToString((byte[])o);
                }
            } catch (NamingException e) {
                String username = getUserName(attributes);
                LOGGER.debug("Exception occurred retrieving 'objectSid' for user {}. {}", username, e.toString());
            }
        }
        return objectSid;
    }

    /**
     * Convert DN based on the given a DN and base DN to a relative name.
     *
     * @param compositeNameString
     *            Composite DN name with base
     * @param baseDn
     *            Base DN
     * @return A relative DN
     * @throws NamingException
     *             If the baseDn is not the base DN of the compositeNameString
     *             or if a naming error occurs
     */
    public static String getRelativeName(String compositeNameString, DpaLdapName baseDn) throws NamingException {

        String relativeDn = compositeNameString;

        // A null or empty base returns compositeNameString unchanged and unparsed.
        if (baseDn != null && !baseDn.getRdns().isEmpty()) {
            DpaLdapName fullDn = new DpaLdapName(compositeNameString);
            // A name equal to the base gives the empty string rather than an exception.
            if (baseDn.equals(fullDn)) {
                relativeDn = "";
            } else {
                if (!fullDn.startsWith(baseDn)) {
                    throw new NamingException("Full DN does not start with base DN");
                }
                fullDn.removeFirst(baseDn);
                relativeDn = fullDn.toString();
            }
        }

        return relativeDn;
    }

    /**
     * Retrieves the user name for the given LDAP user attributes
     *
     * @param attributes
     *            The LDAP user attributes
     * @return The userName or null if it cannot be extracted
     */
    public static String getUserName(Attributes attributes) {
        // Falls back in order: distinguishedName, then sAMAccountName, then userPrincipalName. An
        // empty value counts as missing.
        String userName = getStringFromAttributeNoException(attributes.get(DISTINGUISHED_NAME_ATTR));
        if (StringUtils.isEmpty(userName)) {
            userName = getStringFromAttributeNoException(attributes.get(SAM_ACCOUNT_NAME_ATTR));
            if (StringUtils.isEmpty(userName)) {
                userName = getStringFromAttributeNoException(attributes.get(USER_PRINCIPAL_NAME_ATTR));
            }
        }
        return userName;
    }

    /**
     * Retrieves the primary group SID for the given LDAP user attributes
     *
     * @param attributes
     *            The LDAP user attributes
     * @return The primary group SID or null if it cannot be extracted
     */
    public static String getPrimaryGroup(Attributes attributes) {
        String primaryGroupSid = null;
        // Outside AD this method always returns null.
        if (SecurityUtils.isAd()) {
            // The primaryGroupSid, if it exists, has the last entry of the object SID replaced with the primary
            // group ID. The easiest way to get it appears to be to take the object SID and replace the
            // primary group ID.
            Attribute objectSid = attributes.get(OBJECT_SID_ATTR);
            try {
                // primaryGroupID holds the group's RID. It replaces the last part of the user's
                // objectSid, e.g. S-1-5-21-1-2-3-1104 with 513 gives S-1-5-21-1-2-3-513.
                String primaryGroupId = getStringFromAttribute(attributes.get("primaryGroupID"));
                if (objectSid != null && objectSid.get() != null && StringUtils.isNotEmpty(primaryGroupId)) {
                    String objectSidString = getObjectSid(attributes);
                    LOGGER.debug("User SID         : {}", objectSidString);
                    primaryGroupSid = replaceSidRid(objectSidString, primaryGroupId);
                    LOGGER.debug("Primary Group SID: {}", primaryGroupSid);
                }
            } catch (Throwable th) {
                String userName = getUserName(attributes);
                String errMessage = StringUtils.replaceNonDisplayableChars(th.getMessage(), " ");
                LOGGER.warn("Unable to retrieve 'primary group' for user '{}'\n{}\""
                    + "This may cause authentications problems for this user", userName, errMessage);
            }
        }
        return primaryGroupSid;
    }

    /**
     * Splits the name of the passed in {@link Name Name} into a {@link List List} of {@link NameValuePair NameValuePair},
     * splitting each component at its first unescaped '='.
     *
     * @param name The {@link Name Name} that contains 0 or more elements
     * @return The {@link List List} of {@link NameValuePair NameValuePair}.
     */
    public static List<NameValuePair> parseComponent(Name name) {
        List<NameValuePair> retVal = new ArrayList<>();
        for (int i = name.size() - 1; i >= 0; i--) {
            String component = name.get(i);
            String n = null;
            String v = null;
            Character previous = null;
            for (int j = 0; j < component.length(); j++) {
                char c = component.charAt(j);
                // Splits at the first '=' that is not directly after a backslash. An '=' at
                // position 0 is never a split point. A component with no such '=' is dropped, and
                // name and value are not trimmed. Components are read from index size-1 down to 0.
                if (c == '=' && previous != null && previous != '\\') {
                    n = component.substring(0, j);
                    v = component.substring(j + 1);
                    break;
                } else {
                    previous = Character.valueOf(c);
                }
            }
            if (n != null && v != null) {
                retVal.add(new NameValuePair(n, v));
            }
        }
        return retVal;
    }

    /**
     * Takes a UPN based login name and extracts the SAM account name, e.g., takes <code>user@corp.example</code>,
     * and returns <code>user</code> from it.
     *
     * @param userPrincipalName
     *            The UPN
     * @return The SAM account name, or the given value if the format doesn't meet the requirements above
     */
    public static String getSamAccountFromUpnLoginName(String userPrincipalName) {
        if (StringUtils.isNotEmpty(userPrincipalName)) {
            int idx = userPrincipalName.indexOf(AT);
            // Uses the first '@'. A leading '@' or no '@' returns the input unchanged.
            if (idx > 0) {
                userPrincipalName = userPrincipalName.substring(0, idx);
            }
        }
        return userPrincipalName;
    }

    /**
     * Takes an NT/AD based login name and a UPN, e.g., takes <code>corp\\user</code>, and
     * returns <code>user@corp</code>.
     *
     * @param ntName
     *            The NT/AD name
     * @return The UPN, or the given value if the format doesn't meet the requirements above
     */
    public static String getUpnFromNtAdLoginName(String ntName) {
        if (StringUtils.isNotEmpty(ntName)) {
            int idx = ntName.lastIndexOf(SLASH);
            // If there is nothing to the right of the slash or nothing to the left there is a problem!
            if (idx > 0 && (ntName.length() > idx + 1)) {
                String domain = ntName.substring(0, idx);
                domain = domain.replace(SLASH, PERIOD);
                ntName = ntName.substring(idx + 1) + AT + domain;
            }
        }
        return ntName;
    }

    /**
     * Takes a UPN based login name and extracts the domain, e.g., takes <code>user@corp.example</code>, and
     * returns <code>corp.example</code>.
     *
     * @param userPrincipalName
     *            The UPN
     * @return The domain, or the given value if the format doesn't meet the requirements above
     */
    public static String getDomainFromUpn(String userPrincipalName) {
        if (StringUtils.isNotEmpty(userPrincipalName)) {
            int idx = userPrincipalName.indexOf(AT);
            // Uses the first '@', so "a@b@c" gives "b@c". A leading or trailing '@' returns the
            // input unchanged.
            if (idx > 0 && (userPrincipalName.length() > idx + 1)) {
                userPrincipalName = userPrincipalName.substring(idx + 1);
            }
        }
        return userPrincipalName;
    }

    /**
     * Initializes the cached {@link #useDomainTemplate} and {@link #domainTemplateList} variables.
     *
     * @return Whether to use the domain template or not.
     */
    private static Boolean initUseDomainTemplate() {
        // Set to FALSE first so that a missing property or an invalid name leaves the template
        // off. In that case domainTemplateList is never read.
        useDomainTemplate = Boolean.FALSE;
        String domainComponent = getDomainComponent();
        if (StringUtils.isNotEmpty(domainComponent)) {
            try {
                // Only the attribute names are kept, so "DC=corp,DC=example" gives the template
                // [DC, DC] and the values are ignored.
                List<NameValuePair> nameValuePairList = parseComponent(new DpaLdapName(domainComponent));
                domainTemplateList = new ArrayList<>();
                for (NameValuePair nameValuePair : nameValuePairList) {
                    domainTemplateList.add(nameValuePair.getName());
                }
                useDomainTemplate = Boolean.TRUE;
            } catch (InvalidNameException e) {
                LOGGER.warn("An error occurred attempting to set the domain/base dn component template, using default.", e);
            }
        }
        return useDomainTemplate;
    }

    private static String getDomainComponent() {
        String domainComponent;
        if (SecurityUtils.isAd()) {
            domainComponent = System.getProperty("com.zaltadex.security.ldap.ad.domain.component");
        } else {
            domainComponent = System.getProperty("com.zaltadex.security.ldap.domain.component");
        }
        // An unset or empty property turns the template off. The value "infer", in any case, uses
        // the configured LDAP base DN instead.
        if (StringUtils.isEmpty(domainComponent)) {
            return null;
        } else if ("infer".equalsIgnoreCase(domainComponent)) {
            domainComponent = SecurityUtils.getLdapBaseDn();
        }
        return domainComponent;
    }

    /**
     * Simple validation test of the DN string.
     *
     * @param dnString The name to test.
     * @return True if the string is a valid name; false otherwise.
     */
    public static boolean isValidDN(String dnString) {
        try {
            // Any exception from parsing, of any type, gives false.
            new DpaLdapName(dnString);
            return true;
        } catch (Exception ignore) {
            return false;
        }
    }

    /**
     * Validates the format of user principal.
     *
     * @param username the user principal to test
     * @return {@linkplain Boolean#TRUE True} if the passed in user principal is valid, {@linkplain Boolean#FALSE False}
     * otherwise
     */
    public static boolean isUserPrincpalName(String username) {
        try {
            new InternetAddress(username).validate();
        } catch (AddressException e) {
            LOGGER.trace("username {} is not a valid userPrincipalName {}", username, e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Validates the format of name to check if this is a NT active directory login name.
     *
     * @param name the login name to test
     * @return {@linkplain Boolean#TRUE True} if the passed login name is probably valid, {@linkplain Boolean#FALSE}
     */
    public static boolean isNtAdName(String name) {
        boolean isNtAdName = false;
        // name must not be null. True only if some backslash is neither first nor last, so
        // "\corp\bob" is true because of its second backslash.
        int len = name.length() - 1;
        for (int i = 0; i < name.length(); i++) {
            if (name.charAt(i) == SLASH.charAt(0)) {
                // Make sure the '\' character is neither the first nor the last.
                if (i > 0 && i < len) {
                    isNtAdName = true;
                    break;
                }
            }
        }
        return isNtAdName;
    }

    /**
     * Returns <code>true</code> if the {@code username} should be treated as just the SAM User Name
     * @param username the username to test
     * @return {@linkplain Boolean#TRUE True} if the {@code username} should be treated as just the SAM User Name
     */
    public static boolean isSamAccountName(String username) {
        // username must not be null. An empty string returns true.
        boolean isSam = true;
        for (int i = 0; i < username.length(); i++) {
            char c = username.charAt(i);
            // If the value contains any of the following, it's an NT_LOGIN_NAME, UPN, or full dn,
            // but not an SamUserName
            if (c == '\\' || c == '@') {
                isSam = false;
                break;
            }
        }
        return isSam;
    }

    /**
     * Returns the relative user search base. Ex. given:
     *      ou=Corporate Users,dc=example,dc=ldap
     * and searchBase
     *      ou=Users,ou=Corporate Users,dc=example,dc=ldap
     * the function would return
     *      ou=Users
     * <p>
     * If the relative search base cannot be determined, the provided searchbase is returned as-is.
     *
     * @param baseDn The base DN
     * @param searchBase The full user search base
     * @return The {@link String} that is the relative user search base.
     */
    public static String getRelativeSearchBase(String baseDn, String searchBase) {
        String relativeSearchBase = searchBase;
        try {
            if (baseDn == null) {
                LOGGER.trace("getRelativeUserSearchBase may be inaccurate as base DN is not set.");
            }
            // The relative search base is the search base with the base DN removed.
            DpaLdapName ldapBase = new DpaLdapName(baseDn);
            DpaLdapName ldapSearchBase = new DpaLdapName(searchBase);
            ldapSearchBase.removeFirst(ldapBase);
            relativeSearchBase = ldapSearchBase.toString();
        } catch (InvalidNameException e) {
            // already set to the searchBase, but log it anyway
            LOGGER.trace("Error getting relative search base for {} and {}: {}", baseDn, searchBase,
                e.getLocalizedMessage());
        }
        return relativeSearchBase;
    }

    /**
     * Obtains the server and root CA certificates from the specified AD server.
     *
     * @param connectionProperties LDAP connection properties that provide server details much needed to
     * query the server's root certificate
     * @return X509Certificate[] The first element is the server certificate, and the second one is CA certificate.
     * This method does not throw an exception. If this method fails for whatever reason (connection failure, CA
     * certificate not found, etc.),
     * at least one of the two certificates, or both, will be null.
     */
    public static X509Certificate[] getServerAndRootCACertificates(LdapConnectionProperties connectionProperties) {

        // The chain is ordered by the server certificate at the lowest index, and root certificate at the
        // last index
        X509Certificate[] chain;

        // Extract certificates from the SSL connection to the server
        try {
            chain = SslUtils.retrieveCertificateChainFromServer(
                connectionProperties.getDomain(), connectionProperties.getPort());
            // Rejecting an empty chain guarantees that chain[0] and chain[chain.length-1] exist
            // below.
            if (chain.length == 0) {
                throw new IllegalStateException("SSL connection succeeded but the server provided no certificate chain.");
            }
        } catch (Exception e) {
            LOGGER.warn("Failed to get trust chain of the AD/LDAP server", e);
            // On any failure in this step both entries are null, and the array always has length
            // 2.
            return new X509Certificate[] {null, null};
        }

        // Make sure the chain is ordered by server certificate (lowest) and root certificate (highest)
        boolean success = SslUtils.sortCertificatesFromLeafToRoot(chain);
        // A failed sort is only logged, and the ends of the possibly unsorted chain are still
        // used.
        if (!success) {
            LOGGER.warn("Identification of the lowest and highest certificate of the trust chain may have failed.");
        }

        // Server certificate is the lowest in the certificate chain
        X509Certificate ldapServerCert = chain[0];
        // Top-most certificate in a chain may or may not be the root CA certificate of the server
        X509Certificate topCertificate = chain[chain.length-1];

        LOGGER.debug("Server certificate of the AD/LDAP server has been resolved to\n: {}", ldapServerCert);

        // Obtain the root CA certificate of the AD/LDAP server
        X509Certificate rootCACert = null;
        // A self-signed top certificate is taken as the root without querying the directory. A
        // single-certificate chain makes the server certificate the root.
        if (! SslUtils.isSelfSigned(topCertificate)) {
            // if the certificate chain in SSL connection doesn't contain root CA certificate, then
            // query the active directory for it
            LOGGER.debug("Certificate chain provided in SSL handshake with the AD/LDAP server does "
                + "not contain the root certificate.");
            // Certificate equality compares the encoded form, so the same CA certificate found
            // under several search bases is kept once.
            Set<X509Certificate> acceptedCerts = new HashSet<>();
            try {
                LOGGER.debug("Querying certificates from AD server using connection properties [{}].",
                    connectionProperties);
                queryCACertificates(connectionProperties, acceptedCerts);
            } catch (Exception e) {
                LOGGER.warn("Failed to query the AD/LDAP server for CA certificates.", e);
            }
            // Validate the server certificates against the root CA certificate received from the server
            // No CA certificate means the server certificate cannot be validated
            for (X509Certificate cert : acceptedCerts) {
                try {
                    // Validate chain against the most parent certificate
                    topCertificate.verify(cert.getPublicKey());
                    LOGGER.debug("Identified issuer of top-most certificate provided by the server in SSL "
                        + "handshake.");
                    LOGGER.trace("Top-most certificate provided by the server:\n{}", topCertificate);
                    LOGGER.trace("Issuer of the top-most server certificate:\n{}", cert);

                    // Make sure the issuer is a root certificate
                    if (SslUtils.isSelfSigned(cert)) {
                        rootCACert = cert;
                        break;
                    } else {
                        LOGGER.warn("Issuer of the top-most certificate is not a root certificate. Trying next certificate...");
                    }
                } catch (Exception e) {
                    continue;
                }
            }
        } else {
            // The certificate chain in the SSL connection ends with the root CA certificate, extract it
            LOGGER.debug("Certificate chain provided in SSL handshake with the AD/LDAP server contains the root certificate.");
            rootCACert = topCertificate;
        }
        if (rootCACert != null) {
            LOGGER.debug("Root CA certificate of the AD/LDAP server has been resolved to\n: {}", rootCACert);
        } else {
            LOGGER.warn("Failed to obtain or identify the root CA certificate.");
        }
        return new X509Certificate[] {ldapServerCert, rootCACert};
    }

    /**
     * Queries the directory for {@code cACertificate} entries under the configured search bases.
     *
     * @param connectionProperties relevant connection properties that will be used to connect to the directory
     * @param querySearchResults the set the certificates queried from the server are added to.
     * @throws Exception
     */
    public static void queryCACertificates(LdapConnectionProperties connectionProperties,
        Set<X509Certificate> querySearchResults) throws Exception {
        // The user must parse as a DN or validate as an internet address. Otherwise this fails
        // before any connection is made.
        if (!(isValidDN(connectionProperties.getUser()) || isUserPrincpalName(connectionProperties.getUser()))) {
            throw new IllegalArgumentException(connectionProperties.getUser() + " has invalid format for a username");
        }
        String baseDn = LdapConfigurationUtils.getBaseDn(connectionProperties, true);

        // Split the search base DNs if there are multiple
        String[] rawSearchBaseDns = caCertificatesSearchBaseDns.split(";");

        for (String rawSearchBaseDn : rawSearchBaseDns) {
            // Replace the placeholder with actual base DN
            String searchBaseDn = rawSearchBaseDn.replace("{0}", baseDn);
            LOGGER.trace("Using search base [{}]", searchBaseDn);

            DirContext ctx = null;
            NamingEnumeration<SearchResult> results = null;
            // A fresh environment is built for each search base, so settings from a previous base
            // do not carry over.
            Hashtable<String, String> environment = LdapConfigurationUtils.getInitialDirContextEnv(connectionProperties);
            // Makes JNDI return cACertificate values as byte[] rather than String, which the
            // byte[] check below depends on.
            environment.put("java.naming.ldap.attributes.binary", "cACertificate");
            if (connectionProperties.isSsl()) {
                environment = LdapConfigurationUtils.getSslTrustAllDirContextEnv(environment);
            }
            try {
                ctx = new InitialDirContext(environment);
                SearchControls searchControls = new SearchControls();
                searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
                searchControls.setReturningObjFlag(true);
                // With trace on, all attributes are returned so that name, distinguishedName and
                // cACertificateDN can be logged.
                if (!LOGGER.isTraceEnabled()) {
                    searchControls.setReturningAttributes(new String[] {"cACertificate"});
                }
                // setCaCertificatesSearchFilter must have been called before this. The search
                // covers the whole subtree under searchBaseDn.
                results = ctx.search(searchBaseDn, caCertificatesSearchFilter, searchControls);
                while (results.hasMoreElements()) {
                    SearchResult result = results.nextElement();
                    Attributes attributes = result.getAttributes();
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace("Processing search result entry with name='{}', distinguishedName='{}', cACertificateDN='{}'", attributes.get("name"), attributes.get("distinguishedName"), attributes.get("cACertificateDN"));
                    }
                    Attribute cACertificateAttribute = attributes.get("cACertificate");
                    if (cACertificateAttribute == null) {
                        // for whatever reason, we might have a binary version
                        cACertificateAttribute = attributes.get("cACertificate;binary");
                    }
                    if (cACertificateAttribute != null) {
                        NamingEnumeration<?> rawCerts = cACertificateAttribute.getAll();
                        while (rawCerts.hasMore()) {
                            // final byte stream
                            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                            Object rawCert = rawCerts.nextElement();

                            // A value that is not byte[] leaves the stream empty, so
                            // generateCertificate throws. The catch below then ends this search
                            // base, skipping its remaining entries but keeping the certificates
                            // already added.
                            if (rawCert instanceof byte[]) {
                                byteStream.write((byte[])rawCert);
                            }
                            ByteArrayInputStream certStream = new ByteArrayInputStream(byteStream.toByteArray());
                            CertificateFactory factory = CertificateFactory.getInstance("X.509");
                            X509Certificate certificate = (X509Certificate)factory.generateCertificate(certStream);
                            querySearchResults.add(certificate);
                            LOGGER.trace("cACertificate of the search result entry is: {}", certificate);
                        }
                    }
                }
            } catch (Exception e) {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace("Error querying the AD/LDAP server for certificates", e);
                } else {
                    // by default, this isn't really an error!
                    LOGGER.warn("Error querying the AD/LDAP server for certificates. This is normal if the search base DN does not exist. Error is: {}", e.toString());
                }
            } finally {
                // Results are closed before the context. Close failures are logged and do not stop
                // the next search base.
                if (results != null) {
                    try {
                        results.close();
                    } catch (Exception e) {
                        LOGGER.warn("Could not close LDAP query results", e);
                    }
                }
                if (ctx != null) {
                    try {
                        ctx.close();
                    } catch (Exception e) {
                        LOGGER.warn("Could not close directory context", e);
                    }
                }
            }
        }
    }

    public static void setCaCertificatesSearchBaseDns(String caCertificatesSearchBaseDns) {
        LdapUtils.caCertificatesSearchBaseDns = caCertificatesSearchBaseDns;
    }

    public static void setCaCertificatesSearchFilter(String caCertificatesSearchFilter) {
        LdapUtils.caCertificatesSearchFilter = caCertificatesSearchFilter;
    }
}
