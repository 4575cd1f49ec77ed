package com.zaltadex.idc.database.service.digest;

import au.com.bytecode.opencsv.CSVWriter;

import com.zaltadex.idc.database.dao.SQLFingerprintErrorCallbackHandler;

import java.io.FileWriter;
import java.io.IOException;

/**
 * Handler for the SQLFingerprintErrorCallbackHandler that provides facilities for dumping
 * SQL fingerprinter errors into CSV file.
 */
class SQLFingerprintErrorCSVDumpingHandler implements SQLFingerprintErrorCallbackHandler {

    private final static char ITEM_SEPARATOR = ',';
    private final String filepath;
    private CSVWriter writer;

    /**
     * Sole constructor, remembers the specified filepath to the output file.
     * @param filepath the file path to the output file.
     */
    SQLFingerprintErrorCSVDumpingHandler(String filepath) {
        this.filepath = filepath;
    }

    @Override
    public void initialize() {
        // Repeated initialize calls keep the open writer and write no second header.
        if (writer != null) {
            // Handler is already initialized.
            return;
        }

        try {
            writer = new CSVWriter(new FileWriter(filepath), ITEM_SEPARATOR);
            writer.writeNext(getFileHeader());
        } catch (IOException e) {
            throw new RuntimeException("Unable to create SQL fingerprinter error log file", e);
        }
    }

    @Override
    public void process(AggregatedQueryFingerprinterError error) {
        if (writer != null) {
            writer.writeNext(convertErrorToStringAry(error));
        } else {
            // process only works between initialize and destroy.
            throw new IllegalStateException("Unable to write SQL fingerprinter errors into log file");
        }
    }

    @Override
    public void destroy() {
        try {
            if (writer != null) {
                writer.close();
            }
        } catch (IOException e) {
            // nothing to do
        } finally {
            writer = null;
        }
    }

    private static String[] getFileHeader() {
        // Column order must match convertErrorToStringAry.
        return new String[]{"ERROR_HASH", "LASTSEEN", "COUNTER", "SQL"};
    }

    private static String[] convertErrorToStringAry(AggregatedQueryFingerprinterError error) {
        return new String[] { String.valueOf(error.getErrorHash()), String.valueOf(error.getLastseen()),
            String.valueOf(error.getCounter()), error.getSql() };
    }
}
