/*
 * DataFile subtype whose one-argument constructor stores the id through the inherited setFileID.
 */
package com.zaltadex.idc.database.domain;

public class MySQLDataFile extends DataFile {
    private static final long serialVersionUID = -322161193342484959L;

    public MySQLDataFile() {
    }

    public MySQLDataFile(Long fileId) {
        super.setFileID(fileId);
    }
}
