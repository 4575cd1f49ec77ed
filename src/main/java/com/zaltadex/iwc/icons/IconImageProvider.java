/*
 * Loads one Image per Icon and caches it, resolving the icon's classpath path and decoding it with
 * Swing's ImageIcon. A static map holds every result, including null for a missing resource, so
 * each icon is looked up and logged at most once.
 */
package com.zaltadex.iwc.icons;

import com.zaltadex.iwc.utils.FileUtils;

import java.awt.Image;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This provides images for the application icons.
 */
public final class IconImageProvider
{
	private static final Logger LOGGER = LoggerFactory.getLogger(IconImageProvider.class);
	
	/**
	 * Keys compare by identity, since Icon does not override equals or hashCode.
	 */
	private static final Map<Icon,Image> IMAGE_MAP = new HashMap<>();
	
	private IconImageProvider() {
		// disallow instances.
	}

	public static Image getIconImage(Icon icon) {
		if (icon==null) {
			return null;
		}
		// containsKey rather than a null check on get, so a cached null for a missing image is
		// returned without another lookup or log line.
		if (IMAGE_MAP.containsKey(icon)) {
			return IMAGE_MAP.get(icon);
		}
		String filePath = icon.getFilePath();
		URL url = FileUtils.getURLFromClasspath(filePath);
		Image image = null;
		if (url != null) {
			ImageIcon imageIcon = new ImageIcon(url);
			image = imageIcon.getImage();
		} else {
			LOGGER.error("Could not find icon image resource [iconName={}, resourcePath={}]",icon.getName(),filePath);
		}
		IMAGE_MAP.put(icon, image);
		return image;
	}

}
