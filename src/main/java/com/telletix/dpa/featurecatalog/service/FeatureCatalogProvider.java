/*
 * Reads a class path resource as UTF-8 text on the first request and keeps the result, so later
 * requests return the kept text without reading again.
 */
package com.telletix.dpa.featurecatalog.service;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the feature catalog from a JSON resource on the class path, once.
 */
public class FeatureCatalogProvider implements IFeatureCatalogProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger(FeatureCatalogProvider.class);

    private final String resourceName;
    private String featureCatalog;
    private boolean loaded;

    /**
     * @param resourceName class path resource holding the catalog, e.g. "featureCatalog.json"
     */
    public FeatureCatalogProvider(String resourceName) {
        this.resourceName = resourceName;
    }

    @Override
    public synchronized String getFeatureCatalogInJson() {
        // A flag is used instead of a null check because a missing or unreadable resource yields
        // null, and that null is kept too, so the read is not retried; synchronization makes
        // concurrent first calls read once.
        if (!loaded) {
            featureCatalog = load();
            loaded = true;
        }
        return featureCatalog;
    }

    private String load() {
        // The name is resolved by the class loader, so it is taken from the class path root with
        // no leading slash; try-with-resources closes the stream.
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(resourceName)) {
            if (in == null) {
                LOGGER.warn("Feature catalog resource [{}] not found.", resourceName);
                return null;
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        catch (IOException e) {
            LOGGER.error("Unable to read feature catalog resource [{}].", resourceName, e);
            return null;
        }
    }
}
