package com.zaltadex.iwc.mail.exceptions;

import com.zaltadex.iwc.core.exceptions.IgniteRuntimeException;
import com.zaltadex.iwc.mail.charts.ChartMail;

/**
 * Exception thrown when an unexpected error occurs while constructing or sending a ChartMail message
 * <p>
 * Since {@link IgniteRuntimeException}, this exception is unchecked.
 *
 */
public class ChartMailException extends IgniteRuntimeException {

	private static final long serialVersionUID = -8020369690727575629L;
	/**
	 * May be null when no ChartMail was available at the point of failure.
	 */
	private ChartMail chartMail;

	/**
	 * Initialize new ChartMailException.
	 */
	public ChartMailException(ChartMail chartMail, Throwable cause) {
		// The cause is appended to the message only when present, so a null cause yields the plain
		// message.
		super("An unexpected error occurred while preparing the chart mail message " + ((cause!=null) ? "[cause="+cause+"]" : ""), cause);
		this.chartMail = chartMail;
	}
	
	/**
	 * The ChartMail, if available, that the exception pertains to.
	 */
	public ChartMail getChartMail() {
		return chartMail;
	}
	
}
