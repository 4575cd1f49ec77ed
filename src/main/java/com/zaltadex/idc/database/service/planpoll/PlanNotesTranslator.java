/*
 * Turns raw execution-plan notes into PlanNoteResult lists for Oracle, using a note definition
 * read as JSON once at construction into newNotes. The definition comes from a supplied stream, or
 * else from the config directory with a bundled resource as fallback. getNotes and
 * getExcludedNotes switch on the database type and throw UnsupportedOperationException for
 * anything but ORACLE. The excluded-note list is pulled from the definition on first use and
 * cached, and isExcludedType matches against it without regard to case.
 */
package com.zaltadex.idc.database.service.planpoll;

import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.idc.util.spring.TomcatRelativeResource;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.explainplans.domain.PlanNote;
import com.zaltadex.iwc.utils.FileUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlanNotesTranslator {

    /**
     * Uses getClass() so a subclass logs under its own class name.
     */
    protected final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Stays null until getExcludedOracleNotes first finds a non-null newNotes, then holds that
     * list for later calls.
     */
    private List<String> oracleExcludedNotes;
    /**
     * Deserialized note definition shared by every translation and lookup; it is not reloaded
     * after construction.
     */
    private Notes newNotes;

    /**
     * Use the default plan notes
     */
    public PlanNotesTranslator() throws IOException {
        // Passing null selects the file-based loading path.
        this(null);
    }

    /**
     * @param inputStream inputStream can be json data which define the plan notes
     * @throws IOException if the plan notes cannot be read
     */
    public PlanNotesTranslator(@Nullable InputStream inputStream) throws IOException {
        // IOException is logged and rethrown so construction fails; the NullPointerException
        // thrown when the bundled resource is missing is not caught here and propagates unlogged.
        try {
            if(inputStream != null)
                initializeOracle(inputStream);
            else
                initializeOracle();
        } catch (IOException e) {
            logger.error("Error creating Oracle Script Engine", e);
            throw e;
        }
    }

    private void initializeOracle(@NotNull InputStream inputStream) throws IOException {
        ObjectMapper objectMapper = new ObjectMapper();

        newNotes = objectMapper.readValue(inputStream, Notes.class);
    }

    private void initializeOracle() throws IOException {

        // Read PlanNotes json file
        String directory = new TomcatRelativeResource("ignite_config/idc/").getFile().getCanonicalPath();
        // A file in the config directory takes precedence over the bundled resource, so the
        // definition can be replaced without rebuilding.
        File file = new File(directory + "/plans/OraclePlanNotes.json");
        if(!file.exists()) {
            // Fall back to the bundled PlanNotes resource file
            file = FileUtils.getResourceFile("resources/plans/OraclePlanNotes.json");
            // A null result means the bundled resource could not be located, and loading stops
            // here.
            if(file == null)
                throw new NullPointerException("cannot get default OraclePlanNotes default resource file");

            logger.trace("Using OraclePlanNotes resource file: {}", file.getPath());
        } else {
            logger.trace("Using OraclePlanNotes file: {}", file.getPath());
        }

        ObjectMapper objectMapper = new ObjectMapper();
        newNotes = objectMapper.readValue(file, Notes.class);
    }

    public List<PlanNoteResult> getNotes(DatabaseVersion version, List<PlanNote> planNotes) {

        // Only ORACLE has a translation; any other type fails fast.
        switch(version.getDatabaseType()) {
            case ORACLE:
                return getOracleNotes(version, planNotes);
            default:
                throw new UnsupportedOperationException("Plan notes are not supported for " + version.getDatabaseType().getDisplayName());
        }
    }

    public List<String> getExcludedNotes(DatabaseType databaseType) {
        switch(databaseType) {
            case ORACLE:
                return getExcludedOracleNotes();
            default:
                throw new UnsupportedOperationException("Plan notes are not supported for " + databaseType.getDisplayName());
        }
    }

    /**
     * Case-insensitive, so text "foo" matches an excluded entry "FOO". A non-Oracle type throws
     * through getExcludedNotes.
     */
    public boolean isExcludedType(DatabaseType databaseType, String text) {
        List<String> excludedNotes = getExcludedNotes(databaseType);

        for (String excludedNote : excludedNotes) {
            if (excludedNote.equalsIgnoreCase(text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Any exception from the translation is logged together with the input notes and yields an
     * empty list, so callers never see a translation failure.
     */
    private List<PlanNoteResult> getOracleNotes(DatabaseVersion version, List<PlanNote> planNotes)  {

        try {
            List<PlanNoteResult> planNoteResults = newNotes.getPlanNoteResults(version, planNotes);

            // Trace out
            if(logger.isTraceEnabled()) {
                StringBuilder sb = new StringBuilder();
                sb.append(System.lineSeparator()).append("--> PlanNotes in:  ");
                for(PlanNote planNote : planNotes) {
                    sb.append(System.lineSeparator()).append("    ").append(planNote);
                }
                sb.append(System.lineSeparator()).append("--> PlanNotes out: ");
                for(PlanNoteResult planNoteResult : planNoteResults) {
                    sb.append(System.lineSeparator()).append("    ").append(planNoteResult);
                }
                logger.trace(sb.toString());
            }

            return planNoteResults;
        } catch (Exception e) {
            logger.error("Error getting Oracle Plan Notes: {}", planNotes, e);
            return Collections.emptyList();
        }
    }

    private List<String> getExcludedOracleNotes()  {

        // If newNotes is null the cache stays empty, and this check repeats on every call.
        if(oracleExcludedNotes == null) {

            if(newNotes != null) {
                oracleExcludedNotes = newNotes.getExcludedNotes();
            }
        }

        // Callers get a read-only view, so they cannot alter the cached list.
        return oracleExcludedNotes == null ? Collections.emptyList() : Collections.unmodifiableList(oracleExcludedNotes);
    }

    /**
     * Builds a new list on every call, so callers may modify it freely; its order follows the
     * notes map's key set.
     */
    protected List<String> getNoteNames() {
        List<String> noteName = new ArrayList<>();
        // Note names come from the notes definition, whether or not the excluded list is cached.
        if(newNotes != null) {
            noteName.addAll(newNotes.getNotes().keySet());
        }

        return noteName;
    }
}
