/*
 * Stand-in for com.paypal.heapdumptool.sanitizer.SanitizeStreamFactory of the heap dump tool (not
 * served by the registry): opens the command's input and output files, buffered with its buffer
 * size.
 */
package com.paypal.heapdumptool.sanitizer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

public class SanitizeStreamFactory {

    private static final int MAX_BUFFER = 64 * 1024 * 1024;

    private final SanitizeCommand command;

    public SanitizeStreamFactory(SanitizeCommand command) {
        this.command = command;
    }

    public InputStream newInputStream() throws IOException {
        return new BufferedInputStream(Files.newInputStream(command.getInputFile()), bufferSize());
    }

    public OutputStream newOutputStream() throws IOException {
        return new BufferedOutputStream(Files.newOutputStream(command.getOutputFile()), bufferSize());
    }

    private int bufferSize() {
        return (int) Math.max(8192, Math.min(MAX_BUFFER, command.getBufferSize().toBytes()));
    }
}
