/*
 * Stores, reads and deletes JWT token rows in the CONTOKEN table through the inherited JDBC
 * template. An LDAPDN value of "NA" marks a local, non-LDAP user: lookups and deletes translate a
 * null LDAP DN into that marker, and getTokens translates it back to null. saveToken takes its id
 * from the key generator before inserting, and getTokens and getTokensByBaseDn build JwtToken
 * objects without the token text.
 */
package com.zaltadex.iwc.data.tokenauthentication.dao;

import com.zaltadex.idc.core.advisors.annotations.SecurityResource;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.core.dao.AbstractRepositoryDao;
import com.zaltadex.iwc.core.dao.KeyGeneratorDao;
import com.zaltadex.iwc.data.tokenauthentication.domain.JwtToken;
import com.zaltadex.iwc.data.tokenauthentication.domain.JwtTokenPayload;
import com.zaltadex.iwc.data.tokenauthentication.enums.JwtTokenType;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowCallbackHandler;

@SecurityResource
public class JwtTokenAuthenticationDaoImpl extends AbstractRepositoryDao implements JwtTokenAuthenticationDao {

   /**
    * Marker kept in LDAPDN for local users; the lookups and deletes below compare against it
    * instead of null.
    */
   private static final String DPA_USER_LDAP_DN = "NA";

   @Autowired
   private KeyGeneratorDao keyGeneratorDao;

   @Override
   public long saveToken(String issuer, String subject, String ldapDn, Instant expiration, String token,
         JwtTokenType type) {
      logger.trace("saveToken(issuer = {}, subject = {}, ldapDn = {}, expiration ={}, type={})", issuer, subject, ldapDn,
            expiration, type);
      // The id comes from the key generator rather than the database, so it is known before the
      // insert and can be returned.
      long id = keyGeneratorDao.generateKey("CONTOKEN", "ID");

      Timestamp expirationTs = null;
      // Instant.MAX is stored as a NULL EXPIRATION, which JwtToken.isExpired reads as never
      // expiring.
      if (expiration.equals(Instant.MAX)) { // token without expiration
         expirationTs = null;
      } else {
         expirationTs = Timestamp.from(expiration);
      }
      String typeAsString = type == null ? null: type.name();
      // When ldapDn is null, LDAPDN is left out of the insert, so the stored value comes from the
      // table definition.
      if (ldapDn != null)  {
         getJdbcTemplate().update(
            "insert into CONTOKEN (ID, ISSUER, SUBJECT, LDAPDN, EXPIRATION, TOKEN, TYPE) values (?, ?, ?, ?, ?, ?, ?)",
            new Object[] { id, issuer, subject, ldapDn, expirationTs, token, typeAsString });
      } else {
         getJdbcTemplate().update(
               "insert into CONTOKEN (ID, ISSUER, SUBJECT, EXPIRATION, TOKEN, TYPE) values (?, ?, ?, ?, ?, ?)",
               new Object[] { id, issuer, subject, expirationTs, token, typeAsString });
      }
      return id;
   }

   @Override
   public void deleteTokens(Set<Long> tokenIds) {
      logger.trace("deleteTokens(tokenIds = {})", tokenIds);
      // One "?" per id, e.g. three ids give "?,?,?", so the ids are bound as parameters instead of
      // pasted into the SQL.
      String placeholders = tokenIds.stream().map(t -> "?").collect(Collectors.joining(","));
      getJdbcTemplate().update("delete from CONTOKEN where ID in (" + placeholders + ")", tokenIds.toArray());
   }

   @Override
   public int deleteAllIssuerTokens(String issuer) {
      logger.trace("deleteAllIssuerTokens(issuer=[{}])", issuer);
      // Only local-user rows with LDAPDN "NA" for this issuer are deleted; the returned count is
      // the number of rows removed.
      return getJdbcTemplate().update("delete from CONTOKEN where ISSUER = ? and LDAPDN = ?", issuer, DPA_USER_LDAP_DN);
   }

   @Override
   public void deleteAllLdapIssuersTokens() {
      logger.trace("deleteAllIssuerTokens()");
      // Under SQL comparison rules a row with a NULL LDAPDN does not satisfy "!=" and is kept.
      getJdbcTemplate().update("delete from CONTOKEN where LDAPDN != ?", DPA_USER_LDAP_DN);
   }

   @Override
   public String getToken(String issuer, String subject, String ldapDn) {
      logger.trace("getToken(issuer = {}, subject = {}, ldapDn = {})", issuer, subject, ldapDn);
      // With a null ldapDn, only local users, whose LDAPDN is "NA", are matched;
      // queryForObject throws when zero or several rows match.
      if (ldapDn != null) {
         return getJdbcTemplate().queryForObject(
            "select TOKEN from CONTOKEN where ISSUER = ? and SUBJECT = ? and LDAPDN = ?", String.class,
            issuer, subject, ldapDn);
      } else {
         return getJdbcTemplate().queryForObject(
               "select TOKEN from CONTOKEN where ISSUER = ? and SUBJECT = ? and LDAPDN = ?", String.class,
               issuer, subject, DPA_USER_LDAP_DN);
      }
   }

   @Override
   public Set<JwtToken> getTokens() {
      Set<JwtToken> tokens = new HashSet<>();
      getJdbcTemplate()
            .query("select ID, ISSUER, SUBJECT, LDAPDN, EXPIRATION, CORRUPTED, TYPE from CONTOKEN",
                   (RowCallbackHandler) (ResultSet rs) -> {
                      // A NULL TYPE yields a null type; a name with no matching constant makes
                      // valueOf throw IllegalArgumentException.
                      JwtTokenType tokenType = null;
                      if (rs.getString("TYPE") != null) {
                         tokenType = JwtTokenType.valueOf(rs.getString("TYPE"));
                      }
                      String ldapDn = rs.getString("LDAPDN");
                      // The "NA" marker is mapped back to a null base DN, so
                      // JwtTokenPayload.isLdapUser is false for local users.
                      JwtTokenPayload tokenPayload = new JwtTokenPayload(rs.getString("ISSUER"), rs.getString("SUBJECT"), 
                            DPA_USER_LDAP_DN.equals(ldapDn) ? null : ldapDn, rs.getTimestamp("EXPIRATION"));
                      // TOKEN is not selected, so getToken() on these objects returns null;
                      // duplicate ids collapse in the set because JwtToken equality uses only the
                      // id.
                      tokens.add(
                            new JwtToken(rs.getLong("ID"),
                                  tokenPayload,
                                  StringUtils.booleanFromCharString(rs.getString("CORRUPTED")),
                                  tokenType));
                   });
      return tokens;
   }

   @Override
   public Set<JwtToken> getTokensByBaseDn(String baseDn) {
      Set<JwtToken> tokens = new HashSet<>();
      getJdbcTemplate()
            .query("select ID, ISSUER, SUBJECT, EXPIRATION, CORRUPTED from CONTOKEN where LDAPDN = ?", new Object[]{baseDn},
                   (RowCallbackHandler) (ResultSet rs) -> {
                      JwtTokenPayload tokenPayload = new JwtTokenPayload(rs.getString("ISSUER"), rs.getString("SUBJECT"), baseDn, rs.getTimestamp("EXPIRATION"));
                      tokens.add(new JwtToken(rs.getLong("ID"), tokenPayload,
                                              StringUtils.booleanFromCharString(rs.getString("CORRUPTED")), null));
                   });
      return tokens;
   }

   @Override
   public void markTokensCorrupted() {
      logger.trace("markTokensCorrupted()");
      // The update has no WHERE clause, so every row is flagged, whatever its issuer or user.
      getJdbcTemplate().update("update CONTOKEN set CORRUPTED = ?", StringUtils.booleanToCharString(true));
   }

}
