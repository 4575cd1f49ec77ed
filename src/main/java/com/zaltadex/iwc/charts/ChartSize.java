/*
 * Holds chart pixel dimensions, either as named presets or as custom sizes from getCustomSize. The
 * constructor is private, so instances come only from these two sources.
 */
package com.zaltadex.iwc.charts;

public class ChartSize {
    
    private int width;
    private int height;
    
    private ChartSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
    
    /**
     * Each preset gives width then height; for example, XSMALL is 525 wide by 225 high.
     */
    public static final ChartSize XSMALL = new ChartSize(525, 225);
    public static final ChartSize SMALL = new ChartSize(700, 200);
    public static final ChartSize LARGE = new ChartSize(900, 400);
    public static final ChartSize VM_WAIT_SMALL = new ChartSize(690, 180);
    public static final ChartSize VM_WAIT_LARGE = new ChartSize(890, 280);
    public static final ChartSize METRIC_LAYER_SMALL = new ChartSize(670, 130);
    public static final ChartSize METRIC_LAYER_LARGE = new ChartSize(870, 150);
    public static final ChartSize REPORT_SMALL = new ChartSize(700, 300);
    public static final ChartSize REPORT_LARGE = new ChartSize(900, 450);
    public static final ChartSize GROUPED_REPORT_LARGE = new ChartSize(900, 350);
    public static final ChartSize EMAIL_SIZE = new ChartSize(900, 450);
    
    public int getWidth() {
        return this.width;
    }
    
    public int getHeight() {
        return this.height;
    }
    
    /**
     * Chooses only between SMALL and LARGE, and only by height. A height of 768 gives SMALL (700
     * by 200), and a height of 1024 or more gives LARGE (900 by 400); the width argument is not
     * read.
     */
    public static ChartSize getSizeFromScreenResolution(int width, int height) {
        if (height < 1024) {
            return SMALL;
        } else {
            return LARGE;
        }
    }
    
    /**
     * Returns a new instance on every call with no range check, so zero or negative dimensions
     * pass through unchanged.
     */
    public static ChartSize getCustomSize(int width, int height) {
        return new ChartSize(width, height);
    }
}
