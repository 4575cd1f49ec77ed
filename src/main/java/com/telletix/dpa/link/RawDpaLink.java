/*
 * Holds a link kind with its unformatted parameters, for later evaluation into a link value.
 */
package com.telletix.dpa.link;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

public class RawDpaLink {

    @NotNull
    private final DpaLink dpaLink;
    @NotNull
    private final Object[] linkParams;

    public RawDpaLink(@NotNull final DpaLink dpaLink, @NotNull final Object... linkParams) {
        this.dpaLink = dpaLink;
        // The array is kept, not copied, so changes by the caller or through getLinkParams alter
        // the parameters that are later formatted.
        this.linkParams = linkParams;
    }

    @NotNull
    public DpaLink getDpaLink() {
        return dpaLink;
    }

    @NotNull
    public Object[] getLinkParams() {
        return linkParams;
    }

    @Override
    public String toString() {
        return "RawDpaLink{" +
            "dpaLink=" + dpaLink +
            ", linkParams=" + Arrays.toString(linkParams) +
            '}';
    }
}
