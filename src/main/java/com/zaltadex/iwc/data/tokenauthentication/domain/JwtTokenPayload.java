/*
 * Immutable claims of a token: issuer, subject, LDAP base DN, expiration date and SAML data. The
 * shorter constructors chain down to the full one, defaulting the base DN, expiration and SAML
 * group to null and the SAML flag to false. Equality and hashing use only issuer, subject and base
 * DN, so payloads that differ only in expiration or SAML data are equal, which lets a set hold one
 * payload per user and issuer. A user counts as LDAP when the base DN is non-empty.
 */
package com.zaltadex.iwc.data.tokenauthentication.domain;

import com.zaltadex.ignite.common.utils.StringUtils;

import java.util.Date;
import java.util.List;
import java.util.Objects;

public class JwtTokenPayload {
   private final String issuer;
   private final String subject;
   private final String ldapBaseDn;
   private final Date expirationDate;
   private final boolean samlUser;
   private final List<String> samlGroup;

   public JwtTokenPayload(String issuer, String subject) {
      this(issuer, subject, null);
   }

   public JwtTokenPayload(String issuer, String subject, String ldapBaseDn) {
      this(issuer, subject, ldapBaseDn, null);
   }

   public JwtTokenPayload(String issuer, String subject, String ldapBaseDn, Date expirationDate) {
      this(issuer, subject, ldapBaseDn, expirationDate, false, null);
   }
   
   public JwtTokenPayload(String issuer, String subject, String ldapBaseDn, Date expirationDate, boolean samlUser, List<String> samlGroup) {
      super();
      this.issuer = issuer;
      this.subject = subject;
      this.ldapBaseDn = ldapBaseDn;
      this.expirationDate = expirationDate;
      this.samlUser = samlUser;
      this.samlGroup = samlGroup;
   }

   public boolean isSamlUser() {
	   return samlUser;
   }
   
   public String getIssuer() {
      return issuer;
   }

   public String getSubject() {
      return subject;
   }

   public String getLdapBaseDn() {
      return ldapBaseDn;
   }

   public boolean isLdapUser() {
      // Both null and an empty string give false, so either marks a non-LDAP user.
      return StringUtils.isNotEmpty(ldapBaseDn);
   }

   public Date getExpirationDate() {
      return expirationDate;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      JwtTokenPayload that = (JwtTokenPayload) o;
      return Objects.equals(issuer, that.issuer)
            && Objects.equals(subject, that.subject)
            && Objects.equals(ldapBaseDn, that.ldapBaseDn);
   }

   @Override
   public int hashCode() {
      return Objects.hash(issuer, subject, ldapBaseDn);
   }

public List<String> getSamlGroup() {
	return samlGroup;
}

   
}
