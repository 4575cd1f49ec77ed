package com.telletix.dpa.notification.email;

import java.io.File;

import org.jetbrains.annotations.NotNull;

/**
 * A file that the HTML body of an e-mail refers to by its identifier.
 */
public class EmailInlineResource {

    /**
     * The HTML body refers to the file by this identifier, so it must match the reference used in
     * the HTML.
     */
    @NotNull
    private final String identifier;
    @NotNull
    private final File file;

    public EmailInlineResource(@NotNull String identifier, @NotNull File file) {
        this.identifier = identifier;
        this.file = file;
    }

    @NotNull
    public String getIdentifier() {
        return identifier;
    }

    @NotNull
    public File getFile() {
        return file;
    }
}
