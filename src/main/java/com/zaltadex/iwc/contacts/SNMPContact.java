/*
 * A deprecated SNMP contact that adds host, port, community string and instructions to Contact,
 * carried as strings. It has no email: reading it gives null and setting it throws. It can be
 * converted to the newer SnmpContact domain type, and its toString masks the community string.
 */
package com.zaltadex.iwc.contacts;

import com.telletix.dpa.contact.management.domain.ContactStatus;
import com.telletix.dpa.contact.management.snmp.domain.SnmpContact;

@Deprecated(since = "2022.1")
public class SNMPContact extends Contact {
    private String host;
    private String port;
    private String communityString;
    private String instructions;

    public SNMPContact() {
        // The no-argument form leaves the id null, which saveContact treats as a new contact
        // needing an id.
        this(null);
    }

    public SNMPContact(String id) {
        super(id);
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getCommunityString() {
        return communityString;
    }

    public void setCommunityString(String commString) {
        this.communityString = commString;
    }
    
    public String getInstructions() {
        return instructions;
    }
    
    public void setInstructions(String instructions) {
        this.instructions = instructions;
    }
    
    /**
     * Always null, which is why saveContact validates SNMP fields in place of an email.
     */
    @Override
    public String getEmail() {
        return null;
    }
    
    /**
     * Rejects any value, including null, so callers must not set an email on an SNMP contact.
     */
    @Override
    public void setEmail(String email) {
        throw new UnsupportedOperationException("SNMP Contacts do not support the property [email]");
    }
    
    @Override
    public String toString() {
        // the community string acts as a password and is masked
        return "SNMPContact [id="+getId()+",name="+getName()+",host="+host+",port="+port+",communityString="+(communityString == null ? null : "****")+",instructions="+instructions+",active="+isActive()+"]";
    }

    /**
     * Both id and port go through Integer.parseInt, so a null or non-numeric value throws
     * NumberFormatException; the active flag maps to ACTIVE or INACTIVE.
     */
    public SnmpContact toNewSnmpContact() {
        return new SnmpContact(Integer.parseInt(getId()), getName(), (isActive()) ? ContactStatus.ACTIVE : ContactStatus.INACTIVE, getDescription(), host, Integer.parseInt(port), communityString, instructions);
    }
}
