/*
 * Classifies a link as internal when its start matches, case-insensitively, a .iwc page, an ng/
 * route, or either under /iwc/.
 */
package com.zaltadex.iwc.utils;

import java.util.regex.Pattern;

public final class RedirectionUtils {
  private static final Pattern INTERNAL_LINK_REGEX = Pattern
      .compile("^(?:\\w+\\.iwc|ng/\\w+|/iwc/(?:ng/\\w+|\\w+\\.iwc))", Pattern.CASE_INSENSITIVE);

  private RedirectionUtils() {}

  public static boolean isLinkInternal(String link) {
    return INTERNAL_LINK_REGEX.matcher(link)
        .find();
  }
}
