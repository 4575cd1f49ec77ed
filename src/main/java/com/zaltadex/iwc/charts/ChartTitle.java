/*
 * Holds a chart's title text, subtitle, image, link, tooltip and horizontal alignment. The text
 * setters store null for any value that StringUtils.hasText rejects, so those getters return
 * either accepted text or null. A multiline title is kept as one string joined by "\n": addLine
 * appends to it and getTitleLines splits it back apart.
 */
package com.zaltadex.iwc.charts;

import com.zaltadex.ignite.common.utils.StringUtils;

import java.awt.Image;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChartTitle
{
    
    private String title;
    private String subTitle;
    private Image titleImage;
    private String titleURL;
    private String titleToolTip;
    /**
     * setHorizontalAlignment ignores null, so this field always holds a value.
     */
    private HorizontalAlignment horizontalAlignment = HorizontalAlignment.CENTER;
    
    /**
     * Breaks the title up into multiple lines.
     * 
     * @return the title lines, or an empty list if there is no title
     */
    public List<String> getTitleLines()
    {
        if (StringUtils.hasText(this.title))
        {
            List<String> list = new ArrayList<String>();
            // String.split drops trailing empty strings, so "A\nB\n" gives two lines, while
            // "A\n\nB" keeps an empty middle line.
            String[] titleLines = this.title.split("\n");
            for (String titleLine : titleLines)
            {
                list.add(titleLine);
            }
            return list;
        }
        // The empty list is immutable, whereas the other branch returns a modifiable ArrayList, so
        // callers must not add to the result.
        return Collections.emptyList();
    }
    
    public void setTitleText(String title)
    {
        if (StringUtils.hasText(title))
        {
            this.title = title;
        }
        else
        {
            this.title = null;
        }
    }
    
    public String getTitleText()
    {
        return this.title;
    }
    
    public String getTitleURL()
    {
        return titleURL;
    }
    
    public void setTitleURL(String titleURL)
    {
        if (StringUtils.hasText(titleURL))
        {
            this.titleURL = titleURL;
        }
        else
        {
            this.titleURL = null;
        }
    }
    
    public String getTitleToolTip()
    {
        return titleToolTip;
    }
    
    public void setTitleToolTip(String titleToolTip)
    {
        if (StringUtils.hasText(titleToolTip))
        {
            this.titleToolTip = titleToolTip;
        }
        else
        {
            this.titleToolTip = null;
        }
    }
    
    public HorizontalAlignment getHorizontalAlignment()
    {
        return this.horizontalAlignment;
    }
    
    public void setHorizontalAlignment(HorizontalAlignment horizontalAlignment)
    {
        if (horizontalAlignment != null)
        {
            this.horizontalAlignment = horizontalAlignment;
        }
    }
    
    public String getSubTitle()
    {
        return this.subTitle;
    }
    
    public void setSubTitle(String subgroupTitle)
    {
        if (StringUtils.hasText(subgroupTitle))
        {
            this.subTitle = subgroupTitle;
        }
        else
        {
            this.subTitle = null;
        }
    }
    
    public Image getTitleImage()
    {
        return this.titleImage;
    }
    
    /**
     * Unlike the text setters, this stores null as given, which clears any image.
     */
    public void setTitleImage(Image value)
    {
        this.titleImage = value;
    }
    
    /**
     * Appends a line of text to the title, separated by "\n".
     * 
     * @param line the text to append; ignored if it has no text
     */
    public void addLine(String line)
    {
        // A line without text is ignored, so addLine never adds blank lines. After addLine("A")
        // and then addLine("B"), the title is "A\nB".
        if (StringUtils.hasText(line))
        {
            if (this.title == null)
            {
                this.title = line;
            }
            else
            {
                this.title = this.title + "\n" + line;
            }
        }
    }
    
    /**
     * Only the main title counts; a subtitle or image alone gives false.
     */
    public boolean containsText()
    {
        return (this.title != null);
    }
    
}
