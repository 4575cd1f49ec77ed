/*
 * Stand-in for the maker's analytics library class of the same name (no registry serves it): the
 * predicted value of one time step and the standard deviation expected around it.
 */
package com.telletix.analytics.predictor.result;

public final class PredictionResult {

    private final double prediction;
    private final double stdDev;

    public PredictionResult(double prediction, double stdDev) {
        this.prediction = prediction;
        this.stdDev = stdDev;
    }

    public double getPrediction() {
        return prediction;
    }

    public double getStdDev() {
        return stdDev;
    }

    @Override
    public String toString() {
        return "PredictionResult[prediction=" + prediction + ", stdDev=" + stdDev + "]";
    }
}
