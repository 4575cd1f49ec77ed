package com.telletix.dpa.machines.dao;

import java.time.Instant;
import java.util.Date;
import java.util.Set;

/**
 * Provides a way to fetch a list of machines monitored by concrete Database in some date time range. One can fetch Machines
 * either from detailed data or from sum data within a time window
 *
 */
public interface DatabaseMachinesDao {

    /**
     * Implementations are stored in HashSets, and MachineImpl keeps identity equality, so equal
     * machines are not merged.
     */
    interface Machine {

        int getMachineId();

        String getMachineName();

        /**
         * Null for machines returned by name lookup, which carries no time range.
         */
        Date getLastSeenDate();
    }

    /**
     * Returns a list of known for server monitoring machines for the specified period from SUM data sources
     * only. This operation is less accurate than the one searching in detailed tables only.
     *
     * @param databaseId Integer - Internal Database identifier
     * @param start      Start of fetching datetime interval in GMT TZ based on actual Database present time
     * @param end        End of fetching datetime interval in GMT TZ based on actual Database present time
     * @return A collection of Machines available for selected DB; Can be empty if there is no data for DB
     *         in the defined time window
     * @throws IllegalArgumentException if databaseId is less then 0
     */
    Set<Machine> getMachinesFromSumData(Integer databaseId, Instant start, Instant end);

    /**
     * Returns a list of known for server monitoring machines for the specified period from DETAILED data sources
     * only. This operation is more accurate than the one searching in sum tables only.
     *
     * @param databaseId Integer - Internal Database identifier
     * @param start      Start of fetching datetime interval in GMT TZ based on actual Database present time
     * @param end        End of fetching datetime interval in GMT TZ based on actual Database present time
     * @return A collection of Machines available for selected DB; Can be empty if there is no data for DB
     *         in the defined time window
     * @throws IllegalArgumentException if databaseId is less then 0
     */
    Set<Machine> getMachinesFromDetailedData(Integer databaseId, Instant start, Instant end);

    /**
     * Get a set of corresponding Machines objects by their monitoring machine names
     *
     * @param databaseId         Integer - Internal Database identifier
     * @param machineIdentifiers An actual list of monitoring machine names; never <b>null</b>
     * @return a set with Machine objects;
     * @throws IllegalArgumentException if databaseId is less then 0 or machineIdentifiers is null
     */
    Set<Machine> getMachines(Integer databaseId, Set<String> machineIdentifiers);
}
