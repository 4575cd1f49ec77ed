/*
 * Turns a change in an Oracle database's container database (CDB) into chart annotations. An
 * OraclePdbMoveEvent from the non-blocking event consumer, or a direct processAnnotations call, is
 * first checked against a repository parameter. createAnnotations then compares the old and new
 * CDB and, when they differ, saves one custom event for the moved database and one for each
 * neighbor PDB of the old and of the new CDB. The chart cache is cleared once after such a change,
 * and the four collaborators come in through setters.
 */
package com.zaltadex.iwc.events.service;

import com.zaltadex.idc.database.service.startup.OracleCdbInformation;
import com.zaltadex.idc.monitor.springevents.OraclePdbMoveEvent;
import com.zaltadex.idc.repo.dao.RepositoryDao;
import com.zaltadex.idc.springevents.NonBlockingEventConsumer;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;
import com.zaltadex.iwc.events.CustomEvent;
import com.zaltadex.iwc.events.CustomEventType;
import com.zaltadex.iwc.services.ChartServices;

import java.time.ZonedDateTime;
import java.util.List;
import java.util.Objects;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.VisibleForTesting;
import org.springframework.context.ApplicationEvent;

public class CustomEventOracleServiceImpl implements NonBlockingEventConsumer.Callback<ApplicationEvent>, CustomEventOracleService
{
   /**
    * Supplies the monitored database's Oracle name and the neighbor PDB ids of a CDB.
    */
   private RepositoryDao repositoryDao;
   private IgniteParameterService paramService;
   private CustomEventService customEventService;
   /**
    * Its cache is cleared once a change has produced annotations.
    */
   private ChartServices chartServices;

   /**
    * Same text as PDB_JOIN; this one titles the moved database's own event when it had no previous
    * CDB, while PDB_JOIN titles its new neighbors' events.
    */
   private static final String PDB_JOIN_FROM_SA = "PDB %s plugged into CDB %s";
   /**
    * Arguments in order are database name, old CDB name, new CDB name; SALES, CDB1, CDB2 gives
    * "This PDB SALES moved from CDB CDB1 to CDB CDB2".
    */
   private static final String PDB_MOVED = "This PDB %s moved from CDB %s to CDB %s";
   /**
    * Title for neighbors left in the old CDB when the database moved to another CDB.
    */
   private static final String PDB_LEFT = "PDB %s unplugged from CDB %s";
   private static final String PDB_JOIN = "PDB %s plugged into CDB %s";
   /**
    * Title for the moved database itself when it left a CDB and joined none.
    */
   private static final String PDB_LEFT_TO_SA = "The instance %s was moved from CDB %s. It is no longer a PDB.";
   /**
    * Title for old-CDB neighbors when the database left and joined no other CDB.
    */
   private static final String PDB_LEFT_TO_SA_NEIGHBOR = "The instance %s left this CDB %s. It is no longer a PDB.";

   @Override
   public void processApplicationEvent(final ApplicationEvent applicationEvent)
   {
      // Any other application event is ignored.
      if (applicationEvent instanceof OraclePdbMoveEvent)
      {
         OraclePdbMoveEvent event = (OraclePdbMoveEvent)applicationEvent;
         processAnnotations(event.getDatabaseId(), event.getOldCdb(), event.getNewCdb(), event.getEventTime());
      }
   }

   /**
    * @param databaseId Oracle database id
    * @param oldCdb possibly null CDB information
    * @param newCdb possibly null CDB information
    * @param eventTime time of change
    */
   @Override
   public void processAnnotations(final int databaseId, final OracleCdbInformation oldCdb, final OracleCdbInformation newCdb,
                                  final ZonedDateTime eventTime)
   {
      final ParameterValue paramValue = paramService.getRepositoryParameterValue(Parameter.ORACLE_PDB_EVENT_ANNOTATIONS_ENABLED);
      // A missing or empty parameter counts as enabled; only an explicit false turns annotations
      // off.
      boolean enabled = paramValue == null || paramValue.isEmpty() || paramValue.getBoolean();
      // With annotations off, createAnnotations is never called and nothing is saved; the cache is
      // cleared only when it reports a CDB change.
      if (enabled && createAnnotations(databaseId, oldCdb, newCdb, eventTime))
      {
         chartServices.clearChartCache();
      }
   }

   /**
    * Create annotations when PDB state changes
    * The events annotation are created for this instance and all instance in the new and previous CDB
    * @param databaseId DB instance
    * @param oldCdb current old CDB
    * @param newCdb new CDB
    * @param eventTime time of the change
    * @return true if change is a CDB change and annotations added
    */
   @VisibleForTesting
   boolean createAnnotations(final int databaseId, final OracleCdbInformation oldCdb, final OracleCdbInformation newCdb,
                          final ZonedDateTime eventTime)
   {
      // Objects.equals treats two nulls as equal, so a database that stays outside any CDB
      // produces no events; otherwise the result rests on OracleCdbInformation's equals.
      boolean changed = !Objects.equals(oldCdb, newCdb);
      if (changed)
      {
         // Boxed once so the same Integer goes to the repository lookup and all three annotate
         // steps.
         Integer explicitDatabaseId = Integer.valueOf(databaseId);
         String oracleDbName = repositoryDao.getMonitoredDatabase(explicitDatabaseId).getOracleDBName();
         // The moved database's event is saved first; each neighbor step runs only for a CDB that
         // exists, so old CDB1 with new null titles this database and CDB1's neighbors as no
         // longer a PDB and skips the new-neighbor step.
         annotatePdbMove(explicitDatabaseId, oracleDbName, oldCdb, newCdb, eventTime);
         if (oldCdb != null)
         {
            annotateOldNeighbors(explicitDatabaseId, oracleDbName, oldCdb, newCdb, eventTime);
         }
         if (newCdb != null)
         {
            annotateNewNeighbors(explicitDatabaseId, oracleDbName, oldCdb, newCdb, eventTime);
         }
      }
      return changed;
   }

   void annotatePdbMove(final Integer databaseId, final String oracleDbName, final OracleCdbInformation oldCdb,
                        final OracleCdbInformation newCdb, final ZonedDateTime eventTime)
   {
      String eventTitle = getPDBMovedMessage(oracleDbName, oldCdb, newCdb);
      // toInstant makes the stored milliseconds independent of the zone carried by eventTime.
      createAndSaveCustomEvent(databaseId, eventTitle, eventTime.toInstant().toEpochMilli());
   }

   void annotateOldNeighbors(final Integer databaseId, final String oracleDbName, @NotNull final OracleCdbInformation oldCdb,
                             final OracleCdbInformation newCdb, final ZonedDateTime eventTime)
   {
      // Neighbors are the PDB ids the repository reports for the old CDB, queried together with
      // this database's id.
      List<Integer> neighbors =
            repositoryDao.getNeighborPdbForCdb(databaseId, oldCdb.getDbId());
      for (Integer neighbor : neighbors)
      {
         // The title is rebuilt per neighbor but is the same for all of them.
         createAndSaveCustomEvent(neighbor, getOldNeighborsMessage(oracleDbName, oldCdb, newCdb), eventTime.toInstant().toEpochMilli());

      }
   }

   void annotateNewNeighbors(final Integer databaseId, final String oracleDbName, final OracleCdbInformation oldCdb,
                             @NotNull final OracleCdbInformation newCdb, final ZonedDateTime eventTime)
   {
      // Looked up by the new CDB's id; every neighbor found there gets the plugged-in title.
      List<Integer> neighbors = repositoryDao.getNeighborPdbForCdb(databaseId, newCdb.getDbId());
      for (Integer neighbor : neighbors)
      {
         createAndSaveCustomEvent(neighbor, getNewNeighborsMessage(oracleDbName, oldCdb, newCdb), eventTime.toInstant().toEpochMilli());

      }
   }

   void createAndSaveCustomEvent(final Integer databaseId, final String eventTitle, long eventTime)
   {
      // No entity id is set here; each annotation gets an empty description, a fixed creator
      // string, the PDB type and is marked as a primary entity event.
      CustomEvent eventObj = new CustomEvent.CustomEventBuilder()
            .databaseId(databaseId).eventTitle(eventTitle).eventTime(eventTime)
            .description("").createdBy("DPA").primaryEntityEvent(true)
            .eventType(CustomEventType.PDB)
            .build();
      // An exception from the save stops the remaining neighbors of the calling loop.
      customEventService.saveCustomEvent(eventObj);
   }

   String getPDBMovedMessage(final String oracleDbName, final OracleCdbInformation oldCdb, final OracleCdbInformation newCdb)
   {
      // Stays empty only if both CDBs are null, which createAnnotations filters out.
      String message = "";
      // Both present is a move between CDBs, only new a join from standalone, only old a departure
      // to standalone.
      if (oldCdb != null && newCdb != null)
      {
         message = String.format(PDB_MOVED, oracleDbName, oldCdb.getName(), newCdb.getName());
      }
      else if (newCdb != null)
      {
         message = String.format(PDB_JOIN_FROM_SA, oracleDbName, newCdb.getName());
      }
      else if (oldCdb != null)
      {
         message = String.format(PDB_LEFT_TO_SA, oracleDbName, oldCdb.getName());
      }
      return message;
   }

   String getOldNeighborsMessage(final String oracleDbName, @NotNull final OracleCdbInformation oldCdb, final OracleCdbInformation newCdb)
   {
      String message;
      // A null new CDB means the database left without joining another CDB.
      if (newCdb == null)
      {
         message = String.format(PDB_LEFT_TO_SA_NEIGHBOR, oracleDbName, oldCdb.getName());
      }
      else
      {
         message = String.format(PDB_LEFT, oracleDbName, oldCdb.getName());
      }
      return message;
   }

   String getNewNeighborsMessage(final String oracleDbName, final OracleCdbInformation oldCdb, @NotNull final OracleCdbInformation newCdb)
   {
      // oldCdb is unused, so new neighbors see the same text whether the database came from
      // another CDB or from standalone.
      return String.format(PDB_JOIN, oracleDbName, newCdb.getName());
   }


   /**
    * Each of the four collaborators must be set before the first event arrives, or the call on it
    * fails.
    */
   public void setRepositoryDao(final RepositoryDao repositoryDao)
   {
      this.repositoryDao = repositoryDao;
   }

   public void setParamService(final IgniteParameterService paramService)
   {
      this.paramService = paramService;
   }

   public void setCustomEventService(final CustomEventService customEventService)
   {
      this.customEventService = customEventService;
   }

   public CustomEventService getCustomEventService()
   {
      return customEventService;
   }

   public ChartServices getChartServices()
   {
      return chartServices;
   }

   public void setChartServices(final ChartServices chartServices)
   {
      this.chartServices = chartServices;
   }
}
