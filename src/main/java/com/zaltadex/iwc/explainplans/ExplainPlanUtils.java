package com.zaltadex.iwc.explainplans;

import com.zaltadex.idc.database.dao.SQLScriptDao;
import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.utils.StringUtils;

import java.io.IOException;

/**
 * A utility class that provides common methods related to generating Explain Plans.
 */
public final class ExplainPlanUtils
{
    // //////////////////////////////////////////////////////
    // Instance & Static Member Variables
    // //////////////////////////////////////////////////////

    // If a short leading comment of the SQL text contains any of these values, no SQL text is
    // available and no explain plan is offered:
    private static final String[] NO_TEXT_PHRASES_UCASE =
        { "NO SQL TEXT REPORTED BY DATABASE", "(SQL TEXT NOT REPORTED BY DATABASE)" };

    // SQL statements used as a prefix for the SQL text, starting with one of these phrases are
    // ignored, the explain plan is not generated.
    private static final String[] NO_PLAN_PHRASES =
        { "ALTER", "ANALYZE", "AUDIT", "BEGIN", "COMMENT", "COMMIT", "DECLARE", "DROP", "GRANT",
            "LOCK", "NOAUDIT", "RENAME", "REVOKE", "ROLLBACK", "SAVEPOINT", "SET", "TRUNCATE",
            "ZERO", "SQL STATEMENT NOT AVAILABLE", "NO SQL TEXT FOUND" };

    // CALL and CREATE are allowed for Sybase only
    private static final String[] NO_PLAN_PHRASES_NON_SYBASE = { "CALL", "CREATE" };

    // MySQL versions 5.6.2 and older do not support explain plans for
    // UPDATE/INSERT/REPLACE/DELETE statements:
    private static final String[] NO_PLAN_PHRASES_MYSQL_V5_6_2_AND_BELLOW =
        { "DELETE", "INSERT", "REPLACE", "UPDATE" };

    /**
     * Set once at class load and not changed afterward; every user name check and the printable
     * list read it.
     */
    private static String ORACLE_EP_USER_INVALID_CHARS;

    static
    {
        // A default set of reserved characters is used, but we allow the system property to
        // override it.
        String default_ep_user_invalid_chars = System.getProperty(
            "com.zaltadex.iwc.plans.user.invalidCharacters");

        // The system property replaces the default set fully; an empty property means no character
        // is rejected.
        if (default_ep_user_invalid_chars != null)
            ORACLE_EP_USER_INVALID_CHARS = default_ep_user_invalid_chars;
        else
            ORACLE_EP_USER_INVALID_CHARS = " ;/\\.()'\",:?<>=@+&*%";
    }


    private ExplainPlanUtils()
    {
        // private constructor to prevent direct instantiation
    }


    /**
     * Returns the list of characters considered invalid for explain plan users.
     * 
     * @return the list of invalid characters for use in Oracle explain plan users
     */
    public static String getInvalidOracleExplainPlanUserCharacters()
    {
        return ORACLE_EP_USER_INVALID_CHARS;
    }


    /**
     * Returns the list of invalid characters for explain plan users, separated by spaces and
     * including the term space where a space occurs. This is useful for displaying these in
     * something a human is meant to read and make sense of.
     * 
     * @return the list of invalid explain plan user characters, separated and printable
     */
    public static String getPrintableInvalidOracleExplainPlanUserCharacters()
    {
        // With no invalid characters there is nothing to print.
        if (ORACLE_EP_USER_INVALID_CHARS.isEmpty())
            return "";

        StringBuilder result = new StringBuilder();
        for (int i = 0; i < ORACLE_EP_USER_INVALID_CHARS.length(); i++)
        {
            String character = ORACLE_EP_USER_INVALID_CHARS.substring(i, i + 1);
            // Each character gets a leading space; the first is removed by substring(1), so " ;"
            // becomes "space ;".
            result.append(" ");
            if (character.equals(" "))
                result.append("space");
            else
                result.append(character);
        }

        return result.toString().substring(1);
    }


    /**
     * Returns true if the name is acceptable for an Oracle explain plan user, false if otherwise.
     * 
     * @param name the explain plan user name to validate
     * @return true for acceptable (valid) names, false if invalid
     */
    public static boolean isValidOracleExplainPlanUserName(String name)
    {
        // An empty name is invalid even when the invalid character set is empty.
        if (StringUtils.isEmpty(name))
            return false;

        for (int i = 0; i < ORACLE_EP_USER_INVALID_CHARS.length(); i++)
        {
            if (name.contains(ORACLE_EP_USER_INVALID_CHARS.substring(i, i + 1)))
                return false;
        }

        return true;
    }


    /**
     * Returns true if the database supports explain plans. In some circumstances, the database will
     * be running some builtin representative query, it may have 0 rows, or something similar and
     * in most of those cases, it is not necessary to run an explain plan.
     * 
     * @param databaseType the database type
     * @param databaseVersion the database version, if available
     * @param sqlText the SQL text
     * @param rowCount the number of rows, if available
     * @return true if Explain Plans are supported, false if otherwise
     */
    public static final boolean supportsExplainPlans(DatabaseType databaseType,
        DatabaseVersion databaseVersion, String sqlText, String rowCount)
    {
        if (StringUtils.isEmpty(sqlText))
            return false;

        // if we can parse rowCount, and it's set to zero, then don't bother
        try
        {
            // A non-numeric or null row count is ignored; only a parsed value of 0 or less stops
            // the plan.
            long longCount = Long.parseLong(rowCount);
            if (longCount < 1L)
                return false;
        }
        catch (Exception ex)
        {
            // ignore the exception
        }

        // Check short leading comments for "no SQL text" markers:
        String upperCaseSqlText = sqlText.trim().toUpperCase();

        // Markers are searched only in short leading comments, under 100 characters, so a long
        // statement that merely quotes the phrase is still explained.
        if (upperCaseSqlText.startsWith("/*") && upperCaseSqlText.length() < 100)
        {
            for (int i = 0; i < NO_TEXT_PHRASES_UCASE.length; i++)
            {
                if (upperCaseSqlText.indexOf(NO_TEXT_PHRASES_UCASE[i]) > -1)
                    return false;
            }
        }

        // If explain plan text begins with "/*" AND contains "*/", then strip leading
        // comments. This is repeated as there can be several comment blocks.
        String keepStr = null; // save a "waiting on" comment; it looks like a comment, but
                               // it describes the actual wait
        boolean keepStripping = true;
        while (keepStripping)
        {
            keepStripping = false;
            if (upperCaseSqlText.startsWith("/*"))
            {
                int commentBefore = upperCaseSqlText.indexOf("*/");
                if (commentBefore > -1 && commentBefore + 2 <= upperCaseSqlText.length())
                {
                    String earlyComment = upperCaseSqlText.substring(0, commentBefore + 2);
                    // The text was uppercased, so this matches any case; the last such comment
                    // wins.
                    if (earlyComment.startsWith("/* WAITING ON "))
                        keepStr = earlyComment;

                    upperCaseSqlText =
                        StringUtils.trimLeadingWhitespace(upperCaseSqlText.substring(commentBefore + 2));
                    keepStripping = true;
                }
            }
        }

        // A waiting-on comment replaces the whole statement, so the phrase checks below see that
        // comment, not the SQL after it.
        if (keepStr != null)
            upperCaseSqlText = keepStr;

        upperCaseSqlText = upperCaseSqlText.trim();
        if (upperCaseSqlText.isEmpty())
            return false;

        // Db2 package section references (PKGNAME=, SECTNO=, CREATOR=) are not explainable.
        if (databaseType == DatabaseType.DB2 && upperCaseSqlText.indexOf("PKGNAME=") >= 0
            && upperCaseSqlText.indexOf("SECTNO=") >= 0
            && upperCaseSqlText.indexOf("CREATOR=") >= 0)
        {
            return false;
        }

        // our "real" SQL text is now upperCaseSqlText
        String newSqlText = upperCaseSqlText;

        // strip leading line comments so that the statement keyword is recognized correctly
        try
        {
            String lineComment = "--";
            // Only text starting with "--" is split; a comment after SQL on the same line stays in
            // place.
            if (newSqlText.startsWith(lineComment))
            {
                int indexOfFirstSql = 0;

                // split into lines
                String splitOn = "\n";
                String[] sqlLines = newSqlText.split(splitOn);
                for (int i = 0; i < sqlLines.length; ++i)
                {
                    String line = sqlLines[i];
                    if (line.trim().startsWith(lineComment))
                    {
                        // do nothing
                    }
                    else
                    {
                        // If every line is a comment, indexOfFirstSql stays 0 and the text is kept
                        // with its comments, so none of the keyword checks below match.
                        indexOfFirstSql = i;
                        break;
                    }
                }

                StringBuffer resultBuffer = new StringBuffer();
                for (int i = indexOfFirstSql; i < sqlLines.length; ++i)
                {
                    resultBuffer.append(sqlLines[i]).append(splitOn);
                }

                newSqlText = resultBuffer.toString().trim();
                if (newSqlText.isEmpty())
                {
                    return false;
                }
            }
        }
        catch (Exception ex)
        {
            // ignore
            newSqlText = upperCaseSqlText; // just in case
        }

        // If SQL text starts with any of the values from the NO_PLAN_PHRASES array,
        // then do not offer explain plan as none is available:
        for (String phrase : NO_PLAN_PHRASES)
        {
            // Prefix match with no word boundary, so "SETTINGS_VIEW" style text starting with
            // "SET" is also refused.
            if (newSqlText.startsWith(phrase))
                return false;
        }

        // Sybase may explain CALL and CREATE; all other types refuse them.
        if (databaseType != DatabaseType.SYBASE)
        {
            for (String phrase : NO_PLAN_PHRASES_NON_SYBASE)
            {
                if (newSqlText.startsWith(phrase))
                    return false;
            }
        }

        if (databaseType == DatabaseType.MYSQL)
        {
            // v5.6.2 and below:
            if (databaseVersion != null && databaseVersion.equalsOrLess(new int[] { 5, 6, 2 }))
            {
                for (String phrase : NO_PLAN_PHRASES_MYSQL_V5_6_2_AND_BELLOW)
                {
                    if (newSqlText.startsWith(phrase))
                        return false;
                }
            }
        }

        return true;
    }


    /**
     * Returns true if a MySQL instance of a given version will return the "FILTERED" and/or
     * "PARTITIONS" columns by default in the rows of the result set that make up the explain plan.
     * Returns false for other versions of MySQL or other databases.
     * 
     * @return true if the MySQL version >= 5.7.3 and is not MariaDB
     */
    public static boolean mySQLExplainContainsFilteredAndPartitionsColumnsByDefault(
        DatabaseVersion databaseVersion)
    {
        // * MySQL 5.7.3 and higher AND IS NOT MariaDB:
        return (databaseVersion != null && databaseVersion.equalsOrGreater(new int[] { 5, 7, 3 })
            && databaseVersion.getVersionString().indexOf("MariaDB") < 0);
    }


    /**
     * Determines if the query text represents a procedure call to be captured and sampled as a
     * procedure.
     * 
     * @param currentQueryText the current query text to evaluate
     * @return true if the current query text represents a procedure call, false if otherwise
     */
    public static boolean isProcedureCall(String currentQueryText)
    {
        // A "/* Waiting on ... of ... */" comment or an "RPC ...:" text marks a procedure call.
        String trimmedQueryText = currentQueryText.trim();
        // This is case-sensitive and takes the original text, unlike the uppercased checks in
        // supportsExplainPlans.
        if (trimmedQueryText.startsWith("/* Waiting on "))
        {
            String wopClause =
                trimmedQueryText.substring(3, trimmedQueryText.indexOf("*/"));
            // "of" matches anywhere, including inside words, case-sensitively.
            if (wopClause.indexOf("of") > -1)
            {
                return true;
            }
        }
        else if (trimmedQueryText.startsWith("RPC ") && trimmedQueryText.endsWith(":"))
        {
            return true;
        }

        return false;
    }


    /**
     * Executes a script to drop the explain plan tables expected to be found in Db/2 plan querying.
     * 
     * @param sqlScriptDao the script Data Access Object (DAO)
     * @param ignoreExceptions whether errors while running the script are ignored
     */
    public static void dropDb2ExplainPlanTables(SQLScriptDao sqlScriptDao,
        boolean ignoreExceptions)
        throws IOException
    {
        sqlScriptDao.runScript(Db2ExplainPlanScript.DB2_DROP_EXPLAIN_PLAN_TABLES, ignoreExceptions);
    }


    /**
     * Executes the SQL script for creating explain plan tables in Db/2 for each table needed in
     * plan querying.
     * 
     * @param sqlScriptDao the script Data Access Object (DAO)
     * @param dbVersion the version of Db/2 to which it applies
     */
    public static void createDb2ExplainPlanTables(SQLScriptDao sqlScriptDao,
        DatabaseVersion dbVersion)
        throws IOException
    {
        Db2ExplainPlanScript scriptPath = getScriptPath(dbVersion);
        sqlScriptDao.runScript(scriptPath);
    }


    private static Db2ExplainPlanScript getScriptPath(DatabaseVersion version)
    {
        String vstr = version.getVersionString();

        // Versions 8 and 9 are chosen by the first character of the version string; everything
        // else by numeric comparison.
        if (vstr.startsWith("8"))
            return Db2ExplainPlanScript.DB2_CREATE_EXPLAIN_PLAN_TABLES_V8;
        else
            if (vstr.startsWith("9"))
                return Db2ExplainPlanScript.DB2_CREATE_EXPLAIN_PLAN_TABLES_V9;
            else
                if (version.equalsOrGreater(new int[] { 10, 5 }))
                    return Db2ExplainPlanScript.DB2_CREATE_EXPLAIN_PLAN_TABLES_V10_5;
                else
                {
                    // Anything else defaults to the version 10 scripts.
                    return Db2ExplainPlanScript.DB2_CREATE_EXPLAIN_PLAN_TABLES_V10;
                }
    }
}
