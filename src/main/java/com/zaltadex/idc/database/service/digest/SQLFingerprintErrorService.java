package com.zaltadex.idc.database.service.digest;

import com.zaltadex.idc.util.sqlfingerprinter.QueryFingerprinterError;

/**
 * Manages logging and dumping SQL fingerprinter errors.
 */
public interface SQLFingerprintErrorService {

    /**
     * Writes all persistently stored SQL fingerprinter errors into the specified file. If file does not
     * exist empty one is created.
     *
     * @param  filepath the file path to CSV output file.
     */
    void dumpSavedErrorsToFile(String filepath);

    /**
     * Adds the specified SQL fingerprinter error into the persistence queue from where it will be stored in database.
     *
     * @param  error the SQLFingerprinterError which should be save for later
     *         usage
     */
    void addError(QueryFingerprinterError error);

    /**
     * Used by the schedular to flush SQL fingerprinter error queue
     */
    void saveErrors();
}
