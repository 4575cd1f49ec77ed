package com.zaltadex.iwc.charts.exceptions;

import com.zaltadex.iwc.utils.ServerInfoUtils;

/**
 * The {@code ChartIOException} is thrown when an I/O exception occurs while
 * writing a chart image.
 * 
 * <p>
 * The <code>ChartIOException</code> {@link #getImageFileName()} method provides the name
 * of the file in which rendering was to be stored.
 */
public class ChartIOException extends ChartingException {

    private static final long serialVersionUID = -6472652544327474227L;

    private String fileName;

    public ChartIOException(String fileName, Throwable cause) {
        // No chart properties are passed, so getChartProperties() on this exception always returns
        // null.
        super(null,
                        "An I/O error occurred while writing the temporary chart image file [" + fileName + "] on ["
                        + (ServerInfoUtils.getServerMachineName())
                        + "]. Check that the disk has space and folder permissions are set correctly. [cause=" + cause + "]",
                        cause);
        // Kept separately so callers can get the file name without parsing the message text.
        this.fileName = fileName;
    }

    /**
     * Returns the name of the file in which rendering was to be stored.
     * 
     * @return The file name of the chart image file.
     */
    public String getImageFileName() {

        return fileName;

    }
}
