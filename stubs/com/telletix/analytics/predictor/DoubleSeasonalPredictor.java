/*
 * Stand-in for the maker's analytics library class of the same name (no registry serves it):
 * double seasonal exponential smoothing (Taylor's Holt-Winters method with a daily and a weekly
 * season, additive, damped trend). The smoothing parameters are fitted to the training series by
 * minimizing the squared one-step-ahead errors. With less than two weeks of data the weekly season
 * is left out, with less than two days the daily one too. The standard deviation of a prediction is
 * that of the one-step-ahead errors at the same time of day.
 */
package com.telletix.analytics.predictor;

import com.telletix.analytics.predictor.result.PredictionResult;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.math3.analysis.MultivariateFunction;
import org.apache.commons.math3.optim.InitialGuess;
import org.apache.commons.math3.optim.MaxEval;
import org.apache.commons.math3.optim.PointValuePair;
import org.apache.commons.math3.optim.SimpleBounds;
import org.apache.commons.math3.optim.nonlinear.scalar.GoalType;
import org.apache.commons.math3.optim.nonlinear.scalar.ObjectiveFunction;
import org.apache.commons.math3.optim.nonlinear.scalar.noderiv.BOBYQAOptimizer;

public class DoubleSeasonalPredictor implements Predictor {

    /** Damping of the trend per step. */
    private static final double PHI = 0.98;
    private static final double MAX_TREND_SMOOTHING = 0.2;
    private static final int MAX_EVALUATIONS = 2000;
    private static final double INITIAL_RADIUS = 0.05;
    private static final double STOPPING_RADIUS = 1e-5;

    private final Duration step;
    private final int dayLength;
    private final int weekLength;

    private LocalDateTime trainingStart;
    private int trainingLength;
    private State state;
    private double[] stdDevByDayPosition;
    private SortedMap<LocalDateTime, PredictionResult> predictionResults = Collections.emptySortedMap();

    public DoubleSeasonalPredictor(Duration step) {
        if (step == null || step.isZero() || step.isNegative()) {
            throw new IllegalArgumentException("step must be positive: " + step);
        }
        this.step = step;
        this.dayLength = (int) Math.max(1, Duration.ofDays(1).toMillis() / step.toMillis());
        this.weekLength = 7 * dayLength;
    }

    @Override
    public void train(double[] values, LocalDateTime start) {
        if (values == null || values.length == 0) {
            throw new IllegalArgumentException("No training values");
        }
        int daily = values.length >= 2 * dayLength ? dayLength : 0;
        int weekly = values.length >= 2 * weekLength ? weekLength : 0;

        double[] parameters = fit(values, daily, weekly);
        State fitted = initialState(values, daily, weekly);
        double[] errors = new double[values.length];
        run(values, fitted, parameters, errors);

        this.trainingStart = start;
        this.trainingLength = values.length;
        this.state = fitted;
        this.stdDevByDayPosition = stdDevByDayPosition(errors, Math.max(daily, weekly));
        this.predictionResults = Collections.emptySortedMap();
    }

    @Override
    public void predict(int count, LocalDateTime start) {
        if (state == null) {
            throw new IllegalStateException("The predictor has not been trained");
        }
        long firstIndex = Duration.between(trainingStart, start).toMillis() / step.toMillis();
        SortedMap<LocalDateTime, PredictionResult> results = new TreeMap<>();
        for (int i = 0; i < count; i++) {
            long index = firstIndex + i;
            long horizon = Math.max(1, index - trainingLength + 1);
            double trendFactor = PHI * (1 - Math.pow(PHI, horizon)) / (1 - PHI);
            double value = state.level + trendFactor * state.trend
                    + state.daily(index) + state.weekly(index);
            double stdDev = stdDevByDayPosition[(int) (index % dayLength)];
            results.put(start.plus(step.multipliedBy(i)), new PredictionResult(value, stdDev));
        }
        this.predictionResults = Collections.unmodifiableSortedMap(results);
    }

    @Override
    public SortedMap<LocalDateTime, PredictionResult> getPredictionResults() {
        return predictionResults;
    }

    /**
     * Smoothing parameters (level, trend, daily, weekly) with the least squared one-step errors.
     */
    private double[] fit(double[] values, int daily, int weekly) {
        double[] defaults = {0.1, 0.01, daily > 0 ? 0.1 : 0, weekly > 0 ? 0.1 : 0};
        // Only the parameters of the components in use are fitted: level, trend and the seasons.
        int[] fitted = daily > 0 ? (weekly > 0 ? new int[] {0, 1, 2, 3} : new int[] {0, 1, 2}) : new int[] {0, 1};
        double[] guess = new double[fitted.length];
        double[] lower = new double[fitted.length];
        double[] upper = new double[fitted.length];
        for (int i = 0; i < fitted.length; i++) {
            guess[i] = defaults[fitted[i]];
            upper[i] = fitted[i] == 1 ? MAX_TREND_SMOOTHING : 1;
        }
        MultivariateFunction sse = point -> {
            double[] p = defaults.clone();
            for (int i = 0; i < fitted.length; i++) {
                p[fitted[i]] = point[i];
            }
            return run(values, initialState(values, daily, weekly), p, null);
        };
        try {
            PointValuePair best = new BOBYQAOptimizer(2 * fitted.length + 1, INITIAL_RADIUS, STOPPING_RADIUS).optimize(
                    new MaxEval(MAX_EVALUATIONS), new ObjectiveFunction(sse), GoalType.MINIMIZE,
                    new InitialGuess(guess), new SimpleBounds(lower, upper));
            double[] p = defaults.clone();
            for (int i = 0; i < fitted.length; i++) {
                p[fitted[i]] = best.getPoint()[i];
            }
            return p;
        } catch (RuntimeException e) {
            // No convergence within the evaluations allowed: keep the usual starting values.
            return defaults;
        }
    }

    /**
     * Runs the smoothing over the values, updating the state; returns the sum of squared
     * one-step-ahead errors and, when errors is given, stores each error in it.
     */
    private double run(double[] values, State s, double[] p, double[] errors) {
        double alpha = p[0];
        double gamma = p[1];
        double delta = p[2];
        double omega = p[3];
        double sse = 0;
        for (int t = 0; t < values.length; t++) {
            double d = s.daily(t);
            double w = s.weekly(t);
            double forecast = s.level + PHI * s.trend + d + w;
            double error = values[t] - forecast;
            sse += error * error;
            if (errors != null) {
                errors[t] = error;
            }
            double level = alpha * (values[t] - d - w) + (1 - alpha) * (s.level + PHI * s.trend);
            s.trend = gamma * (level - s.level) + (1 - gamma) * PHI * s.trend;
            s.level = level;
            if (s.dailySeason.length > 0) {
                s.dailySeason[t % s.dailySeason.length] = delta * (values[t] - level - w) + (1 - delta) * d;
            }
            if (s.weeklySeason.length > 0) {
                s.weeklySeason[t % s.weeklySeason.length] = omega * (values[t] - level - d) + (1 - omega) * w;
            }
        }
        return sse;
    }

    /**
     * Starting level and trend from the first two periods, daily season from the day means, weekly
     * season from what the week means and the daily season leave.
     */
    private static State initialState(double[] values, int daily, int weekly) {
        State s = new State(daily, weekly);
        int period = weekly > 0 ? weekly : (daily > 0 ? daily : values.length);
        double first = mean(values, 0, period);
        s.level = first;
        s.trend = values.length >= 2 * period && period > 0 ? (mean(values, period, period) - first) / period : 0;
        if (daily > 0) {
            int days = Math.min(values.length, weekly > 0 ? 2 * weekly : values.length) / daily;
            for (int j = 0; j < daily; j++) {
                double sum = 0;
                for (int day = 0; day < days; day++) {
                    sum += values[day * daily + j] - mean(values, day * daily, daily);
                }
                s.dailySeason[j] = sum / days;
            }
        }
        if (weekly > 0) {
            for (int k = 0; k < weekly; k++) {
                double sum = 0;
                for (int week = 0; week < 2; week++) {
                    sum += values[week * weekly + k] - mean(values, week * weekly, weekly) - s.dailySeason[k % daily];
                }
                s.weeklySeason[k] = sum / 2;
            }
        }
        return s;
    }

    /**
     * Standard deviation of the errors at each position of the day, leaving out the first season
     * while the state settles; positions with too few errors take the overall value.
     */
    private double[] stdDevByDayPosition(double[] errors, int warmUp) {
        int from = errors.length - warmUp >= 2 ? warmUp : 0;
        double[] sum = new double[dayLength];
        double[] sumSquares = new double[dayLength];
        int[] count = new int[dayLength];
        double totalSum = 0;
        double totalSquares = 0;
        for (int t = from; t < errors.length; t++) {
            int j = t % dayLength;
            sum[j] += errors[t];
            sumSquares[j] += errors[t] * errors[t];
            count[j]++;
            totalSum += errors[t];
            totalSquares += errors[t] * errors[t];
        }
        double overall = stdDev(totalSum, totalSquares, errors.length - from);
        double[] result = new double[dayLength];
        for (int j = 0; j < dayLength; j++) {
            result[j] = count[j] >= 2 ? stdDev(sum[j], sumSquares[j], count[j]) : overall;
        }
        return result;
    }

    private static double stdDev(double sum, double sumSquares, int n) {
        if (n < 2) {
            return 0;
        }
        double variance = (sumSquares - sum * sum / n) / (n - 1);
        return Math.sqrt(Math.max(0, variance));
    }

    private static double mean(double[] values, int from, int length) {
        int end = Math.min(values.length, from + length);
        double sum = 0;
        for (int i = from; i < end; i++) {
            sum += values[i];
        }
        return end > from ? sum / (end - from) : 0;
    }

    private static final class State {
        double level;
        double trend;
        final double[] dailySeason;
        final double[] weeklySeason;

        State(int daily, int weekly) {
            dailySeason = new double[daily];
            weeklySeason = new double[weekly];
        }

        double daily(long t) {
            return dailySeason.length == 0 ? 0 : dailySeason[(int) (t % dailySeason.length)];
        }

        double weekly(long t) {
            return weeklySeason.length == 0 ? 0 : weeklySeason[(int) (t % weeklySeason.length)];
        }
    }
}
