package com.zaltadex.iwc.alerts.template.email;

import java.util.Arrays;

/**
 * Defines the representation format (HTML or TEXT) of the e-mail messages.
 */
public enum EmailTextFormat {
    /**
     * The text could have various HTML tags.
     */
    HTML('H'),
    /**
     * The text is formatted to be compatible with HTML, line breaks are replaced with
     * breakpoint tags (&lt;br&gt;) and tabulators are replaced with em space entities.
     */
    TEXT('T');

    /**
     * Each constant needs its own code, because from() returns the first match.
     */
    private final char abbreviation;

    EmailTextFormat(final char abbreviation) {
        this.abbreviation = abbreviation;
    }

    public char getAbbreviation() {
        return abbreviation;
    }

    /**
     * Looks up a constant by its one-letter code, e.g. 'H' gives HTML; an unknown code throws
     * EnumConstantNotPresentException instead of returning null.
     */
    public static EmailTextFormat from(final char abbreviation) {
        return Arrays.stream(EmailTextFormat.values())
                .filter(val -> val.abbreviation == abbreviation)
                .findFirst()
                .orElseThrow(() -> new EnumConstantNotPresentException(EmailTextFormat.class, String.valueOf(abbreviation)));
    }
}
