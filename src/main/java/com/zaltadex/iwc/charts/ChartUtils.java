package com.zaltadex.iwc.charts;

import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.iwc.data.units.TimeUnit;
import com.zaltadex.iwc.utils.NumberUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.font.TextAttribute;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;

import org.jfree.chart.encoders.EncoderUtil;

/**
 * Helpers that format chart values into label strings and hyperlink styling.
 */
public class ChartUtils
{
    
    /**
     * One shared formatter for all percentage labels.
     */
    private static final NumberFormat PERCENT_FORMAT = NumberFormat.getPercentInstance();
    
    private static final Color HYPERLINK_COLOR = new Color(0, 0, 180);
    
    /**
     * For all non-zero values in alData, formats each value as a wait time; other values become "".
     * 
     * @param alData
     * @param timeUnit the unit of the values in alData
     */
    public static String[][] formatWaitTimeValues(Float[][] alData,
                                                  int seriesCount,
                                                  int categoryCount,
                                                  TimeUnit timeUnit)
    {
        // alData must have at least seriesCount rows and categoryCount columns, or the lookup
        // throws ArrayIndexOutOfBoundsException.
        String[][] formattedValues = new String[seriesCount][categoryCount];
        for (int seriesNum = 0; seriesNum < seriesCount; seriesNum++)
        {
            for (int categoryNum = 0; categoryNum < categoryCount; categoryNum++)
            {
                Float value = alData[seriesNum][categoryNum];
                // Null, zero and negative values all give an empty label.
                if ((value != null) && (value > 0))
                {
                    // Converts to seconds: 2 units of a 60-second interval is 120 seconds.
                    float seconds = value.floatValue() * timeUnit.getIntervalInSeconds();
                    if (timeUnit.getIntervalInSeconds() > 1)
                    {
                        // Whole seconds only for units longer than one second. 0.51 units of 60
                        // seconds is 30.6, shown as 31; units of one second or less keep their
                        // fractions.
                        seconds = Math.round(seconds);
                    }
                    formattedValues[seriesNum][categoryNum] = DateTimeUtils.formatTime(seconds);
                }
                else
                {
                    formattedValues[seriesNum][categoryNum] = "";
                }
            }
        }
        return formattedValues;
    }
    
    public static String[][] formatNumericValues(Float[][] alData,
                                                 int seriesCount,
                                                 int categoryCount,
                                                 TimeUnit timeUnit)
    {
        String[][] formattedValues = new String[seriesCount][categoryCount];
        for (int seriesNum = 0; seriesNum < seriesCount; seriesNum++)
        {
            for (int categoryNum = 0; categoryNum < categoryCount; categoryNum++)
            {
                Float value = alData[seriesNum][categoryNum];
                // A null cell is formatted as 0 rather than left blank.
                float fValue = (value != null) ? value.floatValue() : 0f;
                formattedValues[seriesNum][categoryNum] = NumberUtils.formatNumber(fValue, true);
            }
        }
        return formattedValues;
    }
    
    /**
     * @param categoryTotals
     * @return String[] the same length as categoryTotals, where each value in each position in the array is the formatted wait time value of that
     *         categoryTotals' value; be sure each value in categoryTotals is in seconds.
     */
    public static String[] formatCategoryTotals(float[] categoryTotals)
    {
        // The result has the same length as the input; an empty array gives an empty array.
        int count = categoryTotals.length;
        String[] retValue = new String[count];
        for (int i = 0; i < count; ++i)
        {
            retValue[i] = formatCategoryTotal(categoryTotals[i]);
        }
        
        return retValue;
    }
    
    /**
     * 
     * @param value is in seconds
     */
    public static String formatCategoryTotal(float value)
    {
        String retValue;
        // Zero or negative totals give an empty label.
        if (value > 0)
        {
            retValue = DateTimeUtils.formatTime(value);
        }
        else
        {
            retValue = "";
        }
        
        return retValue;
    }
    
    /**
     * @param alData has wait times in units of timeUnit
     * @param categoryTotals is in seconds
     * @param timeUnit the unit of the values in alData
     */
    public static String[][] formatCategoryPercentages(Float[][] alData,
                                                       float[] categoryTotals,
                                                       int seriesCount,
                                                       int categoryCount,
                                                       TimeUnit timeUnit)
    {
        String[][] formattedValues = new String[seriesCount][categoryCount];
        for (int seriesNum = 0; seriesNum < seriesCount; seriesNum++)
        {
            for (int categoryNum = 0; categoryNum < categoryCount; categoryNum++)
            {
                // Each cell is divided by its category's total, so the percentages in one category
                // column sum to about 100%.
                Float value = alData[seriesNum][categoryNum];
                if ((value != null) && (value > 0))
                {
                    // The value is converted to seconds first, to match categoryTotals: 3 units of
                    // 60 seconds is 180, and 180 / 600 formats as "30%".
                    synchronized (PERCENT_FORMAT)
                    {
                        formattedValues[seriesNum][categoryNum] = PERCENT_FORMAT
                                .format((value.floatValue() * timeUnit.getIntervalInSeconds())
                                        / categoryTotals[categoryNum]);
                    }
                }
                else
                {
                    // Null, zero or negative cells show "0%" rather than being left blank.
                    formattedValues[seriesNum][categoryNum] = "0%";
                }
            }
        }
        return formattedValues;
    }
    
    /**
     * @param alData has wait times in units of timeUnit
     * @param seriesTotals is in seconds
     * @param timeUnit the unit of the values in alData
     */
    public static String[][] formatSeriesPercentages(Float[][] alData,
                                                     float[] seriesTotals,
                                                     int seriesCount,
                                                     int categoryCount,
                                                     TimeUnit timeUnit)
    {
        String[][] formattedValues = new String[seriesCount][categoryCount];
        for (int seriesNum = 0; seriesNum < seriesCount; seriesNum++)
        {
            for (int categoryNum = 0; categoryNum < categoryCount; categoryNum++)
            {
                // Same as formatCategoryPercentages except that each cell is divided by its series
                // total, so each series row sums to about 100%.
                Float value = alData[seriesNum][categoryNum];
                if ((value != null) && (value > 0))
                {
                    // For example, 2 units of 60 seconds over a 240-second series total is 120 /
                    // 240, shown as "50%".
                    synchronized (PERCENT_FORMAT)
                    {
                        formattedValues[seriesNum][categoryNum] = PERCENT_FORMAT
                                .format((value.floatValue() * timeUnit.getIntervalInSeconds())
                                        / seriesTotals[seriesNum]);
                    }
                }
                else
                {
                    formattedValues[seriesNum][categoryNum] = "0%";
                }
            }
        }
        return formattedValues;
    }
    
    /**
     * Given a chart image, encode it into a PNG and write it to the given OutputStream.
     * 
     * @param image
     * @param outputStream
     */
    public static void writeImage(BufferedImage image, OutputStream outputStream) throws IOException
    {
        // Always encodes as PNG. The stream is not closed here.
        EncoderUtil.writeBufferedImage(image, "png", outputStream);
    }
    
    /**
     * Returns the given font, except underlined.
     * 
     * @param initialFont
     * @return Font
     */
    public static Font getHyperlinkFont(Font initialFont)
    {
        // Copies the attributes into a new map, so initialFont itself is not changed.
        Map<TextAttribute, Object> attributes = new HashMap<TextAttribute, Object>(initialFont.getAttributes());
        // Only underlining is added; family, size and style are kept.
        attributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_LOW_ONE_PIXEL);
        return new Font(attributes);
    }
    
    /**
     * Return the standard iWC color to represent hyperlinks or URLs.
     * 
     * @return Color
     */
    public static Color getHyperlinkColor()
    {
        return HYPERLINK_COLOR;
    }
    
}
