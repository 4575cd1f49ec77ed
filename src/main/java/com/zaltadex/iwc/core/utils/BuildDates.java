package com.zaltadex.iwc.core.utils;

import com.zaltadex.iwc.utils.BuildDate;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;

public class BuildDates {
    private static final String buildKey = "4F9717C91158D13882E96CD9018850B8B448";
    private static final String buildDateText = "11/25/2024";

    public static String getBuildDate() {
        String test = buildDateText;
        // If the date text contains "curtime", a fixed default date is returned instead.
        if("11/25/2024".contains("curtime")) {
            test = "01/01/2014";
        }
        return test;
    }
    public static long getBuildEpochMillis(){
        if(!"11/25/2024".contains("curtime")) {
            try {
                // The text is month/day/year and is read as midnight UTC, so 11/25/2024 gives
                // 2024-11-25T00:00Z. Parse errors fall through to the BuildDate fallback below.
                String[] strings = "11/25/2024".split("/");
                return ZonedDateTime.of(Integer.parseInt(strings[2]), Integer.parseInt(strings[0]), Integer.parseInt(strings[1]), 0, 0, 0, 0, ZoneOffset.UTC).toInstant().toEpochMilli();
            } catch (Exception x) {
            }

        }
        //in case that the curtime in the string time stamp
        //was not replaced or the date could not be parsed
        try {
            // Returns 0 when this fallback fails as well.
            BuildDate buildDateObject = new BuildDate();
            ValueTransformer.applyTransform(buildDateObject, 10, 1, "4F9717C91158D13882E96CD9018850B8B448");
            return buildDateObject.getDefaultBuildDate();
        } catch (Exception x) {
            //we can't determine the date ignore error
            return 0L;
        }
    }
}
