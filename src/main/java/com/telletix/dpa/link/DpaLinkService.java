/*
 * Turns a link kind and its parameters into a labelled absolute link value.
 */
package com.telletix.dpa.link;

import org.jetbrains.annotations.NotNull;

public interface DpaLinkService {
    @NotNull
    DpaLinkValue evaluateLink(@NotNull RawDpaLink rawDpaLink);

    @NotNull
    DpaLinkValue evaluateLink(@NotNull DpaLink dpaLink, @NotNull Object... linkParams);
}
