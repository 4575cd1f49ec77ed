/*
 * Resolves a file path relative to the location of a resource found by the system class loader,
 * and exposes the result to Spring as a file-backed resource.
 */
package com.zaltadex.idc.util.spring;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.springframework.core.io.AbstractResource;

/**
 * A class used to help Spring load resources from paths relative to a known system resource.
 */
public class ClassLoaderSystemResource extends AbstractResource {

    private File file;

    public ClassLoaderSystemResource(final String knownSystemResource, final String filePath) {
        String systemResourcePath = filePath;
        URL result = ClassLoader.getSystemResource(knownSystemResource);
        if (result != null) {
            // filePath is appended as plain text with no separator added; if the known resource is
            // not found, filePath alone is used.
            systemResourcePath = result.getFile() + filePath;
        }
        // URL paths are percent-encoded, so decoding turns sequences such as %20 back into spaces
        // before the File is built.
        String decoded = URLDecoder.decode(systemResourcePath, StandardCharsets.UTF_8);
        this.file = new File(decoded);
    }

    @Override
    public File getFile() throws IOException {
        return file;
    }

    @Override
    public URL getURL() throws IOException {
        return new URL("file:" + file.getAbsolutePath());
    }

    @Override
    public String getDescription() {
        return "class loader system resource [" + file + "]";
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return new FileInputStream(this.file);
    }
}
