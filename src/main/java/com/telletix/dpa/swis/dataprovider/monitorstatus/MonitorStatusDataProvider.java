/*
 * Lists every MonitorStatus value as a row of a lookup relation. createRelation hands the
 * requested properties to generateTuples, which builds one row per constant in declaration order
 * and fills each requested column from that status. No filter is applied here, so the result
 * always holds one row per status.
 */
package com.telletix.dpa.swis.dataprovider.monitorstatus;

import com.zaltadex.iwc.database.monitoring.MonitorStatus;
import com.telletix.data.entity.schemamodel.IProperty;
import com.telletix.data.query.DBNull;
import com.telletix.data.query.ITuple;
import com.telletix.data.query.Tuple;
import com.telletix.data.swql.IPropertyReference;
import com.telletix.data.swql.IStorageEntityReference;
import com.telletix.dpa.swis.dataprovider.BaseDataProvider;
import com.telletix.dpa.swis.dataprovider.utils.EnumTransformer;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MonitorStatusDataProvider
    extends BaseDataProvider
{
    private final static Logger LOGGER = LoggerFactory.getLogger(MonitorStatusDataProvider.class);

    @Override
    public Iterable<ITuple> createRelation(final IStorageEntityReference entity,
        final Iterable<IProperty> properties)
    {
        LOGGER.trace("createRelation");
        return generateTuples(properties, entity.getProperties());
    }

    private List<ITuple> generateTuples(final Iterable<IProperty> properties,
        final Iterable<? extends IPropertyReference> propertyReferences)
    {
        final List<ITuple> result = new ArrayList<>();

        final Tuple relationTemplate = createTupleForProperties(properties);
        int numColumns = relationTemplate.getFieldCount();

        // Entry i names the property whose value the loop writes at column i.
        final MonitorStatusQueryProperty[] queryProperties = translateProperties(properties,
            MonitorStatusQueryProperty.getMapping(), new MonitorStatusQueryProperty[numColumns]);
        for (final MonitorStatus monitorStatus : MonitorStatus.values())
        {
            final Tuple tuple = new Tuple(relationTemplate);

            for (int i = 0; i < numColumns; i++)
            {
                // Id comes from EnumTransformer and Description from toString; a null from the
                // transformer becomes DBNull.Value.
                Object value = null;
                // FILL in the columns
                switch (queryProperties[i])
                {
                    case ID:
                        value = EnumTransformer.monitorStatusToSwisStatus(monitorStatus);
                        break;
                    case DESCRIPTION:
                        value = monitorStatus.toString();
                        break;
                }
                if (value == null)
                {
                    value = DBNull.Value;
                }
                tuple.set(i, value);
            }
            // With N status constants and columns Id and Description requested, the result has N
            // rows of two fields each.
            result.add(tuple);
        }
        return result;
    }
}
