package com.zaltadex.iwc.charts;

import com.zaltadex.iwc.data.DataValueType;
import com.zaltadex.iwc.utils.FileUtils;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for the results of generating a chart.
 */
public abstract class AbstractChartResult implements ChartResult
{
	private static final Logger LOGGER = LoggerFactory.getLogger(AbstractChartResult.class);

	/**
	 * Unique id for the chart.
	 */
	protected String id;

	/**
	 * Image width.
	 */
	protected int imageWidth;

	/**
	 * Image height.
	 */
	protected int imageHeight;

	/**
	 * Starting point on the X-axis of the data area.
	 */
	protected double dataAreaX;

	/**
	 * Width of the data area.
	 */
	protected double dataAreaWidth;

	/**
	 * Generated image file path.
	 */
	protected String imageFilePath;

	/**
	 * Image map used for hot spots on the chart.
	 */
	protected String imageMap;

	/**
	 * Image map name used for hot spots on the chart.
	 */
	protected String imageMapName;

	/**
	 * Name of the file containing the image map.
	 */
	protected String imageMapFileName;

	@Override
	public abstract boolean getChartHasData();

	@Override
	public abstract ChartDataStatus getDataStatus();

	@Override
	public abstract DataValueType getDataValueType();

	@Override
	public abstract ChartTitle getChartTitle();

	@Override
	public abstract String getChartDescription();

	@Override
	public String getId()
	{
		return id;
	}

	@Override
	public int getImageWidth()
	{
		return imageWidth;
	}

	@Override
	public int getImageHeight()
	{
		return imageHeight;
	}

	@Override
	public double getDataAreaX()
	{
		return dataAreaX;
	}

	@Override
	public double getDataAreaWidth()
	{
		return dataAreaWidth;
	}

	@Override
	public String getImageFilePath()
	{
		return imageFilePath;
	}

	/**
	 * Gets the image map for the chart.  If set, the image map should contain
	 * hot spots for the various chart components.
	 *
	 * @return The image map, or {@code ""} if no image map is defined.
	 */
	@Override
	public String getImageMap()
	{
		// The image map is loaded lazily on first access and kept in the field afterwards.
		if (imageMap == null)
		{
			// The image map isn't loaded into memory yet - read it from its file
			try
			{
				if (imageMapFileName != null)
				{
					// If the file yields null, the field stays null, so each later call reads the
					// file again.
					imageMap = FileUtils.getTextFromFile(imageMapFileName);
					if (imageMap == null)
					{
						LOGGER.warn("No image map returned from file {}", imageMapFileName);
					}
				}
			}
			catch (IOException e)
			{
				// A read error is logged and not rethrown; callers get an empty string in that
				// case.
				LOGGER.error("Error reading image map file {}", imageMapFileName, e);
			}
		}
		// Callers never receive null; a missing map comes back as an empty string.
		return imageMap != null ? imageMap : "";
	}

	public String getImageMapFileName()
	{
		return imageMapFileName;
	}

	@Override
	public String getImageMapName()
	{
		return imageMapName;
	}
}
