package com.zaltadex.ignite.common.utils.xml;

import com.zaltadex.idc.database.metrics.domain.MetricParameterRequirement;
import com.zaltadex.ignite.common.parameters.Parameter;

import org.apache.commons.digester.AbstractObjectCreationFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;

/**
 * Creates a {@link MetricParameterRequirement} object from the "name" and "value" attributes.
 * Returns null if either attribute is missing or the name is not a known {@link Parameter}.
 */
public class MetricParameterRequirementCreationFactory extends AbstractObjectCreationFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(MetricParameterRequirementCreationFactory.class);

    @Override
    public Object createObject(Attributes attributes) throws Exception {
        String name = attributes.getValue("name");
        String value = attributes.getValue("value");
        if (name != null && value != null) {
            try {
                // valueOf matches enum constant names exactly and is case-sensitive.
                Parameter parameter = Parameter.valueOf(name);
                return new MetricParameterRequirement(parameter, value);
            } catch (IllegalArgumentException e) {
                LOGGER.warn("Invalid parameter name [{}] for metric requirement.", name);
            }
        }
        // A null return means no object is created for this element.
        return null;
    }
}
