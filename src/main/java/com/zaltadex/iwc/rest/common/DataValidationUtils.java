package com.zaltadex.iwc.rest.common;

import java.net.MalformedURLException;
import java.net.URL;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.safety.Safelist;
import org.jsoup.select.Elements;

public final class DataValidationUtils {

    private DataValidationUtils() {
    }

    /**
     * With an empty safelist any tag makes the text invalid, so true means at least one tag was
     * found; null counts as no HTML.
     */
    public static boolean isHtmlPresent(String s) {
        if (s == null) {
            return false;
        }
        Safelist jsoupSafelist = Safelist.none();
        return !Jsoup.isValid(s, jsoupSafelist);
    }

    /**
     * Strips every tag, keeping only text; null input is not checked here.
     */
    public static String removeHtmlTags(String s) {
        Safelist jsoupSafelist = Safelist.none();
        return Jsoup.clean(s, jsoupSafelist);
    }

    /**
     * True on the first link whose host's second-to-last label is not TELLETIX, whose host has
     * no dot, or whose href is not a valid absolute URL. Only anchors with href are checked; null
     * text gives false.
     */
    public static Boolean hasExternalLinks(String text) {
        if (text == null) {
            return false;
        }
        Document doc = Jsoup.parse(text);

        Elements links = doc.select("a[href]");
        for (Element link : links) {
            try {
                URL linkURL = new URL(link.attr("href"));
                String[] appName = linkURL.getHost().split("\\.");
                if (appName.length > 1) {
                    if (!"TELLETIX".equalsIgnoreCase(appName[appName.length - 2])) {
                        return true;
                    }
                } else {
                    return true;
                }
            } catch (MalformedURLException e) {
                return true;
            }
        }
        return false;
    }

}
