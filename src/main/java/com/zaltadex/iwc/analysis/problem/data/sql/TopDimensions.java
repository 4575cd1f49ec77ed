/*
 * Collects the dimension items attached to a problem, grouped by the data dimension each one
 * reports, and writes them out as a flat list of XML item elements. Groups are sorted by the
 * database dimension-name comparator, so getDimensions, the map getter and toXML all list
 * dimensions in that order. Within a group, items stay in the order they were added.
 */
package com.zaltadex.iwc.analysis.problem.data.sql;

import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.analysis.problem.Problem;
import com.zaltadex.iwc.analysis.problem.data.AbstractProblemAdditionalData;
import com.zaltadex.iwc.analysis.problem.data.DatabaseDimensionNameComparator;
import com.zaltadex.iwc.analysis.problem.data.DimensionItem;
import com.zaltadex.iwc.data.DataDimension;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class TopDimensions extends AbstractProblemAdditionalData {

    private static final DatabaseDimensionNameComparator DIMENSION_COMPARATOR = new DatabaseDimensionNameComparator();
    /**
     * Keys go through the comparator, so two dimensions it ranks as equal share one list;
     * getDimensionItemsMap returns this live map.
     */
    private Map<DataDimension, List<DimensionItem>> dimensionMap = new TreeMap<>(DIMENSION_COMPARATOR);

    public TopDimensions(Problem problem) {
        super(problem);
    }

    /**
     * Creates the list the first time a dimension is seen, then appends to it; adding the same
     * item twice stores it twice.
     */
    public void addDimensionItem(DimensionItem dItem) {
        DataDimension key = dItem.getDimension();
        List<DimensionItem> items = dimensionMap.get(key);
        if (items == null) {
            items = new ArrayList<>();
            dimensionMap.put(key, items);
        }
        items.add(dItem);
    }

    public DataDimension[] getDimensions() {
        return dimensionMap.keySet().toArray(new DataDimension[dimensionMap.size()]);
    }

    /**
     * An unknown dimension gives an immutable empty list rather than null; a known one gives the
     * live stored list.
     */
    public List<DimensionItem> getDimensionItemList(DataDimension dimension) {
        List<DimensionItem> list = dimensionMap.get(dimension);
        if (list == null) {
            list = Collections.emptyList();
        }
        return list;
    }

    public Map<DataDimension, List<DimensionItem>> getDimensionItemsMap() {
        return dimensionMap;
    }

    @Override
    public String toXML() {
        StringBuilder sb = new StringBuilder("<dimensions>\n");
        Collection<List<DimensionItem>> collection = dimensionMap.values();
        for (List<DimensionItem> dList : collection) {
            for (DimensionItem dItem : dList) {
                sb.append("<item typeId=\"").append(dItem.getDimension().getId());
                sb.append("\" id=\"").append(dItem.getId());
                // Invalid XML characters are stripped before escaping; the ids and wait time are
                // appended unescaped.
                String name = StringUtils.escapeXML(StringUtils.removeInvalidXMLCharacters(dItem.getName()));
                sb.append("\" name=\"").append(name);
                sb.append("\" waitTime=\"").append(dItem.getWaitTime()).append("\"/>\n");
            }
        }
        sb.append("</dimensions>\n");
        return sb.toString();
    }

}
