/*
 * Token kinds stored by name in the TYPE column, with a lenient lookup by name.
 */
package com.zaltadex.iwc.data.tokenauthentication.enums;

import java.util.Arrays;

public enum JwtTokenType {
   PLATFORM_CONNECT;

   /**
    * Matches ignoring case, e.g. "platform_connect" finds PLATFORM_CONNECT; null or an unknown
    * name returns null instead of throwing as valueOf does.
    */
   public static JwtTokenType fromName(String name) {
      return Arrays.stream(JwtTokenType.values()).filter(t -> name != null && t.name().equalsIgnoreCase(name)).findFirst()
            .orElse(null);
   }
}
