package com.zaltadex.idc.database.domain;

/**
 * Identifier of a logical data file, together with the id of its database.
 */
public class DatabaseFileId {
    
    private Long dbId;
    private Long fileId;
    
    /**
     * A file id with no known database id.
     */
    public DatabaseFileId(Long fileId) {
        this(null, fileId);
    }
    
    public DatabaseFileId(Long dbId, Long fileId) {
        super();
        this.dbId = dbId;
        this.fileId = fileId;
    }


    /**
    * @return dbId
    */
    public Long getDbId() {
        return dbId;
    }

    /**
    * @return fileId
    */
    public Long getFileId() {
        return fileId;
    }

}
