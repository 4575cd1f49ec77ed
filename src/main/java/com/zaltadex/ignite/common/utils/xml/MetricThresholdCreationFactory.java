package com.zaltadex.ignite.common.utils.xml;

import com.zaltadex.iwc.alarms.AlarmLevel;
import com.zaltadex.iwc.metrics.domain.MetricThreshold;

import java.util.Locale;

import org.apache.commons.digester.AbstractObjectCreationFactory;
import org.xml.sax.Attributes;

/**
 * Creates a {@link MetricThreshold} of the alarm level its element names, &lt;critical&gt; or &lt;warning&gt; as
 * CustomMetricsXMLWriter writes them under &lt;thresholds&gt;.
 */
public class MetricThresholdCreationFactory extends AbstractObjectCreationFactory {

    @Override
    public Object createObject(Attributes attributes) {
        // Upper-casing in Locale.US keeps "critical" mapping to CRITICAL even under locales with
        // other casing rules, such as Turkish dotted i.
        return new MetricThreshold(AlarmLevel.valueOf(getDigester().getCurrentElementName().toUpperCase(Locale.US)));
    }
}
