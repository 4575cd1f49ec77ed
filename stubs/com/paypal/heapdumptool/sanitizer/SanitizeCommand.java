/*
 * Stand-in for com.paypal.heapdumptool.sanitizer.SanitizeCommand of the heap dump tool (not served
 * by the registry): what to sanitize and where. By default only byte and char arrays (where text
 * lives) are overwritten.
 */
package com.paypal.heapdumptool.sanitizer;

import java.nio.file.Path;

public class SanitizeCommand {

    private Path inputFile;
    private Path outputFile;
    private DataSize bufferSize = DataSize.ofMegabytes(100);
    private String sanitizationText = "\0";
    private boolean sanitizeByteCharArraysOnly = true;
    private boolean sanitizeArraysOnly = true;

    public Path getInputFile() {
        return inputFile;
    }

    public void setInputFile(Path inputFile) {
        this.inputFile = inputFile;
    }

    public Path getOutputFile() {
        return outputFile;
    }

    public void setOutputFile(Path outputFile) {
        this.outputFile = outputFile;
    }

    public DataSize getBufferSize() {
        return bufferSize;
    }

    public void setBufferSize(DataSize bufferSize) {
        this.bufferSize = bufferSize;
    }

    public String getSanitizationText() {
        return sanitizationText;
    }

    public void setSanitizationText(String sanitizationText) {
        this.sanitizationText = sanitizationText;
    }

    public boolean isSanitizeByteCharArraysOnly() {
        return sanitizeByteCharArraysOnly;
    }

    public boolean isSanitizeArraysOnly() {
        return sanitizeArraysOnly;
    }
}
