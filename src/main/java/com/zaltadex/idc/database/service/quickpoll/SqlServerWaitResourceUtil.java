/*
 * Helpers for SQL Server page I/O latch waits. They check that a server version can report wait
 * resources and decide whether an event is a page latch wait that carries a resource. They also
 * split that resource into database, file and page ids, placed at the indexes given by the public
 * position constants.
 */
package com.zaltadex.idc.database.service.quickpoll;

import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.idc.database.domain.SQLWaitEvent;
import com.zaltadex.ignite.common.database.DatabaseType;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqlServerWaitResourceUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(SqlServerWaitResourceUtil.class);

    public static final int DBID_POS = 0;
    public static final int FILEID_POS = 1;
    public static final int PAGEID_POS = 2;

    private static final String PAGEIOLATCH = "PAGEIOLATCH_";

    private static final Pattern NON_DIGIT_PATTERN = Pattern.compile("\\D");

    public static boolean supportedVersion(DatabaseVersion databaseVersion) {
        // SQL Server needs version 9.0.2047 or later, both Azure types always qualify, and any
        // other type throws.
        if (databaseVersion.getDatabaseType() == DatabaseType.SQLSERVER) {
            //Supported on SQL Server 2005(v9) SP1
            return databaseVersion.equalsOrGreater(new int[]{9, 0, 2047});
        } else if (databaseVersion.getDatabaseType() == DatabaseType.AZURESQLDB || databaseVersion.getDatabaseType() == DatabaseType.AZURESQLMI) {
            return true;
        }

        throw new IllegalArgumentException("Invalid database type [" + databaseVersion.getDatabaseType() + "]");
    }

    public static boolean isResourceWaitEvent(SQLWaitEvent sqlWaitEvent) {
        // A case-insensitive prefix test on the wait text; the event counts only when a wait
        // resource is also present.
        if (StringUtils.startsWithIgnoreCase(sqlWaitEvent.getWaitText(), PAGEIOLATCH)) {
            return StringUtils.isNotEmpty(sqlWaitEvent.getWaitResource());
        }

        return false;
    }

    public static Long[] parseWaitResource(final String waitResource) {
        String dbId = null;
        String fileId = null;
        String pageId = null;

        int index = 0;
        int slotId = 0;

        // The first colon ends the database id and the second ends the file id, and the rest is
        // the page, so "5:1:1234" gives [5, 1, 1234]. With fewer than two colons fileId stays null
        // and null is returned. waitResource must not be null.
        for (int i = 0; i < waitResource.length(); i++) {
            char c = waitResource.charAt(i);
            if (c == ':') {
                if (slotId != 0) {
                    fileId = waitResource.substring(index, i);
                    index = i + 1;
                    break;
                } else {
                    dbId = waitResource.substring(index, i);
                    index = i + 1;
                    slotId++;
                }
            }
        }
        pageId = waitResource.substring(index);
        // The page text is cut before its first non-digit: in "1234 (x)" the space matches,
        // m.end() is 5, and the page becomes "1234".
        Matcher m = NON_DIGIT_PATTERN.matcher(pageId);
        if (m.find()) {
            pageId = pageId.substring(0, m.end() - 1);
        }

        if (dbId == null || fileId == null || pageId == null) {
            return null;
        }

        try {
            return new Long[]{Long.valueOf(dbId), Long.valueOf(fileId), Long.valueOf(pageId)};
        } catch (NumberFormatException ex) {
            // Non-numeric ids, such as an empty page after a trailing colon, are logged and give
            // null instead of an exception.
            LOGGER.warn("Error parsing waitResource ids: [{}]", waitResource);
        }

        return null;
    }

}
