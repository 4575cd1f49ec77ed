package com.zaltadex.idc.iostats;

import com.zaltadex.idc.database.domain.DataFileDrive;
import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.utils.StringUtils;

import java.util.List;

public class IOStatsUtils {

    /**
     * Oracle needs 8.1.7 or later; SQL Server needs 9.0.3042 or later, while Azure SQL MI passes
     * whatever its version number.
     */
    public static boolean supportedVersion(DatabaseVersion version) {
        if(version.getDatabaseType() == DatabaseType.ORACLE) {
            return version.equalsOrGreater(8,1,7);
        } else if(version.getDatabaseType() == DatabaseType.SQLSERVER || version.getDatabaseType() == DatabaseType.AZURESQLMI) {
            //lowest supported version 9.0.3042
            return (version.equalsOrGreater(9,0,3042)) || version.getDatabaseType() == DatabaseType.AZURESQLMI;
        } else {
            return false;
        }
    }

    /**
     * Only the database type is checked here, not its version; pair this with supportedVersion to
     * know whether stats can be collected.
     */
    public static boolean supportedDatabase(DatabaseVersion version) {
        return DatabaseType.ORACLE == version.getDatabaseType() || DatabaseType.SQLSERVER == version.getDatabaseType() || version.getDatabaseType() == DatabaseType.AZURESQLMI;
    }

    /**
     * Check if the repository supports the current Monitored Disk SQLs.
    */
    public static boolean repoSupportsCurrentView(DatabaseVersion version) {
        boolean result = false;
        // Oracle needs major version 9 or later; every SQL Server, Azure SQL DB, Azure SQL MI and
        // MySQL version passes, and any other type fails.
        switch (version.getDatabaseType()) {
            case ORACLE:
                result = version.equalsOrGreater(9);
                break;
            case SQLSERVER:  //All versions
            case AZURESQLDB:
            case AZURESQLMI:
            case MYSQL:
                result = true;
                break;
            default:
                result = false;
        }
        return result;
    }

    /**
     * Finds the first drive whose path is a prefix of the file's directory.
     */
    public static DataFileDrive findBestMatch(String filePath, List<DataFileDrive> drives) {
        // Stays null when the file has no usable directory or no drive path is a whole-segment
        // prefix of it.
        DataFileDrive drive = null;
        String path = getPathFromFile(filePath);
        if(path != null) {
            // Fixed at false, so both sides are always upper-cased and "c:\data" matches drive
            // "C:".
            boolean caseSensitive = false;
            if(!caseSensitive) {
                path = path.toUpperCase();
            }
            for(DataFileDrive driveNext: drives) {
                String drivePath = driveNext.getDrivePath();
                if(!caseSensitive) {
                    drivePath = drivePath.toUpperCase();
                }
                // A bare prefix is not enough: drive "C:\DB" would match "C:\DB2\x.dbf", so the
                // character after the prefix must be a separator unless the prefix ends in one.
                if(path.startsWith(drivePath)) {
                    drive = driveNext;
                    if(path.length() > drivePath.length()) {
                        char nextChar = path.charAt(drivePath.length());
                        // Mid-segment match, such as "C:\DB" against "C:\DB2"; discard it and keep
                        // scanning later drives.
                        if(nextChar != '\\' && nextChar != '/' && !drivePath.endsWith("\\") && !drivePath.endsWith("/")) {
                            drive = null;
                            continue;
                        } else {
                            //this check is just for safety - should not be able to get here
                            // without a match, but just in case...
                            if(drive != null) {
                                // The first drive followed by a separator wins, so list order
                                // decides between nested drive paths like "C:" and "C:\DATA".
                                break;
                            }
                        }
                    } else {
                        //there is no safety check here for the next char, just using the first match
                        break;
                    }
                }
            }
        }
        return drive;
    }

    /**
     * Cuts at the last '\' or '/', e.g. "C:\DATA\x.dbf" gives "C:\DATA"; with no separator the
     * whole string comes back, and a leading "/" gives "".
     */
    private static String getPathFromFile(String file) {
        int index = file.length() - 1;
        while(index > -1) {
            if(file.charAt(index) == '\\' || file.charAt(index) == '/') {
                return file.substring(0, index);
            }
            index--;
        }
        return file;
    }

    /**
     * Returns the text after the last separator, null when the name ends in a separator, or the
     * whole string when there is no separator.
     */
    public static String getFileName(String file) {
        int index = file.length() - 1;
        while(index > -1) {
            if(file.charAt(index) == '\\' || file.charAt(index) == '/') {
                String fileName = file.substring(index+1);
                if(StringUtils.isNotEmpty(fileName)) {
                    return fileName;
                } else {
                    return null;
                }
            }
            index--;
        }
        return file;
    }

}
