/*
 * Pairs a File with the name it is attached under; both fields are final and annotated not null,
 * but the constructor stores the arguments as given without checking them.
 */
package com.telletix.dpa.notification.email;

import java.io.File;

import org.jetbrains.annotations.NotNull;

/**
 * A file attached to an e-mail under the given name.
 */
public class EmailFileAttachment {

    @NotNull
    private final String fileName;
    @NotNull
    private final File file;

    public EmailFileAttachment(@NotNull String fileName, @NotNull File file) {
        this.fileName = fileName;
        this.file = file;
    }

    @NotNull
    public String getFileName() {
        return fileName;
    }

    @NotNull
    public File getFile() {
        return file;
    }
}
