/*
 * Defines a fixed set of named icon constants, each pairing a name and a pixel size (16 or 24)
 * with an image file in one shared classpath folder. The constructor is private, so these
 * constants are the only instances. getFilePath joins the folder and the file name into the
 * classpath resource path that image loading code resolves.
 */
package com.zaltadex.iwc.icons;

import java.io.Serializable;

/**
 * This is a named wrapper for icon images to make them cleanly and consistently
 * referenceable.
 */
public final class Icon implements Serializable
{
	private static final long serialVersionUID = -8261220205512301744L;

	/**
	 * Relative classpath folder with no leading slash; the trailing slash is required because
	 * getFilePath concatenates the file name directly.
	 */
	private static final String IMAGE_FILE_PATH = "com/zaltadex/iwc/icons/images/";
	
	public static final Icon CRITICAL_16 = new Icon("CRITICAL_16","severity_critical_16.png",16);
	public static final Icon CRITICAL_24 = new Icon("CRITICAL_24","severity_critical_24.png",24);
	public static final Icon WARNING_16 = new Icon("WARNING_16","severity_warning_16.png",16);
	public static final Icon WARNING_24 = new Icon("WARNING_24","severity_warning_24.png",24);
	public static final Icon NORMAL_16 = new Icon("NORMAL_16","severity_info_16.png",16);
	public static final Icon NORMAL_24 = new Icon("NORMAL_24","severity_info_24.png",24);
	public static final Icon BLANK_16 = new Icon("BLANK_16","blank.jpg",16);
	public static final Icon BLANK_24 = new Icon("BLANK_24","blank_24.png",24);

	public static final Icon ANNOTATE_ARROW_BLUE_16 = new Icon("ANNOTATE_ARROW_BLUE_16","annotation_arrow_blue_top_16.png",16);
	public static final Icon ANNOTATE_ARROW_GRAY_16 = new Icon("ANNOTATE_ARROW_GRAY_16","annotation_arrow_grey_top_16.png",16);
	public static final Icon ANNOTATE_CUSTOM_FLAG_16 = new Icon("ANNOTATE_CUSTOM_FLAG_16","annotation-icon.png",16);
	
	private final String name;
	private final int size;
	private final String fileName;
	
	/**
	 * Parameter order is name, file name, size, so each constant passes its pixel size last.
	 */
	private Icon(String name,String fileName,int size) {
		this.name = name;
		this.size = size;
		this.fileName = fileName;
	}
	
	public String getName() {
		return name;
	}

	/**
	 * Returns the constant's name, the same value as getName.
	 */
	public String toString() {
		return name;
	}
	
	public int getSize() {
		return size;
	}
	
	/**
	 * For example, CRITICAL_16 resolves to "com/zaltadex/iwc/icons/images/severity_critical_16.png".
	 */
	public String getFilePath() {
		return IMAGE_FILE_PATH + fileName;
	}
	
}
