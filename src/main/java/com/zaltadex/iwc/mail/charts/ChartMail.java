/*
 * Describes one chart e-mail. It holds recipients, sender, subject, header, plain-text and HTML
 * footers, and an ordered list of chart groups, plus switches for embedding images, including SQL
 * text and event details, and keeping chart sizes. Callers build it with a constructor, then use
 * the setters and addChartGroup. getHasSQLTextToDisplay walks from the groups down to each chart's
 * data. Subclasses can add context, as IOPerformanceChartMail adds a database.
 */
package com.zaltadex.iwc.mail.charts;

import com.zaltadex.iwc.utils.ArrayUtils;

import java.util.ArrayList;
import java.util.List;

public class ChartMail
{
	private String[] recipients;
	private String from;
	private String subject;
	private String header;
	private String htmlFooter;
	private String plainTextFooter;
	private boolean embeddedImages;
	/**
	 * Set only through the three-argument constructor; the two-argument one passes false.
	 */
	private boolean scheduledMail = false;

	private List<ChartMailChartGroup> chartGroups = new ArrayList<ChartMailChartGroup>();
	
	/**
	 * SQL text is included by default, while event details and retained chart sizes stay off until
	 * set.
	 */
	private boolean includeSQLText = true;
	private boolean includeEventDetails = false;
	private boolean retainChartSizes = false;

	public ChartMail(String[] recipients, boolean embeddedImages)
	{
		this( recipients, embeddedImages, false );
	}

	public ChartMail(String[] recipients, boolean embeddedImages, boolean scheduled)
	{
		// At least one recipient is required; the array is stored as given, without copying.
		if ( recipients == null || recipients.length == 0 )
		{
			throw new IllegalArgumentException( "Recipients argument is required and cannot be zero length" );
		}
		this.recipients = recipients;
		this.embeddedImages = embeddedImages;
		this.scheduledMail = scheduled;
	}

	public boolean isScheduledMail()
	{
		return this.scheduledMail;
	}

	public int getNumberOfChartGroups()
	{
		return this.chartGroups.size();
	}

	public String[] getRecipients()
	{
		return this.recipients;
	}
	
	public void setHeader( String header )
	{
		this.header = header;
	}
	
	public String getHeader() 
	{
		return this.header;
	}
	
	public void setFooter( String plainTextFooter, String htmlFooter ) 
	{
		this.plainTextFooter = plainTextFooter;
		this.htmlFooter = htmlFooter;
	}

	public String getPlainTextFooter() 
	{
		return this.plainTextFooter;
	}

	public String getHTMLFooter() 
	{
		return this.htmlFooter;
	}

	public void setSubject( String subject )
	{
		this.subject = subject;
	}
	
	public String getSubject() 
	{
		return this.subject;
	}

	public void setFrom( String from )
	{
		this.from = from;
	}

	public String getFrom()
	{
		return this.from;
	}

	public boolean embedImages()
	{
		return this.embeddedImages;
	}
	
	public void addChartGroup(ChartMailChartGroup chartGroup)
	{
		// Null groups are rejected here, so the group loop in getHasSQLTextToDisplay never meets a
		// null group.
		if ( chartGroup == null )
		{
			throw new IllegalArgumentException( "ChartMailChartGroup cannot be null" );
		}

		this.chartGroups.add( chartGroup );
	}
	
	public List<ChartMailChartGroup> getChartGroups()
	{
		return this.chartGroups;
	}
	
	public boolean getIncludeSQLText()
	{
		return this.includeSQLText;
	}
	
	public void setIncludeSQLText( boolean includeSQLText )
	{
		this.includeSQLText = includeSQLText;
	}
	
	public void setIncludeEventDetails( boolean includeEventDetails )
	{
		this.includeEventDetails = includeEventDetails;
	}
	
	public boolean getIncludeEventDetails()
	{
		return this.includeEventDetails;
	}
	
	public boolean getRetainChartSizes()
	{
		return this.retainChartSizes;
	}
	
	public void setRetainChartSizes(boolean retainChartSizes)
	{
		this.retainChartSizes = retainChartSizes;
	}
	
	/**
	 * True only when SQL text is enabled and some chart in any group has SQL data attached; the
	 * search stops at the first hit. Each chart must already have chart data, since getSQLData is
	 * called on the result of getChartData.
	 */
	public boolean getHasSQLTextToDisplay()
	{
		if (this.includeSQLText)
		{
			for (ChartMailChartGroup chartMailChartGroup : this.chartGroups)
			{
				for (ChartMailChart chart : chartMailChartGroup.getCharts())
				{
					if (chart.getChartData().getSQLData() != null)
					{
						return true;
					}
				}
			}
		}
	
		return false;
	}

	public boolean allowSend()
	{
		// Permits sending in every case in this class; an override can return false.
		return true;
	}
	
	@Override
	public String toString()
	{
		// Chart groups, the scheduled flag and the chart-size setting are left out; recipients are
		// joined by ArrayUtils.delimit with a comma.
		StringBuffer sb = new StringBuffer( "ChartMail [" );
		sb.append( "from=" ).append( this.from );
		sb.append( ", recipients=" ).append( ArrayUtils.delimit( recipients, "," ) );
		sb.append( ", subject=" ).append( this.subject );
		sb.append( ", header=" ).append( this.header );
		sb.append( ", plainTextFooter=" ).append( this.plainTextFooter );
		sb.append( ", htmlFooter=" ).append( this.htmlFooter );
		sb.append( ", embeddedImages=" ).append( this.embeddedImages );
		sb.append( ", includeSQLText=" ).append( this.includeSQLText );
		sb.append( ", includeEventDetails=" ).append( this.includeEventDetails );
		sb.append( "]" );

		return sb.toString();
	}
}
