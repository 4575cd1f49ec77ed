package com.zaltadex.iwc.explainplans;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.explainplans.exceptions.ExplainPlanException;
import com.zaltadex.iwc.explainplans.exceptions.ExplainPlanSqlInjectionException;

import org.jetbrains.annotations.Nullable;

/**
 * Stores the properties needed to run an Explain Plan.
 */
public class ExplainPlanProperties
{
   private MonitoredDatabase database;
   private String sqlHash;
   private String sqlText;

   // General properties.
   private String[] dbaCredentials;

   // Specific properties.
   private boolean runAsDBA;
   private boolean isLegacy;

   // User or Database is used for explain plan context
   @Nullable
   private String explainPlanUser;
   private String explainPlanDatabase;

   private boolean runMySQLExplainExtended;
   private boolean runMySQLExplainPartitions;
   private boolean showWarnings;

   // Reject SQL containing a statement separator
   private boolean sqlInjectionProtection = true;

   // PostgreSQL show buffers/costs
   private boolean postgreSqlAnalyze;
   private boolean postgreSqlCosts;
   private boolean postgreSqlBuffers;
   private boolean postgreSqlVerbose;

   /**
    * Constructor for specific Explain Plan parameters.
    */
   public ExplainPlanProperties(final MonitoredDatabase database, final String sqlHash, final String sqlText, final boolean checkSql) throws ExplainPlanException
   {
      this.database = database;
      this.sqlHash = sqlHash;

      // Protection stays on unless the repository parameter is set; an empty value keeps the
      // default true.
      final ParameterValue param = database.getRepositoryParameterValue(Parameter.LIVE_PLAN_SQL_INJECTION_PROTECTION);
      if (!param.isEmpty())
      {
         sqlInjectionProtection = param.getBoolean();
      }
      // The check runs only when checkSql is set, and must follow the parameter read because it
      // depends on sqlInjectionProtection.
      if (checkSql)
      {
         this.sqlText = checkStringForSqlInjection(sqlText);
      }
      // This overwrites the trimmed result, so the stored text is always the untrimmed input; the
      // check above only serves to throw.
      this.sqlText = sqlText;

      // For DB2 the default database becomes the plan context and passes through the same
      // separator check.
      if (database.getDatabaseType() == DatabaseType.DB2)
      {
         setExplainPlanDatabase(database.getDefaultDatabase());
      }
   }

   /**
    * Get the monitored database.
    */
   public MonitoredDatabase getDatabase()
   {
      return database;
   }

   /**
    * Get the SQL text to run the explain against.
    */
   public String getSQLText()
   {
      return sqlText;
   }

   /**
    * Get the SQL hash for the SQL text.
    */
   public String getSQLHash()
   {
      return sqlHash;
   }

   /**
    * Get if Explain Plan is supported.
    */
   public boolean getExplainPlanSupported()
   {
      final boolean isSupported = ExplainPlanUtils.supportsExplainPlans(database.getDatabaseType(), database.getDatabaseVersion(), sqlText, sqlHash);
      return isSupported;
   }

   /**
    * Get whether run as DBA is supported or not.
    * 
    * @return whether or not run as DBA is supported.
    */
   public boolean getRunAsDBASupported()
   {
      // Oracle - Depends on the Security Model
      if (database.getDatabaseType() == DatabaseType.ORACLE)
      {
         // Oracle allows running as DBA only when the database does not already use the DBA
         // security model.
         return !database.getUsesDBASecurityModel();
      }
      // MS SQL Server - Amazon only
      else if (database.getDatabaseType() == DatabaseType.SQLSERVER)
      {
         return database.isAmazon();
      }
      // MySQL and MariaDB, PostgreSQL - true, can run using DBA credentials
      else if (database.getDatabaseType() == DatabaseType.MYSQL || database.getDatabaseType() == DatabaseType.MARIADB
         || database.getDatabaseType() == DatabaseType.POSTGRESQL)
      {
         return true;
      }
      // No other database supports DBA mode.
      else
      {
         return false;
      }
   }

   /**
    * Get if DBA credentials are required.
    */
   public boolean getRequiresDBACredentials()
   {

      // MySQL and MariaDB never ask for DBA credentials, although they support running as DBA.
      if (database.getDatabaseType() == DatabaseType.MYSQL || database.getDatabaseType() == DatabaseType.MARIADB)
      {
         return false;
      }
      else
      {
         return getRunAsDBASupported() && !database.hasValidCredentialsForExplainPlan();
      }
   }

   /**
    * Get the DBA credentials required in order to run the explain plan.
    */
   public String[] getDbaCredentials()
   {
      return dbaCredentials;
   }

   /**
    * Set the DBA credentials to be used when running the explain plan.
    */
   public void setDBACredentials(final String username, final String password)
   {
      // Credentials are dropped silently when the database type cannot run as DBA, leaving
      // getDbaCredentials null.
      if (getRunAsDBASupported())
      {
         this.dbaCredentials = new String[2];
         this.dbaCredentials[0] = username;
         this.dbaCredentials[1] = password;
      }
   }
   
   public String getExplainPlanUser()
   {
      return explainPlanUser;
   }

   /**
    * Get the database used as explain plan context.
    */
   public String getExplainPlanDatabase()
   {
      return explainPlanDatabase;
   }

   /**
    * Set the user used as explain plan context.
    */
   public void setExplainPlanUser(final String planUser) throws ExplainPlanException
   {
      // A blank or whitespace-only user becomes null, so callers can treat null as "no context
      // user".
      checkStringForSqlInjection(planUser);
      this.explainPlanUser = StringUtils.hasText(planUser) ? planUser.trim() : null;
   }
   
   /**
    * Set the database used as explain plan context.
    */
   public void setExplainPlanDatabase(final String planDatabase) throws ExplainPlanException
   {
      checkStringForSqlInjection(planDatabase);
      this.explainPlanDatabase = StringUtils.hasText(planDatabase) ? planDatabase.trim() : null;
   }

   /**
    * Get whether the explain plan should be run as a DBA or not.
    */
   public boolean getRunAsDBA()
   {
      return runAsDBA;
   }

   /**
    * Set the flag to indicate whether to run the explain plan as a DBA or not.
    */
   public void setRunAsDBA(final boolean runAsDBA)
   {
      // An unsupported database forces false whatever the caller asked for.
      if (getRunAsDBASupported())
      {
         this.runAsDBA = runAsDBA;
      }
      else
      {
         this.runAsDBA = false;
      }
   }

   /**
    * @return {@code true}
    */
   public boolean isLivePlan()
   {
      return true;
   }

   public void setIsLegacy(boolean isLegacy)
   {
      this.isLegacy = isLegacy;
   }

   public boolean isLegacy()
   {
      return isLegacy;
   }

   public boolean getRunMySQLExplainExtended()
   {
      return runMySQLExplainExtended;
   }

   public void setRunMySQLExplainExtended(final boolean runMySQLExplainExtended)
   {
      this.runMySQLExplainExtended = runMySQLExplainExtended;
   }

   public boolean getRunMySQLExplainPartitions()
   {
      return runMySQLExplainPartitions;
   }

   public void setRunMySQLExplainPartitions(final boolean runMySQLExplainPartitions)
   {
      this.runMySQLExplainPartitions = runMySQLExplainPartitions;
   }

   public boolean isShowWarnings()
   {
      return showWarnings;
   }

   public void setShowWarnings(final boolean showWarnings)
   {
      this.showWarnings = showWarnings;
   }

   /**
    * Get whether the user selected Analyze query or not.
    */
   public boolean isPostgreSqlAnalyze()
   {
      return postgreSqlAnalyze;
   }

   /**
    * Set the user selection for Analyze query.
    */
   public void setPostgreSqlAnalyze(final boolean postgreSqlAnalyze)
   {
      this.postgreSqlAnalyze = postgreSqlAnalyze;
   }

   /**
    * Get the user selection for Costs.
    */
   public boolean isPostgreSqlCosts()
   {
      return postgreSqlCosts;
   }

   /**
    * Set the user selection for Costs.
    */
   public void setPostgreSqlCosts(final boolean postgreSqlCosts)
   {
      this.postgreSqlCosts = postgreSqlCosts;
   }

   /**
    * Get the user selection for Buffers.
    */
   public boolean isPostgreSqlBuffers()
   {
      return postgreSqlBuffers;
   }

   /**
    * Set the user selection for Buffers.
    */
   public void setPostgreSqlBuffers(final boolean postgreSqlBuffers)
   {
      this.postgreSqlBuffers = postgreSqlBuffers;
   }

   /**
    * Get the user selection for Verbose information.
    */
   public boolean isPostgreSqlVerbose()
   {
      return postgreSqlVerbose;
   }

   /**
    * Set the user selection for Verbose information.
    */
   public void setPostgreSqlVerbose(final boolean postgreSqlVerbose)
   {
      this.postgreSqlVerbose = postgreSqlVerbose;
   }

   @Override
   public String toString()
   {
      final StringBuilder sb = new StringBuilder();
      sb.append("ExplainPlanProperties [repo=").append(database.getRepository().getName());
      sb.append(", db=").append(database.getName());
      sb.append(", dbId=").append(database.getId());
      sb.append(", hash=").append(sqlHash);
      // The DB2 context database is not printed; only the user appears under this label.
      sb.append(", planUserOrDatabase=").append(explainPlanUser);

      if (database.getDatabaseType() == DatabaseType.ORACLE)
      {
         sb.append(", runAsDBA=").append(runAsDBA);
      }

      sb.append(", isLivePlan=").append(isLivePlan());
      sb.append(", isLegacy=").append(isLegacy());

      sb.append(", runMySQLExtended=").append(getRunMySQLExplainExtended());
      sb.append(", runMySQLPartitions=").append(getRunMySQLExplainPartitions());
      sb.append(']');
      return sb.toString();
   }

   /**
    * Check the SQL text. If SQL injection protection is enabled and the text contains the ; character, throw an
    * exception reporting the text around it, cut at white space or one of the separators . ( )
    *
    * @param sql the SQL to check
    * @return the trimmed SQL when protection is enabled, otherwise the SQL unchanged
    */
   private String checkStringForSqlInjection(String sql) throws ExplainPlanException {
      // With protection off the input comes back unchanged and untrimmed.
      if (sqlInjectionProtection && sql != null) {
         final char semicolon = ';';
         // Trimming first means a trailing or leading ";" after whitespace is still found, and
         // indices below refer to the trimmed text.
         sql = sql.trim();
         int semicolonIndex = sql.indexOf(semicolon);
         if (semicolonIndex >= 0) {
            // Get the first space: 30 chars from the ; or the left of the string.
            int window = 30;
            int start = Math.max(0, semicolonIndex - window);

            // End of the reported fragment
            int end = semicolonIndex;

            // True when the ";" is within 30 characters of the start of the text, so the fragment
            // already begins at index 0.
            boolean limitReached = semicolonIndex > 0 && semicolonIndex - start < window;
            // Otherwise either the ";" is far in, and the start moves to the first separator after
            // the window start, or the ";" is at index 0.
            if (!limitReached) {
               if (semicolonIndex > 0) {
                  // spacer char
                  int index = start;
                  // Scans from just after start; for ";" at 40 the window starts at 10, and a
                  // space at 15 makes the fragment begin at 16.
                  while (start >= 0 && ++index < semicolonIndex) {
                     if (Character.isWhitespace(sql.charAt(index)) || sql.charAt(index) == '.'
                         || sql.charAt(index) == ')' || sql.charAt(index) == '(') {
                        start = ++index;
                        break;
                     }
                  }
               } else {
                  // the ; is the first char, report to the right of it with limit to token
                  end = Math.min(sql.length() - 1, window - 1);
                  int index = end;
                  // Walks left from end and cuts at the nearest separator, so the fragment stops
                  // before a partial token.
                  while (--index >= semicolonIndex) {
                     // spacer char
                     if (Character.isWhitespace(sql.charAt(index)) || sql.charAt(index) == '.'
                         || sql.charAt(index) == ')' || sql.charAt(index) == '(') {
                        end = Math.max(0, index);
                        break;
                     }
                  }
               }
            }
            // The exception carries only the quoted, trimmed fragment around the ";", never the
            // whole SQL text.
            throw new ExplainPlanSqlInjectionException('"' + sql.substring(start, end + 1).trim() + '"');
         }
      }
      return sql;
   }
}
