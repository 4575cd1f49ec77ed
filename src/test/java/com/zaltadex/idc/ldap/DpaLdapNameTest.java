/*
 * Checks that DpaLdapName keeps a comma followed by a space inside the last RDN value instead of
 * splitting the name there.
 */
package com.zaltadex.idc.ldap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class DpaLdapNameTest {

    @Test
    void unencodedCommaInTheLastValueKeepsThatRdn() throws Exception {
        // Two RDNs, not three: the unescaped ", " in the CN value stays part of that value.
        DpaLdapName name = new DpaLdapName("OU=Users,CN=Smith, John");
        assertEquals(2, name.size());
        // Index 0 is the rightmost RDN, the CN, as javax.naming.ldap.LdapName orders them.
        assertEquals("Smith, John", name.getRdn(0).getValue());

        // A name with a single RDN keeps the comma as well.
        DpaLdapName single = new DpaLdapName("CN=Smith, John");
        assertEquals("Smith, John", single.getRdn(0).getValue());
    }
}
