package com.zaltadex.idc.database.domain;

import java.sql.Timestamp;
import java.util.ArrayList;

/**
 * The wait events sampled by one quick poll, all taken at the same time, as sent from the quick
 * poll to the summary and text polls.
 */
public class SQLWaitEventList extends ArrayList<SQLWaitEvent> {

    /**
     * ArrayList equals and hashCode compare only the events, so timestamp and objectPollEnabled
     * play no part in them.
     */
    private static final long serialVersionUID = -2264377011851318092L;

    /**
     * One timestamp for the whole list; events added later are not checked against it.
     */
    private final Timestamp timestamp;

    private boolean objectPollEnabled;

    public SQLWaitEventList(Timestamp timestamp) {
        this.timestamp = timestamp;
    }

    public Timestamp getTimestamp() {
        return timestamp;
    }

    public boolean isObjectPollEnabled() {
        return objectPollEnabled;
    }

    public void setObjectPollEnabled(boolean objectPollEnabled) {
        this.objectPollEnabled = objectPollEnabled;
    }
}
