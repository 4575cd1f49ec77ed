package com.zaltadex.idc.database.anomalies.domain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telletix.analytics.predictor.DoubleSeasonalPredictor;
import com.telletix.analytics.predictor.Predictor;

import java.time.Duration;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Map;

import org.junit.jupiter.api.Test;

class PredictionSeriesTest {

    @Test
    void hourlyPredictionsOfTheNextDayFollowTheDailyAndWeeklyPattern() {
        ZonedDateTime trainingStart = ZonedDateTime.of(2024, 3, 4, 0, 0, 0, 0, ZoneId.of("Europe/Prague"));
        // Three weeks of hourly points, so the weekly season is seen three times. 504 is a whole
        // number of weeks, so the first predicted hour falls on the same weekday as the first
        // training hour.
        int hours = 3 * 7 * 24;
        double[] waitTimes = new double[hours];
        for (int t = 0; t < hours; t++) {
            // Fixed noise: (t * 7919) % 11 is 0..10, so the added value is -2.0..2.0. For example,
            // t = 1 gives 10, which adds 2.0.
            waitTimes[t] = expectedWaitTime(t) + ((t * 7919) % 11 - 5) * 0.4;
        }

        // As AnomalyPredictionServiceImpl does: hourly steps, predicting from the hour after the last point.
        Predictor predictor = new DoubleSeasonalPredictor(Duration.ofHours(1));
        predictor.train(waitTimes, trainingStart.toLocalDateTime());
        ZonedDateTime predictionStart = trainingStart.plusHours(hours);
        predictor.predict(24, predictionStart.toLocalDateTime());
        PredictionSeries series = new PredictionSeries(5, predictionStart, predictor.getPredictionResults());

        assertEquals(24, series.getPrediction().size());
        assertEquals(predictionStart, series.getPrediction().firstKey());
        // t continues the training hour count so expectedWaitTime gives each predicted hour the
        // right place in the day and week.
        int t = hours;
        for (Map.Entry<ZonedDateTime, PredictionSeries.PredictionItem> entry : series.getPrediction().entrySet()) {
            assertEquals(predictionStart.plusHours(t - hours), entry.getKey());
            // The 5.0 tolerance leaves room above the ±2.0 noise.
            assertEquals(expectedWaitTime(t), entry.getValue().getPrediction(), 5.0, "hour " + entry.getKey());
            assertTrue(entry.getValue().getStdDev() > 0 && entry.getValue().getStdDev() < 5.0);
            t++;
        }
    }

    /** Busy working hours, quiet weekends. */
    private static double expectedWaitTime(int hour) {
        // Example: hour 130 is 10:00 on day 5, a weekend day, so 120 / 4 = 30.
        int hourOfDay = hour % 24;
        int dayOfWeek = (hour / 24) % 7;
        double daily = hourOfDay >= 8 && hourOfDay < 18 ? 120 : 40;
        return dayOfWeek >= 5 ? daily / 4 : daily;
    }
}
