/*
 * Builds the advisor response from an IndexAdvisor. It copies the RDS flag and run date, converts
 * each IndexAdvice into an IndexAdviceDTO and orders the list. The run date is exposed in two
 * forms: a short display string and an ISO date.
 */
package com.zaltadex.iwc.rest.internal.indexanalysis.domain;

import com.zaltadex.iwc.data.indexanalysis.domain.IndexAdvisor;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class IndexAdvisorDTO {

    private boolean msSqlAmazonRds;
    private ZonedDateTime advisorsRunDate;
    private List<IndexAdviceDTO> indexAdvice = new ArrayList<>();

    public IndexAdvisorDTO(IndexAdvisor indexAdvisor) {
        msSqlAmazonRds = indexAdvisor.isMsSqlAmazonRds();
        advisorsRunDate = indexAdvisor.getAdvisorsRunDate();
        indexAdvisor.getIndexAdvice()
                .stream()
                .map(IndexAdviceDTO::new).forEach(this::addIndexAdvice);
        // Only the score comparison is reversed, so the highest score comes first. Ties fall back
        // to table, then database, then schema, each ascending. For example, scores 0.9, 0.4
        // (table B) and 0.4 (table A) end up ordered 0.9, 0.4/A, 0.4/B.
        indexAdvice.sort(Comparator
                .comparing(IndexAdviceDTO::getScore).reversed()
                .thenComparing(IndexAdviceDTO::getTable)
                .thenComparing(IndexAdviceDTO::getDatabase)
                .thenComparing(IndexAdviceDTO::getSchema));
    }

    /**
     * This method is public, so an item added after construction goes at the end without being
     * re-sorted.
     */
    public void addIndexAdvice(IndexAdviceDTO indexAdvice) {
        this.indexAdvice.add(indexAdvice);
    }

    public String getRunDateDisplay() {
        // Produces the full month name followed by the unpadded day of month, with no year. The
        // month name follows the default locale.
        return advisorsRunDate.format(DateTimeFormatter.ofPattern("MMMM d"));
    }

    public String getRunDateIso() {
        // Gives the date part in yyyy-MM-dd form; the time of day and the zone are dropped.
        return DateTimeFormatter.ISO_LOCAL_DATE.format(advisorsRunDate);
    }

    public List<IndexAdviceDTO> getIndexAdvice() {
        return indexAdvice;
    }

    public boolean isMsSqlAmazonRds() {
        return msSqlAmazonRds;
    }
}
