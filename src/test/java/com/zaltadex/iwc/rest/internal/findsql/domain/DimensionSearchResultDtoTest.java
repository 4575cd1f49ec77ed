/*
 * Fills a find-SQL dimension result with program and machine matches and checks that the DTO
 * splits them into one list per dimension and keeps one name per id. Two DTOs built from the same
 * result must also be equal.
 */
package com.zaltadex.iwc.rest.internal.findsql.domain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telletix.dpa.findsql.domain.FindSqlDimension;
import com.telletix.dpa.findsql.domain.FindSqlDimensionsResult;

import java.util.List;

import org.junit.jupiter.api.Test;

class DimensionSearchResultDtoTest {

    @Test
    void searchResultsAreSortedIntoOneListPerDimension() {
        FindSqlDimensionsResult result = new FindSqlDimensionsResult();
        result.addSearchResult(FindSqlDimension.PROGRAM, 7L, "sqlcmd");
        result.addSearchResult(FindSqlDimension.MACHINE, 3L, "web01");
        // the first name given for an id wins
        result.addSearchResult(FindSqlDimension.MACHINE, 3L, "web01-renamed");

        DimensionSearchResultDto dto = new DimensionSearchResultDto(result);

        assertEquals(List.of(new DimensionDataDto(7L, "sqlcmd")), dto.getPrograms());
        assertEquals(List.of(new DimensionDataDto(3L, "web01")), dto.getMachines());
        // Dimensions with no search results give empty lists, not null.
        assertTrue(dto.getDbUsers().isEmpty());
        assertTrue(dto.getDatabases().isEmpty());
        // The DTOs are separate objects built from one result, so equality has to come from their
        // contents.
        assertEquals(dto, new DimensionSearchResultDto(result));
    }
}
