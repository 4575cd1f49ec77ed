package com.telletix.dpa.core.service;

import com.telletix.dpa.core.domain.SummarizerMetadata;
import com.telletix.dpa.core.domain.SummarizerType;

/**
 * Manages summarization processing for a specific database.
 */
public interface Summarizer
{
    /**
     * Runs summarization of all types that ought to be run.
     *
     * @param databaseId       Id of the database summary processing is being done for.
     * @throws Exception       If summarization fails.
     */
    void summarize(int databaseId) throws Exception;

    /**
     * Gets the type of this summarizer.
     *
     * @return The type of this summarizer.
     */
    SummarizerType getType();

    /**
     * Decides from the database's metadata whether this summarizer should run at all, before
     * summarize is called.
     */
    public boolean canRun( SummarizerMetadata databaseMetadata );
}
