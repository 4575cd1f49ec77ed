/*
 * Builds marker shapes centred on the origin, each fitting a box of the given size, so a caller
 * can move one onto a data point before drawing it. Circles, ellipses and rectangles keep double
 * coordinates. Triangles and the diamond pass through intArray into an int Polygon, so their
 * corners are truncated toward zero. For size 5 the offset is 2.5: the circle spans -2.5 to 2.5,
 * but the triangle corners sit at -2 and 2.
 */
package com.zaltadex.iwc.charts.utils;

import java.awt.Polygon;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;

public class ShapeProvider {
	/**
	 * Casting truncates toward zero, so 2.5 becomes 2 and -2.5 becomes -2; the four-value overload
	 * below does the same for the diamond.
	 */
	private static int[] intArray(double xx, double yy, double zz) {
		return new int[] {(int)xx, (int)yy, (int)zz};
	}
	
	private static int[] intArray(double xx, double yy, double zz, double ww) {
		return new int[] {(int)xx, (int)yy, (int)zz, (int)ww};
	}
	
	public static Shape createCircle(double size) {
        final double offset =  size / 2.f;
        return new Ellipse2D.Double(-offset, -offset, size, size);
    }

	public static Shape createSquare(double size) {
        final double offset =  size / 2.f;
        return new Rectangle2D.Double(-offset, -offset, size, size);
    }

    /**
     * In Java2D y grows downward, so the apex at (0, -offset) is the top point and the base lies
     * along y = offset.
     */
    public static Shape createUpPointingTriangle(double size) {
        final double offset =  size / 2.f;
		final int[] xpoints =
                intArray(0, offset, -offset);
		final int[] ypoints =
                intArray(-offset, offset, offset);
        return new Polygon(xpoints, ypoints, xpoints.length);
    }

    public static Shape createDiamond(double size) {
        final double offset =  size / 2.f;
        final int[] xpoints =
                intArray(0, offset, 0, -offset);
        final int[] ypoints =
                intArray(-offset, 0, offset, 0);
        return new Polygon(xpoints, ypoints, xpoints.length);
    }

    /**
     * Full size wide and half size tall; the vertical rectangle below swaps these two.
     */
    public static Shape createHorizontalRectangle(double size) {
        final double offset =  size / 2.f;
        return new Rectangle2D.Double(-offset, -offset / 2.f, size, size / 2.f);
    }

    public static Shape createDownPointingTriangle(double size) {
        final double offset =  size / 2.f;
        final int[] xpoints =
                intArray(-offset, offset, 0);
        final int[] ypoints =
                intArray(-offset, -offset, offset);
        return new Polygon(xpoints, ypoints, xpoints.length);
    }

    public static Shape createHorizontalEllipse(double size) {
        final double offset =  size / 2.f;
        return new Ellipse2D.Double(-offset, -offset / 2.f, size, size / 2.f);
    }

    /**
     * The tip is at (offset, 0), and both back corners share x = -offset.
     */
    public static Shape createRightPointingTriangle(double size) {
        final double offset =  size / 2.f;
        final int[] xpoints =
                intArray(-offset, offset, -offset);
        final int[] ypoints =
                intArray(-offset, 0, offset);
        return new Polygon(xpoints, ypoints, xpoints.length);
    }

    public static Shape createVerticalRectangle(double size) {
        final double offset =  size / 2.f;
        return new Rectangle2D.Double(-offset / 2.f, -offset, size / 2.f, size);
    }

    public static Shape createLeftPointingTriangle(double size) {
        final double offset =  size / 2.f;
		final int[] xpoints =
                intArray(-offset, offset, offset);
		final int[] ypoints =
                intArray(0, -offset, offset);
        return new Polygon(xpoints, ypoints, xpoints.length);
    }
}
