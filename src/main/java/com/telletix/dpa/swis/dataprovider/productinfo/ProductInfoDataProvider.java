/*
 * Answers product-information queries with a single row whose fields are the requested properties,
 * in request order. Each value comes from getPropertyValue, which reads the product version, the
 * schema version, the stored user UUID, the server ports, the feature catalog or the local UTC
 * offset. An empty result is stored as DBNull.Value. The feature catalog provider must be injected
 * before FeatureCatalog is requested.
 */
package com.telletix.dpa.swis.dataprovider.productinfo;

import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.iwc.utils.IWC;
import com.zaltadex.iwc.utils.ServerInfoUtils;
import com.telletix.data.entity.schemamodel.IProperty;
import com.telletix.data.query.DBNull;
import com.telletix.data.query.ITuple;
import com.telletix.data.query.Tuple;
import com.telletix.data.swql.IStorageEntityReference;
import com.telletix.dpa.featurecatalog.service.IFeatureCatalogProvider;
import com.telletix.dpa.swis.DpaSwisSchemaInfo;
import com.telletix.dpa.swis.dataprovider.BaseDataProvider;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProductInfoDataProvider extends BaseDataProvider {
    private static final Logger LOGGER = LoggerFactory.getLogger(ProductInfoDataProvider.class);

    private IFeatureCatalogProvider featureCatalogProvider;

    public void setFeatureCatalogProvider(IFeatureCatalogProvider featureCatalogProvider) {
        this.featureCatalogProvider = featureCatalogProvider;
    }

    @Override
    public Iterable<ITuple> createRelation(IStorageEntityReference entityReference, Iterable<IProperty> properties) {
        LOGGER.trace("createRelation");
        return generateTuples(properties);
    }

    private List<ITuple> generateTuples(Iterable<IProperty> requestedProperties) {

        final Tuple rowTemplate = createTupleForProperties(requestedProperties);
        final int length = rowTemplate.getFieldCount();
        final ProductInfoQueryProperty[] properties = translateProperties(requestedProperties,
                                                ProductInfoQueryProperty.getMapping(), new ProductInfoQueryProperty[length]);

        final List<ITuple> tupleList = new ArrayList<>();
        // One tuple is filled and returned, so the relation always has exactly one row.
        final Tuple tuple = new Tuple(rowTemplate);
        for (int i = 0; i < length; i++) {
            tuple.set(i, getPropertyValue(properties[i]).orElse(DBNull.Value));
        }
        tupleList.add(tuple);

        return tupleList;
    }

    /**
     * Empty means no value: nullable sources are wrapped with ofNullable, and a property the
     * switch does not handle gives empty.
     */
    private Optional<Object> getPropertyValue(ProductInfoQueryProperty property) {
        switch (property) {
            case PRODUCT_VERSION:
                return Optional.ofNullable(IWC.getVersion());
            case SWIS_SCHEMA_VERSION:
                return Optional.of(DpaSwisSchemaInfo.getSwisSchemaVersion());
            case SWIP_USER_UUID:
                // The stored string is parsed with UUID.fromString, which throws
                // IllegalArgumentException if it is not in UUID form.
                final String swipUserUUID =  getIgniteParameterService().getRepositoryParameterValue(Parameter.SWIP_USER_UUID).getString();
                return Optional.of(UUID.fromString(swipUserUUID));
            case HTTP_PORT:
                return Optional.ofNullable(ServerInfoUtils.getTomcatHttpPort());
            case HTTPS_PORT:
                return Optional.ofNullable(ServerInfoUtils.getTomcatHttpsPort());
            case FEATURE_CATALOG:
                return Optional.ofNullable(featureCatalogProvider.getFeatureCatalogInJson());
            case UTC_OFFSET:
                // The offset is given in hours as a double: +05:30 is 19800 seconds, and
                // 19800/3600.0 gives 5.5, with 3600.0 keeping the fractional part.
                return Optional.of(OffsetDateTime.now().getOffset().getTotalSeconds()/3600.0);

            default:
                return Optional.empty();
        }
    }

}
