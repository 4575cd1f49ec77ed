/*
 * Turns a FindSqlDimensionsResult into four lists, one per dimension kind (program, database user,
 * machine, database), each holding DimensionDataDto entries built from the key and value of that
 * dimension's map. The constructor does all the sorting, the getters then expose the lists, and
 * equality and hashing compare all four lists.
 */
package com.zaltadex.iwc.rest.internal.findsql.domain;

import com.telletix.dpa.findsql.domain.FindSqlDimensionsResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class DimensionSearchResultDto {
    /**
     * Each list starts empty, so a dimension missing from the result yields an empty list, never
     * null.
     */
    private final List<DimensionDataDto> programs = new ArrayList<>();
    private final List<DimensionDataDto> dbUsers = new ArrayList<>();
    private final List<DimensionDataDto> machines = new ArrayList<>();
    private final List<DimensionDataDto> databases = new ArrayList<>();

    public DimensionSearchResultDto(FindSqlDimensionsResult results) {
        results.getResults().forEach((dimension, valueMap) -> {
            // One entry per map pair, in the map's iteration order; an empty map adds nothing.
            var items = valueMap.entrySet().stream().map(it -> new DimensionDataDto(it.getKey(), it.getValue()))
                    .collect(Collectors.toList());
            switch (dimension) {
                case DATABASE:
                    databases.addAll(items);
                    break;
                case DB_USER:
                    dbUsers.addAll(items);
                    break;
                case MACHINE:
                    machines.addAll(items);
                    break;
                case PROGRAM:
                    programs.addAll(items);
                    break;
                // Dimension kinds other than these four are dropped without any error.
                default:
                    break;
            }
        });
    }

    /**
     * Returns the live list, so a caller that changes it also changes this object's equality and
     * hash.
     */
    public List<DimensionDataDto> getPrograms() {
        return programs;
    }

    public List<DimensionDataDto> getDbUsers() {
        return dbUsers;
    }

    public List<DimensionDataDto> getMachines() {
        return machines;
    }

    public List<DimensionDataDto> getDatabases() {
        return databases;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        DimensionSearchResultDto that = (DimensionSearchResultDto) o;
        return Objects.equals(programs, that.programs)
                && Objects.equals(dbUsers, that.dbUsers)
                && Objects.equals(machines, that.machines)
                && Objects.equals(databases, that.databases);
    }

    @Override
    public int hashCode() {
        return Objects.hash(programs, dbUsers, machines, databases);
    }

    @Override
    public String toString() {
        return "DimensionSearchResultDto{" +
                "programs=" + programs +
                ", dbUsers=" + dbUsers +
                ", machines=" + machines +
                ", databases=" + databases +
                '}';
    }
}
