/*
 * Serves a fixed relation with one row for each of six alarm levels. Each requested property is
 * translated through AlarmLevelQueryProperty's mapping. ID fields get the level converted by
 * EnumTransformer, NAME fields get the level's toString, and any other handle gets DBNull.Value.
 */
package com.telletix.dpa.swis.dataprovider.alarmlevel;

import com.zaltadex.iwc.alarms.AlarmLevel;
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

public class AlarmLevelDataProvider extends BaseDataProvider {
    private static final Logger LOGGER = LoggerFactory.getLogger(AlarmLevelDataProvider.class);

    public Iterable<ITuple> createRelation(IStorageEntityReference entityRef, Iterable<IProperty> reqProperties) {
        LOGGER.trace("createRelation");
        return generateTuples(reqProperties, entityRef.getProperties());
    }

    private List<ITuple> generateTuples(Iterable<IProperty> reqProperties, Iterable<? extends IPropertyReference> selectedProperties) {
        List<ITuple> rows = new ArrayList<>();

        // process requested properties
        Tuple rowTemplate = createTupleForProperties(reqProperties);
        int fieldCount = rowTemplate.getFieldCount();
        // The handle array is sized to the template's field count so that handle i describes field
        // i of every row.
        AlarmLevelQueryProperty[] propertyHandles = translateProperties(reqProperties, AlarmLevelQueryProperty.getMapping(), new AlarmLevelQueryProperty[fieldCount]);

        // One row per alarm level
        for (AlarmLevel level : new AlarmLevel[]{
                AlarmLevel.FREEWARE,
                AlarmLevel.NONE,
                AlarmLevel.NORMAL,
                AlarmLevel.WARNING,
                AlarmLevel.CRITICAL,
                AlarmLevel.UNKNOWN
        }) {

            Object fieldValue;

            // Each level gets a new Tuple built from the template, so its fields line up with the
            // requested properties.
            Tuple row = new Tuple(rowTemplate);
            // build the structure
            for (int i = 0; i < fieldCount; i++) {
                switch (propertyHandles[i]) {
                    case ID:
                        fieldValue = EnumTransformer.alarmLevelToSwisLevel(level);
                        break;
                    case NAME:
                        fieldValue = level.toString();
                        break;
                    default:
                        fieldValue = null;
                }
                // A null value is stored as DBNull.Value so that handles the switch does not cover
                // still produce a database null.
                if (fieldValue == null) {
                    fieldValue = DBNull.Value;
                }
                row.set(i, fieldValue); // assign the property value
            }

            rows.add(row);
        }

        return rows;
    }

}
