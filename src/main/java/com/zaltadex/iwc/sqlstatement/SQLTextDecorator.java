/*
 * Turns a SQLText into HTML for two displays: a tooltip cut to about 350 characters and wrapped
 * into lines, and a table cell that keeps the full text and marks the active section in bold. Each
 * piece of SQL or procedure name is HTML-escaped before tags are added around it. Both public
 * methods fall back to the escaped raw text if anything throws, and a leading wait comment is
 * moved onto its own line.
 */
package com.zaltadex.iwc.sqlstatement;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.utils.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SQLTextDecorator {
	private final static Logger LOGGER = LoggerFactory.getLogger(SQLTextDecorator.class);

	private final static int MAX_TOOLTIP_LENGTH = 350;
	private final static int MAX_TOOLTIP_LINE_LENGTH = 50;
	private final static int MAX_TOOLTIP_ACTIVE_SECTION_LENGTH = 200;
	
	/**
	 * Methods to format the SQL text for various displays
	 */
	@SuppressWarnings("unused")
	public static String getHTMLTooltipFormat(SQLText sqlText){
		StringBuffer toolTip = new StringBuffer(512);
		try {
			// The header is built first and the raw text gets only what is left of the
			// 350-character budget; if the header alone exceeds 350 the budget is zero or negative
			// and the text is not shortened at all.
			if (sqlText.isWaitInExternalProcedure()){
				toolTip.append("/* Waiting on Line ").append(sqlText.getLineNumber()).append(" of ");
				toolTip.append(StringUtils.escapeHTML(sqlText.getProcedureName())).append(" */<br>");
				String rawText = sqlText.getRawText();
				if (StringUtils.hasText(rawText)){
					toolTip.append( getTooltipFormattedSQLText(rawText, MAX_TOOLTIP_LENGTH - toolTip.length()));
				}
			} else if (sqlText.hasActiveSection() && !sqlText.isActiveSectionOnlyQueryInStatement()){
				String activeSection = sqlText.getActiveSection();
				// Sections over 200 characters become the first 190 plus " . . ."; the truncation
				// note is added only to sections short enough to keep whole.
				if (activeSection.length() > MAX_TOOLTIP_ACTIVE_SECTION_LENGTH){
					// Need to cut off the section for the popup
					activeSection = activeSection
							.substring(0, MAX_TOOLTIP_ACTIVE_SECTION_LENGTH - 10) + " . . .";
				} else if (sqlText.isActiveSectionTruncated()){
					activeSection += " (remainder truncated)";
				}
				
				// The raw text's budget is reduced by the section length, e.g. a 150-character
				// section leaves 200 characters for the statement shown below it.
				int tooltipHeaderLen = activeSection.length();
				toolTip.append(getTooltipFormattedSQLText(activeSection, MAX_TOOLTIP_LENGTH));
				
				String procedureName = sqlText.getProcedureName();
				if (StringUtils.hasText(procedureName)){
					toolTip.append("<br><br>executed within procedure:<br><br>").append(StringUtils.escapeHTML(procedureName));
				} else {
					toolTip.append("<br><br><b>From SQL:</b><br>");
					toolTip.append(getTooltipFormattedSQLText(sqlText.getRawText(), MAX_TOOLTIP_LENGTH - tooltipHeaderLen));
				}
			} else {
				toolTip.append(getTooltipFormattedSQLText(sqlText.getRawTextWithoutBindParameterDeclarations(), 
						MAX_TOOLTIP_LENGTH));
				String procedureName = sqlText.getProcedureName();
				if (StringUtils.hasText(procedureName)){
					toolTip.append("<br><br>executed within procedure:<br><br>").append(StringUtils.escapeHTML(procedureName));
				}
			}
			
	    } catch (Exception e) {
	    	LOGGER.warn("Error parsing SQL text for the tooltip: {}", e.toString());
			toolTip = new StringBuffer(StringUtils.escapeHTML(sqlText.getRawText()));
	    }

		return toolTip.toString();
	}
	
	private static String getTooltipFormattedSQLText(String sql, int maxTooltipLength){
		String borderPre = null;
		
		// Shortening happens after escaping, so entities such as &lt; count at their escaped
		// length; e.g. a limit of 350 and 400 characters yields the first 340 plus " . . .", 346
		// in all.
		sql = StringUtils.escapeHTML(sql.trim());
		
		// Shorten the contents for the popup
		if (maxTooltipLength > 0 && sql.length() > maxTooltipLength){
			sql = sql.substring(0, maxTooltipLength - 10) + " . . .";
		}

		// If the text starts with a wait message, reposition that on its own line
		if (sql.startsWith("/* Waiting on Line")){
			int end = sql.indexOf("*/");
			if (end > -1){
				borderPre = sql.substring(0, end+2);
				sql = sql.substring(end + 2);
			}
		}

		try {
			String toolTip = chunkSQLTextIntoHTMLLines(sql);
			if (borderPre == null){
				return toolTip;
			}
			
			return borderPre + "<br>" + toolTip; 
		} catch (Exception e) {
			return "Unable to get SQL Text";
		}
	}
	
	/**
	 * Recursively breaks the text one character past the position StringUtils.findSpaceAfterNChars
	 * reports for 50 characters, trims both sides and joins them with <br>; if that position plus
	 * one falls outside 1..length, as a result of -1 would, the rest is returned unbroken.
	 */
	private static String chunkSQLTextIntoHTMLLines(String sql){
		if (sql.length() > MAX_TOOLTIP_LINE_LENGTH){
			int newSpace = StringUtils.findSpaceAfterNChars(sql, MAX_TOOLTIP_LINE_LENGTH);
			newSpace = newSpace + 1;
			if (newSpace > 0 && newSpace <= sql.length()){
				return sql.substring(0, newSpace).trim() + "<br>" + 
						chunkSQLTextIntoHTMLLines(sql.substring(newSpace).trim());
			}
			
			return sql;
		}
		
		return sql;
	}
	
    
	@SuppressWarnings("unused")
	public static String getHTMLTableFormat(SQLText sqlText){
		StringBuffer tableCellText = new StringBuffer(512);
		
		try {
			if (sqlText.isWaitInExternalProcedure()){
				tableCellText.append("/* Waiting on Line ").append(sqlText.getLineNumber()).append(" of ");
				tableCellText.append(StringUtils.escapeHTML(sqlText.getProcedureName())).append(" */<br>");
				tableCellText.append(StringUtils.escapeHTML(sqlText.getRawText()));
			} else {
				String procedureName = sqlText.getProcedureName();
				if (StringUtils.hasText(procedureName)){
					tableCellText.append("<b>Procedure: </b>").append(StringUtils.escapeHTML(procedureName)).append("<br>");
				}
				
				if (sqlText.hasActiveSection()){
					String beforeSection = sqlText.getTextBeforeActiveSection();
					String afterSection = sqlText.getTextAfterActiveSection();
					// The section is bolded and padded with &nbsp; only when there is surrounding
					// text to set it apart from.
					if (StringUtils.hasText(beforeSection) || StringUtils.hasText(afterSection)){
						tableCellText.append(StringUtils.escapeHTML(beforeSection));
						tableCellText.append("&nbsp;<b>").append(StringUtils.escapeHTML(sqlText.getActiveSection())).append("</b>&nbsp;");
						tableCellText.append(StringUtils.escapeHTML(afterSection));
					} else {
						tableCellText.append(StringUtils.escapeHTML(sqlText.getActiveSection()));
					}
				} else {
					String rawText = sqlText.getRawText().trim();

					// If the text starts with a wait message, reposition that on its own line
					if (rawText.startsWith("/* Waiting on Line")){
						int end = rawText.indexOf("*/");
						if (end > -1 && end + 2 < rawText.length()){
							tableCellText.append(StringUtils.escapeHTML(rawText.substring(0, end+2))).append("<br>");
							tableCellText.append(StringUtils.escapeHTML(rawText.substring(end+2)));
						} else {
							tableCellText.append(StringUtils.escapeHTML(rawText));
						}
					} else {
						tableCellText.append(StringUtils.escapeHTML(rawText));
					}
				}
			}
			
			// The truncation notice follows whichever branch ran, with its own wording for MySQL.
			if (sqlText.isTruncated()){
				if (DatabaseType.MYSQL == sqlText.getDatabaseType()){
					tableCellText.append("<div style='color:blue;'><b>");
					tableCellText.append("Text truncated by MySQL due to excessive length of SQL and/or literal values");
					tableCellText.append("</b></div>");
				} else {
					tableCellText.append("<div style='color:blue;'><b>Remainder of SQL Text has been truncated due to excessive length</b></div>");
				}
			}
			
	    } catch (Exception e) {
	    	tableCellText = new StringBuffer(StringUtils.escapeHTML(sqlText.getRawText()));
	    }
	    
		return tableCellText.toString();
	}
	
}
