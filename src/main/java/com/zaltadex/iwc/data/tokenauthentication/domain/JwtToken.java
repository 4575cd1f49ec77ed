/*
 * Immutable value for one stored token: database id, payload, corrupted flag, optional token text
 * and type. The two shorter constructors default the missing value to null text or a false
 * corrupted flag. Equality and hashing use only the id, so two instances of the same row match
 * even when one lacks the token text.
 */
package com.zaltadex.iwc.data.tokenauthentication.domain;

import com.zaltadex.iwc.data.tokenauthentication.enums.JwtTokenType;

import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

import org.apache.commons.lang3.time.DateUtils;

public class JwtToken {

   private final long id;
   private final JwtTokenPayload payload;
   private final boolean corrupted;
   private final String token;
   private final JwtTokenType type;

   public JwtToken(long id, JwtTokenPayload payload, String token, JwtTokenType type) {
      this(id, payload, token, false, type);
   }
   
   public JwtToken(long id, JwtTokenPayload payload, boolean corrupted, JwtTokenType type) {
      this(id, payload, null, corrupted, type);
   }
   
   public JwtToken(long id, JwtTokenPayload payload, String token, boolean corrupted, JwtTokenType type) {
      super();
      this.id = id;
      this.payload = payload;
      this.token = token;
      this.corrupted = corrupted;
      this.type = type;
   }

   public String getToken() {
      return token;
   }

   public long getId() {
      return id;
   }

   public JwtTokenPayload getTokenPayload() {
      return this.payload;
   }
   
   public boolean isCorrupted() {
      return corrupted;
   }
   
   /**
    * Example: expiration yesterday 23:59 and now today 15:00 gives today 00:00, which is after it,
    * so expired; expiration today 08:00 is not passed by today 00:00, so the token stays valid for
    * the rest of that day. A null expiration date is never expired.
    */
   public boolean isExpired() {
      // Compare the dates by truncating the current date to the day.
      return payload.getExpirationDate() != null && DateUtils.truncate(new Date(), Calendar.DATE).after(payload.getExpirationDate());
   }
   
   public JwtTokenType getType() {
      return type;
   }
   
   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      JwtToken jwtToken = (JwtToken) o;
      return id == jwtToken.id;
   }

   @Override
   public int hashCode() {
      return Objects.hash(id);
   }
}
