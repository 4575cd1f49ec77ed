/*
 * Provides a fixed set of chart marker shapes. Each one is built once at class initialization by
 * ShapeProvider, at one of the two ChartShapeSize sizes, and tagged with an integer id. Each
 * constant itself implements java.awt.Shape by passing every Shape method to its wrapped shape, so
 * it can be used wherever a Shape is expected, or getShape can return the underlying shape.
 * Regular shapes use the ids 0 to 9, and each small twin adds 100 to its regular id.
 */
package com.zaltadex.iwc.charts;

import com.zaltadex.iwc.charts.utils.ShapeProvider;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public enum ChartShape implements Shape
{
    
    // We dupe all of these for small and large, and give 1xx IDs to the smaller sized shapes
    SQUARE(0, ShapeProvider.createSquare(ChartShapeSize.REGULAR.getSize())),
    SQUARE_SMALL(100, ShapeProvider.createSquare(ChartShapeSize.SMALL.getSize())),
    HORIZONTAL_RECTANGLE(4, ShapeProvider.createHorizontalRectangle(ChartShapeSize.REGULAR.getSize())),
    HORIZONTAL_RECTANGLE_SMALL(104, ShapeProvider.createHorizontalRectangle(ChartShapeSize.SMALL.getSize())),
    VERTICAL_RECTANGLE(8, ShapeProvider.createVerticalRectangle(ChartShapeSize.REGULAR.getSize())),
    VERTICAL_RECTANGLE_SMALL(108, ShapeProvider.createVerticalRectangle(ChartShapeSize.SMALL.getSize())),
    
    /**
     * Constants are grouped by shape family, not by id, so ordinal and id differ. For example,
     * CIRCLE is ordinal 6 but id 1, so persist the id rather than the ordinal.
     */
    CIRCLE(1, ShapeProvider.createCircle(ChartShapeSize.REGULAR.getSize())),
    CIRCLE_SMALL(101, ShapeProvider.createCircle(ChartShapeSize.SMALL.getSize())),
    HORIZONTAL_ELLIPSE(6, ShapeProvider.createHorizontalEllipse(ChartShapeSize.REGULAR.getSize())),
    HORIZONTAL_ELLIPSE_SMALL(106, ShapeProvider.createHorizontalEllipse(ChartShapeSize.SMALL.getSize())),
    
    UP_TRIANGLE(2, ShapeProvider.createUpPointingTriangle(ChartShapeSize.REGULAR.getSize())),
    UP_TRIANGLE_SMALL(102, ShapeProvider.createUpPointingTriangle(ChartShapeSize.SMALL.getSize())),
    DOWN_TRIANGLE(5, ShapeProvider.createDownPointingTriangle(ChartShapeSize.REGULAR.getSize())),
    DOWN_TRIANGLE_SMALL(105, ShapeProvider.createDownPointingTriangle(ChartShapeSize.SMALL.getSize())),
    RIGHT_TRIANGLE(7, ShapeProvider.createRightPointingTriangle(ChartShapeSize.REGULAR.getSize())),
    RIGHT_TRIANGLE_SMALL(107, ShapeProvider.createRightPointingTriangle(ChartShapeSize.SMALL.getSize())),
    LEFT_TRIANGLE(9, ShapeProvider.createLeftPointingTriangle(ChartShapeSize.REGULAR.getSize())),
    LEFT_TRIANGLE_SMALL(109, ShapeProvider.createLeftPointingTriangle(ChartShapeSize.SMALL.getSize())),
    
    DIAMOND(3, ShapeProvider.createDiamond(ChartShapeSize.REGULAR.getSize())),
    DIAMOND_SMALL(103, ShapeProvider.createDiamond(ChartShapeSize.SMALL.getSize()));
    
    /**
     * toInt, getInt and getId all return this value unchanged.
     */
    private final int id;
    /**
     * Created when the class initializes from ChartShapeSize.REGULAR (6.0) or SMALL (4.0), and
     * never replaced.
     */
    private final Shape shape;
    
    private ChartShape(final int id, final Shape shape)
    {
        this.id = id;
        this.shape = shape;
    }
    
    public int toInt()
    {
        return this.id;
    }
    
    public int getInt()
    {
        return this.id;
    }
    
    public int getId()
    {
        return this.id;
    }
    
    public Shape getShape()
    {
        return this.shape;
    }
    
    /**
     * The Shape methods from here on forward their arguments unchanged. Containment, intersection,
     * bounds and path iteration all answer for the shape exactly as ShapeProvider built it.
     */
    public boolean contains(double x, double y, double w, double h)
    {
        return this.shape.contains(x, y, w, h);
    }
    
    public boolean contains(double x, double y)
    {
        return this.shape.contains(x, y);
    }
    
    public boolean contains(Point2D p)
    {
        return this.shape.contains(p);
    }
    
    public boolean contains(Rectangle2D r)
    {
        return this.shape.contains(r);
    }
    
    public Rectangle getBounds()
    {
        return this.shape.getBounds();
    }
    
    public Rectangle2D getBounds2D()
    {
        return this.shape.getBounds2D();
    }
    
    /**
     * Handling of a null transform is left to the wrapped shape; for the standard java.awt.geom
     * shapes, null means untransformed coordinates.
     */
    public PathIterator getPathIterator(AffineTransform at, double flatness)
    {
        return this.shape.getPathIterator(at, flatness);
    }
    
    public PathIterator getPathIterator(AffineTransform at)
    {
        return this.shape.getPathIterator(at);
    }
    
    public boolean intersects(double x, double y, double w, double h)
    {
        return this.shape.intersects(x, y, w, h);
    }
    
    public boolean intersects(Rectangle2D r)
    {
        return this.shape.intersects(r);
    }
    
}
