package com.telletix.dpa.featurecatalog.service;

/**
 * Gives the catalog of the product's features, as JSON, to the information service.
 */
public interface IFeatureCatalogProvider {

    /**
     * @return the feature catalog in JSON, or null when there is none
     */
    String getFeatureCatalogInJson();
}
