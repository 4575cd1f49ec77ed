package com.zaltadex.iwc.charts.builders;

import java.awt.image.BufferedImage;

/**
 * Object that stores the chart built.
 */
public class ChartBuildResult
{
  private String id;
  private String imageMapFileName;
  private String imageMapName;
  private String imageMap;
  private String imageFileName;
  private BufferedImage image;
  private boolean producedData;
  private int imageWidth, imageHeight;
  /**
   * Zero in plotAreaWidth or plotAreaHeight means unset, so the getters fall back to the image
   * size.
   */
  private double plotAreaWidth, plotAreaHeight, dataAreaX, dataAreaWidth;


  public ChartBuildResult(String id)
  {
    this.id = id;
    // A null id marks a chart that produced no data; any non-null id, even an empty one, counts as
    // having data.
    this.producedData = (id != null);
  }

  /**
   * Reflects only whether an id was given at construction; setting an image or map later does not
   * change it.
   */
  public boolean getChartHasData() {
    return producedData;
  }

  public String getId()
  {
    return id;
  }


  /**
   * Sets the file name of the image map file.
   *
   * @param imageMapFileName the file name.
   */
  public void setImageMapFileName(String imageMapFileName)
  {
    this.imageMapFileName = imageMapFileName;
  }

  /**
   * Gets the file name of the image map file.
   *
   * @return the File name
   */
  public String getImageMapFileName()
  {
    return this.imageMapFileName;
  }

  /**
   * Sets the name of the image map.
   *
   * @param imageMapName the name.
   */
  public void setImageMapName(String imageMapName)
  {
    this.imageMapName = imageMapName;
  }

  /**
   * Gets the name of the image map.
   *
   * @return the name.
   */
  public String getImageMapName()
  {
    return this.imageMapName;
  }

  /**
   * Sets the file name of the image file.
   *
   * @param imageFileName the file name.
   */
  public void setImageFileName(String imageFileName)
  {
    this.imageFileName = imageFileName;
  }

  /**
   * Gets the file name of the image file.
   *
   * @return the file name.
   */
  public String getImageFileName()
  {
    return this.imageFileName;
  }

  /**
   * Sets the image.
   *
   * @param image the image.
   */
  public void setImage(BufferedImage image)
  {
    this.image = image;
  }

  /**
   * Gets the image.
   *
   * @return image
   */
  public BufferedImage getImage()
  {
    return image;
  }


  /**
   * Sets the content of the image map.
   *
   * @param imageMap the image map's contents.
   */
  public void setImageMap(String imageMap)
  {
    this.imageMap = imageMap;
  }

  /**
   * Gets the content of the image map.
   *
   * @return the image map's contents.
   */
  public String getImageMap()
  {
    return this.imageMap;
  }

  /**
   * Sets the width of the image.
   *
   * @param imageWidth the width of the image.
   */
  public void setImageWidth(int imageWidth)
  {
    this.imageWidth = imageWidth;
  }

  /**
   * Gets the width of the image.
   *
   * @return the width of the image.
   */
  public int getImageWidth()
  {
    return imageWidth;
  }

  /**
   * Sets the height of the image.
   *
   * @param imageHeight the height of the image.
   */
  public void setImageHeight(int imageHeight)
  {
    this.imageHeight = imageHeight;
  }

  /**
   * Gets the height of the image.
   *
   * @return the height of the image.
   */
  public int getImageHeight()
  {
    return imageHeight;
  }


  /**
   * Gets the width of the plot area, falling back to the image width when not set.
   *
   * @return the width of the plot area.
   */
  public double getPlotAreaWidth()
  {
    // Any width of zero or below reads as unset, so a 600-pixel image with no plot width reports
    // 600.0.
    return plotAreaWidth > 0.0 ? plotAreaWidth : getImageWidth();
  }

  /**
   * Sets the width of the plot area.
   *
   * @param plotAreaWidth the width of the plot area.
   */

  public void setPlotAreaWidth(double plotAreaWidth)
  {
    this.plotAreaWidth = plotAreaWidth;
  }

  /**
   * Gets the height of the plot area, falling back to the image height when not set.
   *
   * @return the height of the plot area.
   */
  public double getPlotAreaHeight()
  {
    // Same fallback as the width: a height of zero or below yields the image height instead.
    return plotAreaHeight > 0.0 ? plotAreaHeight : getImageHeight();
  }

  /**
   * Sets the height of the plot area.
   *
   * @param plotAreaHeight the height of the plot area.
   */
  public void setPlotAreaHeight(double plotAreaHeight)
  {
    this.plotAreaHeight = plotAreaHeight;
  }

  /**
   * Sets the x value of the plot data area.
   *
   * @param dataAreaX the x value of the plot data area.
   */
  public void setDataAreaX(double dataAreaX)
  {
    // Unlike the plot area values, the data area x and width have no fallback and stay 0.0 until
    // set.
    this.dataAreaX = dataAreaX;
  }

  /**
   * Gets the x value of the plot data area.
   *
   * @return the x value of the plot data area.
   */
  public double getDataAreaX()
  {
    return dataAreaX;
  }

  /**
   * Sets the width of the data area.
   *
   * @param value the width of the data area.
   */
  public void setDataAreaWidth(double value)
  {
    this.dataAreaWidth = value;
  }

  /**
   * Gets the width of the data area.
   *
   * @return the width of the data area.
   */
  public double getDataAreaWidth()
  {
    return dataAreaWidth;
  }

}
