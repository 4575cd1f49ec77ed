package com.zaltadex.iwc.utils.sql;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.services.RepositoryManagementService;

import java.util.HashMap;
import java.util.List;

/**
 * This class provides access to translators for specific database types.
 */
public class SQLTranslationManager
{
   public SQLTranslationManager()
   {
   }

   private RepositoryManagementService repoService;
   /**
    * One translator per database type. It is filled by setTranslators.
    */
   private HashMap<DatabaseType, SQLTranslator> translatorMap = new HashMap<DatabaseType, SQLTranslator>();

   public void setRepositoryManagementService(RepositoryManagementService repoService)
   {
      this.repoService = repoService;
   }

   /**
    * A later translator that reports the same database type replaces an earlier one. Entries are
    * added to the map and never removed.
    */
   public void setTranslators(List<SQLTranslator> sqlTranslatorList)
   {
      for (SQLTranslator translator : sqlTranslatorList)
      {
         translatorMap.put(translator.getDatabaseType(), translator);
      }
   }

   /**
    * Determines the right translator to use on the repository database.
    * @return The appropriate concrete Translator for this database.
    */
   public SQLTranslator getTranslator()
   {
      // Needs setRepositoryManagementService to have been called first. Otherwise repoService is
      // null and this call fails.
      return getTranslator(repoService.getRepositoryDatabaseType());
   }

   public SQLTranslator getTranslator(DatabaseType dbType)
   {
      SQLTranslator translator = translatorMap.get(dbType);
      if (translator == null)
      {
         // A null dbType that has no map entry fails here with a NullPointerException from
         // toString, not with this exception.
         throw new IllegalArgumentException(
                  "No SQL translators have been configured for databases of type " + dbType.toString());
      }
      return translator;
   }

}
