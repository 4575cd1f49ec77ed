/*
 * Extends java.awt.Color with named opaque RGB constants, extra constructors and conversion to a
 * "#RRGGBB" string. The single-int constructor reads the low byte as red, the reverse of
 * java.awt.Color(int), which reads the low byte as blue. The Color-copying constructor keeps
 * alpha, so any Color can be turned into a ChartColor and written out with toHex.
 */
package com.zaltadex.iwc.charts.data;

import java.awt.Color;

public class ChartColor extends Color {
    // ====================================================================================================
    // STATIC FIELD VARIABLES
    // ====================================================================================================
    private static final long serialVersionUID = -7734964443512080641L;

    public static final ChartColor ALL_OTHER_COLOR = new ChartColor(170, 170, 170);
    public static final ChartColor BLACK = new ChartColor(0, 0, 0);
    public static final ChartColor GRAY = new ChartColor(128, 128, 128);
    public static final ChartColor DARK_GRAY = new ChartColor(64, 64, 64);
    public static final ChartColor MEDIUM_GRAY = new ChartColor(100, 100, 100);
    public static final ChartColor LIGHT_GRAY = new ChartColor(192, 192, 192);

    public static final ChartColor PINK_ERTON = new ChartColor(255, 175, 175);
    public static final ChartColor RED = new ChartColor(255, 0, 0);
    public static final ChartColor VERY_DARK_RED = new ChartColor(128, 0, 0);
    public static final ChartColor DARK_RED = new ChartColor(192, 0, 0);
    public static final ChartColor LIGHT_RED = new ChartColor(255, 64, 64);
    public static final ChartColor VERY_LIGHT_RED = new ChartColor(255, 128, 128);

    public static final ChartColor VERY_DARK_YELLOW = new ChartColor(128, 128, 0);
    public static final ChartColor DARK_YELLOW = new ChartColor(192, 192, 0);
    public static final ChartColor LIGHT_YELLOW = new ChartColor(255, 255, 64);
    public static final ChartColor VERY_LIGHT_YELLOW = new ChartColor(255, 255, 128);

    public static final ChartColor GREEN = new ChartColor(0, 255, 0);
    public static final ChartColor VERY_DARK_GREEN = new ChartColor(0, 128, 0);
    public static final ChartColor DARK_GREEN = new ChartColor(0, 192, 0);
    public static final ChartColor LIGHT_GREEN = new ChartColor(64, 255, 64);
    public static final ChartColor VERY_LIGHT_GREEN = new ChartColor(128, 255, 128);

    public static final ChartColor CYAN = new ChartColor(0, 255, 255);
    public static final ChartColor VERY_DARK_CYAN = new ChartColor(0, 128, 128);
    public static final ChartColor DARK_CYAN = new ChartColor(0, 192, 192);
    public static final ChartColor LIGHT_CYAN = new ChartColor(64, 255, 255);
    public static final ChartColor VERY_LIGHT_CYAN = new ChartColor(128, 255, 255);

    public static final ChartColor BLUE = new ChartColor(0, 0, 255);
    public static final ChartColor VERY_DARK_BLUE = new ChartColor(0, 0, 128);
    public static final ChartColor DARK_BLUE = new ChartColor(0, 0, 192);
    public static final ChartColor LIGHT_BLUE = new ChartColor(64, 64, 255);
    public static final ChartColor VERY_LIGHT_BLUE = new ChartColor(128, 128, 255);

    public static final ChartColor MAGENTA = new ChartColor(255, 0, 255);
    public static final ChartColor VERY_DARK_MAGENTA = new ChartColor(128, 0, 128);
    public static final ChartColor DARK_MAGENTA = new ChartColor(192, 0, 192);
    public static final ChartColor LIGHT_MAGENTA = new ChartColor(255, 64, 255);
    public static final ChartColor VERY_LIGHT_MAGENTA = new ChartColor(255, 128, 255);

    // ====================================================================================================
    // CONSTRUCTORS
    // ====================================================================================================
    public ChartColor(int rgb) {
        // Byte 0 is red, byte 1 green and byte 2 blue, so 0x0000FF gives pure red. The top byte is
        // ignored, and the result is always opaque because the three-argument Color constructor
        // sets alpha to 255.
        super(rgb & 0xFF, (rgb >> 8) & 0xFF, (rgb >> 16) & 0xFF);
    }

    public ChartColor(int r, int g, int b) {
        super(r, g, b);
    }

    public ChartColor(int r, int g, int b, int a) {
        // Each component, alpha included, must be 0 to 255, or Color throws
        // IllegalArgumentException.
        super(r, g, b, a);
    }

    public ChartColor(float rgb[]) {
        // Only the first three elements are read, each on a 0.0 to 1.0 scale. A shorter array
        // throws ArrayIndexOutOfBoundsException.
        super(rgb[0], rgb[1], rgb[2]);
    }

    public ChartColor(Color color) {
        // Copies all four components, so transparency carries over.
        super(color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha());
    }

    // ====================================================================================================
    // CLASS METHODS
    // ====================================================================================================
    public String toHex() {
        // The mask drops alpha. toHexString writes no leading zeros, so blue (0x0000FF) gives
        // "ff".
        String hex = Integer.toHexString(this.getRGB() & 0xFFFFFF);
        // Left-pads to six digits and uppercases. "ff" takes the first four characters of the
        // zeros, giving "#0000FF".
        return "#" +"000000".substring(hex.length()) + hex.toUpperCase();
    }
}
