/*
 * Extracts an index recommendation, the target table and an HTML-linked copy of the advice text
 * from missing-index advice for SQLSERVER, AZURESQLDB and AZURESQLMI. Every other DatabaseType
 * makes each public method throw NotImplementedException. Each public method switches on the type
 * and hands the text to a private parser built on the static patterns below. The patterns are used
 * with matches(), so their leading and trailing .* must cover the whole text. No DOTALL flag is
 * set, so advice containing line breaks matches none of them.
 */
package com.zaltadex.iwc.explainplans.parser;

import com.zaltadex.idc.database.indexanalysis.domain.ObjectName;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.data.indexanalysis.domain.IndexRecommendation;
import com.zaltadex.iwc.explainplans.domain.PlanAdvice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.NotImplementedException;

/** Parses missing index recommendations from database-specific plan advice text */
public class PlanAdviceParser
{
    /*
     * Matcher.matches() returns true only if the whole input matches the pattern.
     * Matcher.find() returns true if any subsequent region matches.
     * (.*?) - Non-greedy, rather than default greedy matching
     */
    private final static Pattern FIND_IMPACT            = Pattern.compile(".*Impact\\s([\\d+.?]+).*");
    /**
     * The greedy leading .* makes this match the last "ON " followed by three bracketed names.
     * Group 1 is the whole triple, such as [db].[dbo].[orders], and groups 2 to 4 are the three
     * names without brackets.
     */
    private final static Pattern FIND_TABLE             = Pattern.compile(".*ON\\s(\\[(.+?)]\\.\\[(.+?)]\\.\\[(.+?)]).*");
    /**
     * The greedy prefix selects the last "] (" in the text. In "ON [db].[dbo].[t] ([a], [b])
     * INCLUDE ([c])" that yields the key list "[a], [b]", because "INCLUDE (" has no bracket
     * before it.
     */
    private final static Pattern FIND_COLUMNS           = Pattern.compile(".*]\\s\\((.*?)\\).*");
    private final static Pattern FIND_INCLUDED_COLUMNS  = Pattern.compile(".*INCLUDE\\s\\((.*?)\\).*");
    /**
     * Run with find() over a list already extracted by another pattern, so "[a], [b]" yields a and
     * then b.
     */
    private final static Pattern FIND_COLUMN_NAME       = Pattern.compile("\\[(.*?)]+");    
    
    public static IndexRecommendation getIndexRecommendationFromAdvice(String adviceText, DatabaseType databaseType)
    {
        switch (databaseType)
        {
            case SQLSERVER:
            case AZURESQLDB:
            case AZURESQLMI:
                return getSqlServerIndexRecommendation(adviceText);
            
            default:
                throw new NotImplementedException("No plan advice parser implementation provided for Database Type [" 
                                                  + databaseType + "]");
        }
    }
    
    public static ObjectName getTableFromAdvice(PlanAdvice advice, DatabaseType databaseType)
    {
        switch (databaseType)
        {
            case SQLSERVER:
            case AZURESQLDB:
            case AZURESQLMI:
                return parseTableObjectFromAdvice(advice.getAdviceString());
            
            default:
                throw new NotImplementedException("No plan advice parser implementation provided for Database Type [" 
                                                  + databaseType + "]");
        }
    }
    
    public static String addUrlToAdvice(PlanAdvice advice, DatabaseType databaseType, String url)
    {
        switch (databaseType)
        {
            case SQLSERVER:
            case AZURESQLDB:
            case AZURESQLMI:
                return addUrlToTable(advice.getEscapedAdviceString(), url);
            
            default:
                throw new NotImplementedException("No plan advice parser implementation provided for Database Type [" 
                                                  + databaseType + "]");
        }
    }
    
    private static IndexRecommendation getSqlServerIndexRecommendation(String adviceText)
    {
        // Each part is parsed on its own from the same text, so a part that fails to match only
        // leaves that field null or empty.
        String ddl = getDdlFromAdvice(adviceText);
        Double impact = getImpactFromAdvice(adviceText);
        List<String> columns = getColumnsFromAdvice(adviceText);
        List<String> includedColumns = getIncludedColumnsFromAdvice(adviceText);
        
        return new IndexRecommendation(adviceText, impact, ddl, columns, includedColumns);
    }

    private static Double getImpactFromAdvice(String adviceText)
    {
        Matcher matcher = FIND_IMPACT.matcher(adviceText);
        
        // Example: "... (Impact 95.2): CREATE ..." gives 95.2, and text without "Impact " followed
        // by these characters gives null. A captured run that is not a valid number makes
        // parseDouble throw NumberFormatException.
        if (matcher.matches())
        {
            return Double.parseDouble(matcher.group(1));
        }
        else
        {
            return null;
        }
    }
    
    private static String getDdlFromAdvice(String adviceText)
    {   
        // The DDL is everything after the first colon, trimmed, so "Missing Index (Impact 95.2):
        // CREATE INDEX ..." becomes "CREATE INDEX ...". Without a colon the advice is returned
        // unchanged.
        int startCreateIndex = adviceText.indexOf(':');
        
        if (startCreateIndex >= 0)
        {
            return adviceText.substring(startCreateIndex + 1).trim();
        }
        else
        {
            return adviceText;
        }
    }
    
    private static List<String> getColumnsFromAdvice(String adviceText)
    {
        return parseColumns(adviceText, FIND_COLUMNS);
    }
    
    private static List<String> getIncludedColumnsFromAdvice(String adviceText)
    {
        return parseColumns(adviceText, FIND_INCLUDED_COLUMNS);
    }
    
    private static List<String> parseColumns(String adviceText, Pattern matchPattern)
    {
        Matcher matcher = matchPattern.matcher(adviceText);
        
        if (matcher.matches())
        {
            // Group 1 holds the raw bracketed list. When there is no match, an immutable empty
            // list is returned rather than null.
            return getColumnNames(FIND_COLUMN_NAME.matcher(matcher.group(1)));
        }
        else
        {
            return Collections.emptyList();
        }
    }
    
    private static List<String> getColumnNames(Matcher columnMatcher)
    {
        List<String> columnNames = new ArrayList<>();
        
        while (columnMatcher.find())
        {
            columnNames.add(columnMatcher.group(1));
        }
        
        return columnNames;
    }
    
    private static ObjectName parseTableObjectFromAdvice(String adviceText)
    {
        Matcher matcher = FIND_TABLE.matcher(adviceText);
        
        if (matcher.matches())
        {
            // The fourth ObjectName argument is left null. When nothing matches, an empty
            // ObjectName is returned instead of null.
            return new ObjectName(matcher.group(2), matcher.group(3), matcher.group(4), null);
        }
        else
        {
            return new ObjectName();
        }
    }
    
    private static String addUrlToTable(String adviceEscapedText, String urlLink)
    {
        String formattedAdviceText = adviceEscapedText;
        Matcher matcher = FIND_TABLE.matcher(adviceEscapedText);
        
        if (matcher.matches())
        {
            String table = matcher.group(1);
            // replace() substitutes every occurrence of the bracketed table text with a bold link
            // to urlLink. Text that does not match is returned as it was escaped.
            formattedAdviceText = adviceEscapedText.replace(table, 
                                                            "<b><a onmouseout=\"return nd();\" onmouseover=\"return showToolTip('View table advice')\" " + 
                                                           "href=\"" + urlLink + "\">" + table + "</a></b>" );
        }
        
        return formattedAdviceText;
    }
}
