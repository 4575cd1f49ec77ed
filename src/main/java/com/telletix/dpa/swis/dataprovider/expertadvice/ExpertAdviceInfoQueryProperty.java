/*
 * Names the three columns of the expert advice relation and maps each column name to its constant.
 */
package com.telletix.dpa.swis.dataprovider.expertadvice;

import com.telletix.dpa.swis.dataprovider.SwisProperty;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public enum ExpertAdviceInfoQueryProperty
    implements SwisProperty
{
    WAIT_ID("WaitId"),
    DATABASE_ID("DatabaseId"),
    ADVICE_INFO("AdviceInfo");

    private static final Map<String, ExpertAdviceInfoQueryProperty> map;

    /**
     * Built once at class load; toUnmodifiableMap throws on a repeated name, so each swisName must
     * stay unique.
     */
    static
    {
        map = Arrays.stream(values()).collect(Collectors.toUnmodifiableMap(ExpertAdviceInfoQueryProperty::getSwisName,
            Function.identity()));
    }

    private final String swisName;

    ExpertAdviceInfoQueryProperty(String swisName)
    {
        this.swisName = swisName;
    }

    @Override
    public String getSwisName()
    {
        return swisName;
    }

    /**
     * Returns null for a name other than WaitId, DatabaseId or AdviceInfo; the match is
     * case-sensitive.
     */
    public static ExpertAdviceInfoQueryProperty parse(final String swisName)
    {
        return map.get(swisName);
    }

    public static Map<String, ExpertAdviceInfoQueryProperty> getMapping()
    {
        return Collections.unmodifiableMap(map);
    }
}
