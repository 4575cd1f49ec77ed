/*
 * Builds the rows for a database-group query: createRelation hands the requested properties to
 * generateTuples, which reads every database group from the repository and emits one tuple per
 * group whose group type is set. Each column is filled with either the group's id, converted to an
 * Integer, or its name, chosen through DatabaseGroupQueryProperty; any other value becomes DBNull.
 */
package com.telletix.dpa.swis.dataprovider.databasegroup;

import com.zaltadex.iwc.database.groups.DatabaseGroup;
import com.zaltadex.iwc.repository.Repository;
import com.telletix.data.addons.DataProvider;
import com.telletix.data.entity.schemamodel.IProperty;
import com.telletix.data.query.DBNull;
import com.telletix.data.query.ITuple;
import com.telletix.data.query.Tuple;
import com.telletix.data.swql.IPropertyReference;
import com.telletix.data.swql.IStorageEntityReference;
import com.telletix.dpa.swis.dataprovider.BaseDataProvider;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseGroupDataProvider extends BaseDataProvider {
    private static final Logger LOGGER = LoggerFactory.getLogger(DataProvider.class);

    @Override
    public Iterable<ITuple> createRelation(IStorageEntityReference entity, Iterable<IProperty> requestedProperties)
    {
        LOGGER.trace("createRelation");

        return generateTuples(requestedProperties, entity.getProperties());
    }

    private List<ITuple> generateTuples(final Iterable<IProperty> requestedProperties,
                                         final Iterable<? extends IPropertyReference> propertyReferences) {
        final Repository repository = getRepository();
        final List<ITuple> result = new ArrayList<>();

        // The template fixes the column count and order; each row is a copy of it, and
        // propertyArray[i] names the group attribute that fills column i.
        Tuple template = createTupleForProperties(requestedProperties);
        int columnCount = template.getFieldCount();
        DatabaseGroupQueryProperty[] propertyArray =
                translateProperties(requestedProperties, DatabaseGroupQueryProperty.getMapping(), new DatabaseGroupQueryProperty[columnCount]);

        for (DatabaseGroup db : repository.getDatabaseGroups()) {
            if (db.getGroupType() == null) {
                // Skip groups without a group type
                continue;
            }

            try {
                Tuple tuple = new Tuple(template);

                for (int i = 0; i < columnCount; i++) {
                    Object value = null;
                    switch (propertyArray[i]) {
                        case ID:
                            // The id is parsed into an Integer, and a non-numeric id raises
                            // NumberFormatException, which drops the whole row for that group
                            // rather than one column.
                            value = Integer.valueOf(db.getId());
                            break;
                        case NAME:
                            value = db.getName();
                            break;
                    }

                    // A null name, or a property with no case above, is stored as DBNull.Value so
                    // every column of the tuple is set.
                    if (value == null) {
                        value = DBNull.Value;
                    }
                    tuple.set(i, value);
                }

                result.add(tuple);
            } catch (NumberFormatException e) {
                LOGGER.warn("Failed to parse Id of DatabaseGroup: {}", db, e);
            }
        }

        return result;
    }
}
