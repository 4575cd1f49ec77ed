package com.telletix.dpa.swis.dataprovider.detaildatadimension;

import com.zaltadex.iwc.data.DataDimensionDataSet;
import com.zaltadex.iwc.data.NormalizedDataDimension;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

/**
 * Reduces a wait data set to its top series plus one summed series for all the others.
 */
public class DataSetAggregator {

    /**
     * Converts dataSet columns that contain more distinct series than N into N+1 series column that
     * <ul>
     *      <li> contains first N top series</li>
     *      <li> contains 1-for-all aggregated series with total for rest of the series
     * </ul>
     *
     * @param originalDataSet
     * @param instancesCount
     * @return
     */
    public static DataDimensionDataSet convertToTopWaitsByTimesliceDataset(DataDimensionDataSet originalDataSet, int instancesCount) {
        String[] seriesIds = originalDataSet.getSeriesIds();
        String[] seriesLabels = originalDataSet.getSeries();
        float[] seriesTotals = originalDataSet.getSeriesTotals();
        Float[][] dataValues = originalDataSet.getDataValues();
        String[] categoryLabels = originalDataSet.getCategories();
        String[] categoryIds = originalDataSet.getCategoryIds();
        NormalizedDataDimension primaryDimension = NormalizedDataDimension.WAIT;

        // return the original DataSet if number of distinct series does not exceed the requested
        if (seriesIds.length <= instancesCount) {
            return originalDataSet;
        }

        // Top series are ranked by their overall totals, not by their values within each
        // timeslice.
        final Set<String> instanceToDisplay = getTopInstanceIds(instancesCount, seriesIds, seriesTotals);

        final DataDimensionDataSet newDataSet = new DataDimensionDataSet(originalDataSet.getPrimaryDimension(), originalDataSet.getSecondaryDimension());

        // This will be useful, when aggregated value represents Instances, which got no aggregation (filled as nulls)
        // We need to know the count of aggregated instances for given category
        int totalCount;

        // iterate over categories = timeslices
        for (int categoryIdx = 0; categoryIdx < categoryLabels.length; categoryIdx++) {
            float total = 0;
            totalCount = 0;

            // iterate over series = instances
            for (int seriesIdx = 0; seriesIdx < seriesIds.length; seriesIdx++) {
                Float dataValue = dataValues[seriesIdx][categoryIdx];
                if (dataValue != null) {
                    if (instanceToDisplay.contains(seriesIds[seriesIdx])) {
                        newDataSet.addDataPoint(categoryLabels[categoryIdx], categoryIds[categoryIdx], seriesLabels[seriesIdx], seriesIds[seriesIdx], dataValue);
                    } else {
                        total += dataValue;
                        totalCount++;
                    }
                }
            }
            // A timeslice where every non-top series is null gets no "All other" point rather than
            // a zero.
            if (totalCount > 0) {
                // This fixed id marks the aggregated series. The label always uses the WAIT
                // dimension, whatever the primary dimension of the data set.
                newDataSet.addDataPoint(categoryLabels[categoryIdx], categoryIds[categoryIdx], getAllOtherLabel(primaryDimension), "-999999", total);
            }
        }
        return newDataSet;
    }


    private static HashSet<String> getTopInstanceIds(int instancesCount, String seriesIds[], float[] seriesTotals) {
        HashSet<String> instanceToDisplay = new HashSet<>();
        ValueWithId[] instancesValues = new ValueWithId[seriesIds.length];

        // copy instances ids and their aggregated values
        for (int seriesId = 0; seriesId < seriesIds.length; seriesId++) {
            instancesValues[seriesId] = new ValueWithId(seriesTotals[seriesId], seriesIds[seriesId]);
        }

        // Sorts largest first. If totals are equal the order is not defined, so which tied series
        // make the cut is arbitrary.
        Arrays.sort(instancesValues, ValueWithId.DESC_COMPARATOR_BY_VALUE);

        for (int i = 0; i < instancesCount && i < seriesIds.length; i++) {
            instanceToDisplay.add(instancesValues[i].getId());
        }
        return instanceToDisplay;
    }


    private static String getAllOtherLabel(NormalizedDataDimension primaryDimension) {
        // For example, a dimension named "Wait" gives "All other Waits".
        return "All other " + primaryDimension.getName() + "s";
    }


    private static class ValueWithId {
        private final String id;
        private final float value;

        public ValueWithId(float value, String id) {
            this.value = value;
            this.id = id;
        }

        public String getId() {
            return id;
        }

        public float getValue() {
            return value;
        }

        public static final Comparator<ValueWithId> DESC_COMPARATOR_BY_VALUE = new Comparator<ValueWithId>() {
            @Override
            public int compare(ValueWithId o1, ValueWithId o2) {
                // The Float.compare result is negated to sort in descending order; null entries
                // come first.
                final int DESC = -1;
                if (o1 == o2) {
                    return 0;
                }
                if (o1 == null) {
                    return DESC;
                }
                if (o2 == null) {
                    return DESC * -1;
                }
                return Float.compare(o1.getValue(), o2.getValue()) * DESC;
            }
        };
    }
}
