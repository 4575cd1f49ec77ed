/*
 * DataFile subtype whose one-argument constructor stores the id through the inherited setFileID.
 */
package com.zaltadex.idc.database.domain;

public class OracleDataFile extends DataFile {
    private static final long serialVersionUID = -322161193342484959L;

    public OracleDataFile() {
    }

    public OracleDataFile(Long fileId) {
        super.setFileID(fileId);
    }
}
