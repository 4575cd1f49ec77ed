/*
 * Holds one database group with its databases in display order, and can filter them when they are
 * read. The constructor sorts once through DatabaseSorter. In virtualization mode it sorts
 * VM-linked and unlinked databases separately and places the linked ones first. A filter set later
 * through setDatabaseFilter affects getDatabases and the linked and unlinked counts but never the
 * stored order.
 */
package com.zaltadex.iwc.web.controller.main;

import com.zaltadex.ignite.IgniteProduct;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.database.groups.DatabaseGroup;
import com.zaltadex.iwc.database.groups.DatabaseGroupType;

import java.util.ArrayList;
import java.util.List;

public class DisplayDatabaseGroup
{
    MonitoredDatabase[] dbs;
    DatabaseFilter filter;
    DatabaseGroup dbGroup;

    public DisplayDatabaseGroup( DatabaseGroup dbGroup, MainController.MainTableSortBy sortBy, MainController.SortOrder sortOrder, IgniteProduct productMode )
    {
        // Uses the group's own databases.
        this(dbGroup, dbGroup.getDatabases(), sortBy, sortOrder, productMode);
    }

    public DisplayDatabaseGroup( DatabaseGroup dbGroup, MonitoredDatabase[] dbs, MainController.MainTableSortBy sortBy, MainController.SortOrder sortOrder, IgniteProduct productMode )
    {
        DatabaseSorter dbsSorter = new DatabaseSorter(sortBy, sortOrder, productMode);

        this.dbs = dbs;
        this.dbGroup = dbGroup;
        // Because the lists are split first, the sorter's VM-link tie-breaker never separates
        // anything inside either list. Linked databases come first whatever the sort direction.
        if (productMode == IgniteProduct.VIRTUALIZATION) {
            List<MonitoredDatabase> linkedVmDbList = new ArrayList<>();
            List<MonitoredDatabase> unlinkedVmDbList = new ArrayList<>();

            for (MonitoredDatabase db: dbs)
                if (db.isLinkedToVirtualMachine())
                    linkedVmDbList.add(db);
                else
                    unlinkedVmDbList.add(db);

            linkedVmDbList = dbsSorter.sort(linkedVmDbList);
            unlinkedVmDbList = dbsSorter.sort(unlinkedVmDbList);

            List<MonitoredDatabase> allDbs = new ArrayList<>();
            allDbs.addAll(linkedVmDbList);
            allDbs.addAll(unlinkedVmDbList);

            this.dbs = allDbs.toArray(new MonitoredDatabase[allDbs.size()]);
        }
        else if ((this.dbs != null)  && (this.dbs.length > 1))
        {
            this.dbs = dbsSorter.sort(dbs);
        }

    }

    public DatabaseGroup getDatabaseGroup() {
        return dbGroup;
    }

    public String getName()
    {
        return dbGroup.getName();
    }

    public DatabaseGroupType getGroupType()
    {
        return dbGroup.getGroupType();
    }

    public String getId()
    {
        return dbGroup.getId();
    }

    /**
     * With a filter, builds a new array on each call and keeps the sorted order. Without one, it
     * returns the stored array itself.
     */
    public MonitoredDatabase[] getDatabases()
    {
        if (filter != null)
        {
            List<MonitoredDatabase> dbList = new ArrayList<MonitoredDatabase>();
            for (MonitoredDatabase db : dbs)
            {
                if (filter.displayDatabase( db ))
                {
                    dbList.add( db );
                }
            }
            return dbList.toArray(new MonitoredDatabase[dbList.size()]);
        }
        return dbs;
    }

    public int getLinkedVmDbCount(){
        return getDbCountByLinkedVm(true);
    }

    public int getUnlinkedVmDbCount(){
        return getDbCountByLinkedVm(false);
    }

    /**
     * Counts databases whose VM-link flag equals flag and that pass the filter when one is set.
     * With no filter, every matching database counts.
     */
    private int getDbCountByLinkedVm(boolean flag) {
        int count = 0;
        for (MonitoredDatabase db : dbs){
            if (db.isLinkedToVirtualMachine() == flag){
                if(filter != null && filter.displayDatabase(db))
                    count++;
                else if (filter == null)
                    count++;
            }
        }
        return count;
    }

    /**
     * Passing null removes filtering.
     */
    public void setDatabaseFilter(DatabaseFilter dbFilter)
    {
        filter = dbFilter;
    }

}
