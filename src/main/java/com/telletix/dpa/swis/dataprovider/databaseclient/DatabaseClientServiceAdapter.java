/*
 * Lists the machines linked to each monitored database within a time interval. queryData walks
 * every database in the repository and asks the DAO for that database's machines over the
 * interval. It can keep only machines whose names match an address filter, ignoring case, and
 * returns one Record per database and machine pair.
 */
package com.telletix.dpa.swis.dataprovider.databaseclient;

import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.repository.Repository;
import com.telletix.dpa.machines.dao.DatabaseMachinesDao;
import com.telletix.dpa.swis.dataprovider.BaseServiceAdapter;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DatabaseClientServiceAdapter extends BaseServiceAdapter {
  private DatabaseMachinesDao databaseMachinesDao;

  public void setDatabaseMachinesDao(final DatabaseMachinesDao databaseMachinesDao) {
    this.databaseMachinesDao = databaseMachinesDao;
  }

  /**
   * Throws IllegalArgumentException on a null repository, start time or end time; a null or empty
   * address filter keeps every machine.
   */
  public List<Record> queryData(
      final Repository repo,
      final Set<String> addressFilter,
      final ZonedDateTime startTime,
      final ZonedDateTime endTime) {
    if (repo == null) {
      throw new IllegalArgumentException("repo is null");
    }

    if (startTime == null) {
      throw new IllegalArgumentException("startTime is null");
    }

    if (endTime == null) {
      throw new IllegalArgumentException("endTime is null");
    }

    final List<Record> result = new ArrayList<>();
    // The filter entries are lower-cased, and machine names are lower-cased before comparison.
    final Set<String> addressFilterLowercase = toLowerCaseSet(addressFilter);
    // Every repository database is queried, so a machine returned for two databases yields two
    // Records with different database IDs.
    for (final MonitoredDatabase database : repo.getDatabases()) {
      final Integer databaseId = database.getId();

      final Set<DatabaseMachinesDao.Machine> machines = databaseMachinesDao.getMachinesFromSumData(databaseId,
          startTime.toInstant(),
          endTime.toInstant());
      for (final DatabaseMachinesDao.Machine machine : machines) {
        if (addressFilterLowercase != null && !addressFilterLowercase.isEmpty()) {
          final String machineName = machine.getMachineName();
          // For example, a filter of {"Host-A"} becomes {"host-a"} and matches a machine named
          // "HOST-A", but the Record keeps the name "HOST-A". Machines without a name are dropped
          // only while a filter is active.
          if (machineName == null || !addressFilterLowercase.contains(machineName.toLowerCase())) {
            continue;
          }
        }
        result.add(new Record().setDatabaseId(databaseId)
            .setAddress(machine.getMachineName())
            .setLastSeenDate(DateTimeUtils.zdtFromDate(machine.getLastSeenDate())));
      }
    }

    return result;
  }

  /**
   * Returns null for a null input and skips null entries, so a filter holding only nulls becomes
   * empty and filters nothing.
   */
  private static Set<String> toLowerCaseSet(final Set<String> set) {
    Set<String> lowercaseSet = null;
    if (set != null) {
      lowercaseSet = new HashSet<>();
      for (String item : set) {
        if (item != null) {
          lowercaseSet.add(item.toLowerCase());
        }
      }
    }
    return lowercaseSet;
  }

  /**
   * One machine returned for one database, with the time it was last seen; the setters return this
   * for chaining.
   */
  public static class Record {

    private String address;
    private Integer databaseId;
    private ZonedDateTime lastSeenDate;

    public String getAddress() {
      return address;
    }

    public Record setAddress(final String address) {
      this.address = address;
      return this;
    }

    public Integer getDatabaseId() {
      return databaseId;
    }

    public Record setDatabaseId(final Integer databaseId) {
      this.databaseId = databaseId;
      return this;
    }

    public ZonedDateTime getLastSeenDate() {
      return lastSeenDate;
    }

    public Record setLastSeenDate(final ZonedDateTime lastSeenDate) {
      this.lastSeenDate = lastSeenDate;
      return this;
    }

    @Override
    public String toString() {
      return "Record [address=" + address + ", databaseId=" + databaseId + ", lastSeenDate=" + lastSeenDate + "]";
    }
  }
}
