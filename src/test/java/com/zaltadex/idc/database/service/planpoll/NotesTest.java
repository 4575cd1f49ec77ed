/*
 * Loads the plan-note definitions from a JSON test resource into Notes and checks that two related
 * notes give one combined message.
 */
package com.zaltadex.idc.database.service.planpoll;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.explainplans.domain.PlanNote;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.util.List;

import org.junit.jupiter.api.Test;

class NotesTest {

    @Test
    void dopMessageHoldsTheCpuAndTheIoDegree() throws Exception {
        Notes notes;
        // The resource is read through the class loader, and try-with-resources closes the stream
        // once Jackson has read it.
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("resources/plans/OraclePlanNotes.json")) {
            notes = new ObjectMapper().readValue(in, Notes.class);
        }
        // The database version is passed so that note definitions can be matched to the Oracle
        // version in use.
        List<PlanNoteResult> results = notes.getPlanNoteResults(new DatabaseVersion(DatabaseType.ORACLE, "12.1"),
                List.of(new PlanNote("derived_cpu_dop", "4"), new PlanNote("derived_io_dop", "2")));

        // The derived CPU and I/O degree notes are merged into one result, each value placed into
        // its own sentence.
        assertEquals(1, results.size());
        assertEquals("Automatic DOP: computed degree of parallelism is 4."
                + " Automatic DOP: computed I/O degree of parallelism is 2.", results.get(0).getMsg());
    }
}
