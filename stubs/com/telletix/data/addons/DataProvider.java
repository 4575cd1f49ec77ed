/*
 * Stand-in for the maker's information-service data library class of the same name (no registry
 * serves it): base of the data providers.
 */
package com.telletix.data.addons;

import com.telletix.data.entity.schemamodel.IProperty;
import com.telletix.data.entity.schemamodel.ISchemaElementLookup;
import com.telletix.data.entity.schemamodel.ISettingElement;
import com.telletix.data.query.FieldMetadata;
import com.telletix.data.query.IDataProvider;
import com.telletix.data.query.ITuple;
import com.telletix.data.query.Tuple;
import com.telletix.data.query.expressions.IExpression;
import com.telletix.data.swql.IPropertyReference;
import com.telletix.data.swql.IStorageEntityReference;
import com.telletix.data.util.TypeInformation;

import java.util.ArrayList;
import java.util.List;

public abstract class DataProvider implements IDataProvider {

    public final void initialize(ISchemaElementLookup<? extends ISettingElement> schema) {
        initializeInternal(schema);
    }

    protected abstract void initializeInternal(ISchemaElementLookup<? extends ISettingElement> schema);

    public abstract TypeInformation translateType(String typeName);

    /**
     * By default a provider does not filter; the caller evaluates the filter on the rows of
     * createRelation.
     */
    @Override
    public boolean entitySupportsFilters(IStorageEntityReference table) {
        return false;
    }

    /**
     * By default the rows of createRelation for which the filter evaluates to TRUE.
     */
    @Override
    public Iterable<ITuple> createFilteredRelation(IStorageEntityReference table, Iterable<IProperty> properties, IExpression filter) {
        Iterable<ITuple> rows = createRelation(table, properties);
        if (filter == null) {
            return rows;
        }
        List<FieldMetadata> fields = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (IPropertyReference reference : table.getProperties()) {
            fields.add(new FieldMetadata(reference.getIdentity(), TypeInformation.ANY));
            names.add(reference.getProperty().getName());
        }
        // The filter finds properties by reference identity, so each row is copied into a tuple
        // whose fields carry those identities.
        Tuple byIdentity = new Tuple(fields);
        List<ITuple> result = new ArrayList<>();
        for (ITuple row : rows) {
            for (int i = 0; i < names.size(); i++) {
                byIdentity.set(i, row.get(row.getOrdinal(names.get(i))));
            }
            if (Boolean.TRUE.equals(filter.evaluate(byIdentity))) {
                result.add(row);
            }
        }
        return result;
    }
}
