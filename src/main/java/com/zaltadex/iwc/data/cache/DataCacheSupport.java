/*
 * Records when IO configuration, drive and SQL name changes last happened, per database and
 * globally, as reported through three listener interfaces, and answers later queries for those
 * times. The event callbacks write timestamps into two concurrent maps and two nullable fields.
 * The getters read them back and return 0 for any change not yet seen.
 */
package com.zaltadex.iwc.data.cache;

import com.zaltadex.iwc.iostats.service.IOConfigChangeListener;
import com.zaltadex.iwc.iostats.service.IODriveChangeListener;
import com.zaltadex.iwc.sqlstatement.SqlNameChangeListener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DataCacheSupport implements IOConfigChangeListener, IODriveChangeListener, SqlNameChangeListener {

    /**
     * Null until the first SQL name change; getLastSqlNameChange maps null to 0.
     */
    private Long lastSqlNameChange = null;
    private Map<String, Long> lastDriveChangeByDatabase;
    private Long lastGlobalIOConfigChange = null;
    private Map<String, Long> lastIOConfigChangeByDatabase;

    public DataCacheSupport() {
        this.lastDriveChangeByDatabase = new ConcurrentHashMap<>();
        this.lastIOConfigChangeByDatabase = new ConcurrentHashMap<>();
    }

    @Override
    public void onIOConfigChangeEvent(Integer databaseId, long time) {
        // The map key is the decimal string of the id, so getters must be passed that same form,
        // e.g. 12 is stored under "12". A null databaseId throws NullPointerException.
        lastIOConfigChangeByDatabase.put(databaseId.toString(), time);
    }

    @Override
    public void onIOConfigGlobalChangeEvent(long time) {
        lastGlobalIOConfigChange = time;
    }

    @Override
    public void onDriveChangeEvent(Integer databaseId, long time) {
        lastDriveChangeByDatabase.put(databaseId.toString(), time);
    }

    @Override
    public void sqlNameChanged(String sqlHash, String newName) {
        // Both arguments are ignored; the stored value is the wall-clock time of the notification,
        // not an event time.
        lastSqlNameChange = System.currentTimeMillis();
    }

    /**
     * Returns the later of this database's change and the global change, with each missing value
     * counting as 0. For example, database 5000 and global 7000 give 7000, and with neither
     * recorded the result is 0.
     */
    public long getLastIOConfigChange(String databaseId) {
        long lastDBIOChange = 0;
        Long lastDBIOChangeValue = lastIOConfigChangeByDatabase.get(databaseId);
        if(lastDBIOChangeValue != null) {
            lastDBIOChange = (long) lastDBIOChangeValue;
        }
        long lastIOConfigChange = 0;
        if(lastGlobalIOConfigChange != null){
            lastIOConfigChange = (long) lastGlobalIOConfigChange;
        }
        return Math.max(lastDBIOChange, lastIOConfigChange);
    }

    public long getLastDriveChange(String databaseId) {
        Long time = lastDriveChangeByDatabase.get(databaseId);
        return (time != null) ? time : 0;
    }

    public long getLastSqlNameChange() {
        return (lastSqlNameChange != null) ? lastSqlNameChange : 0;
    }

}
