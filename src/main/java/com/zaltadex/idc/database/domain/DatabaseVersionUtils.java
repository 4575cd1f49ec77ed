/*
 * Static helpers that build display strings from raw Oracle and SQL Server version text, and pack
 * a version into one comparable integer. Each method works only on its arguments and shares no
 * state.
 */
package com.zaltadex.idc.database.domain;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.telletix.dpa.database.oracle.utils.VersionUtils;

@Deprecated
public final class DatabaseVersionUtils {

    private DatabaseVersionUtils() {
    }

    /**
     * After copying the version token, a release suffix is appended based on the major and minor
     * numbers, which VersionUtils and DatabaseVersion parse separately from the same raw text. A
     * null argument throws NullPointerException, and raw text with no digit contributes nothing
     * after "Oracle ".
     */
    public static String buildOracleVersionDisplay(String oracleRawVersion) {
        StringBuilder versionDisplay = new StringBuilder("Oracle ");
        // copy from the first numeric char up to the next space
        boolean foundVersion = false;
        for (char c : oracleRawVersion.toCharArray()) {
            if (!foundVersion && (c >= '0' && c <= '9')) {
                foundVersion = true;
            }
            if (!foundVersion) {
                continue;
            }
            if (c == ' ') {
                break;
            }
            versionDisplay.append(c);
        }
        String oracleVersionStr = VersionUtils.getOracleVersionFromQueryResult(oracleRawVersion);
        DatabaseVersion dbVer = new DatabaseVersion(DatabaseType.ORACLE, oracleVersionStr);
        int major = dbVer.getMajorVersionNumber();
        // Append RU/R for major version >= 9
        if (major >= 9) {
            boolean useRu = major >= 18;
            String prefix = useRu ? "RU" : "R";
            if (dbVer.getMinorVersionNumber() < 2) {
                if (useRu && dbVer.getMinorVersionNumber() == 0) {
                    versionDisplay.append(' ').append(prefix).append('0');
                } else {
                    versionDisplay.append(' ').append(prefix).append('1');
                }
            } else {
                versionDisplay.append(' ').append(prefix).append(dbVer.getMinorVersionNumber());
            }
        }
        return versionDisplay.toString();
    }

    /**
     * Builds "MS SQL", a year, an optional Rn release and the optional version and edition text.
     * Example: "Microsoft SQL Server 2008 R2 (SP1) - ..." with "SP1" and "Enterprise" gives "MS
     * SQL 2008 R2 SP1 Enterprise". Raw text without the marker gives an empty string. Any
     * exception, such as fewer than four or twenty characters after the marker, returns null.
     */
    public static String buildSqlServerVersionDisplay(String versionRaw,
                                                      String year, String versionStr, String editionStr) {
        try {
            String lowerCase = "microsoft sql server";

            StringBuilder versionDisplay = new StringBuilder();
            // look for the "Microsoft SQL Server" string
            int idx = versionRaw.toLowerCase().indexOf(lowerCase);
            if (idx > -1) {
                // if found, look for the year in next four chars - ex: Microsoft SQL Server 2008 R2
                versionDisplay.append("MS SQL ");
                String remainingString = versionRaw.substring(idx
                        + lowerCase.length()).trim();
                StringBuilder yrBuf = new StringBuilder();
                boolean foundYear = false;
                // get the year string if present
                for (int i = 0; i < 4; i++) {
                    char ch = remainingString.charAt(i);
                    if (ch >= '0' && ch <= '9') {
                        yrBuf.append(ch);
                    }
                }
                if (yrBuf.length() == 4) {
                    try {
                        int yr = Integer.parseInt(yrBuf.toString());
                        if (yr > 1999 && yr < 2051) {
                            versionDisplay.append(yrBuf);
                            foundYear = true;
                        }
                    } catch (Exception nfe) {
                        //Integer.parseInt will throw this if not 4 digit number
                    }
                }
                if (!foundYear) {
                    versionDisplay.append(year);
                }
                // look for release
                // just search next 20 chars
                remainingString = remainingString.substring(0, 20).trim();
                // Tests " R1 " through " R10 " in order and appends the first one present. The
                // surrounding spaces stop R1 from matching inside R10.
                for (int i = 1; i < 11; i++) {
                    if (remainingString.contains(" R" + i + " ")) {
                        versionDisplay.append(" R").append(i);
                        break;
                    }
                }

                // An RTM version with no edition adds nothing. When an edition is present, RTM is
                // appended before it.
                if ("RTM".equals(versionStr) && editionStr == null) {
                    // cleaner - no need to append "RTM"
                } else {
                    if (versionStr != null) {
                        versionDisplay.append(' ').append(versionStr);
                    }
                    if (editionStr != null) {
                        versionDisplay.append(' ').append(editionStr);
                    }
                }
            }

            return versionDisplay.toString();
        } catch (Exception ex) {
            return null;
        }
    }


    /**
     * Joins the major, the minor padded to two digits and the build padded to two digits, then
     * parses the result. For example, 11, 0, 7 gives 110007, and 10, 50, 1600 gives 10501600
     * because longer numbers keep all their digits. A null version gives 0, and a concatenation
     * beyond int range makes parseInt throw.
     */
    public static int getVersionInteger(DatabaseVersion sqlVersion) {
        if (sqlVersion == null) {
            return 0;
        }
        int major = sqlVersion.getMajorVersionNumber();
        int minor = sqlVersion.getMinorVersionNumber();
        int build = sqlVersion.getRevisionNumber(3);
        String versionString = String.valueOf(major)
                + StringUtils.leftPad(String.valueOf(minor), 2, "0")
                + StringUtils.leftPad(String.valueOf(build), 2, "0");
        return Integer.parseInt(versionString);
    }
}
