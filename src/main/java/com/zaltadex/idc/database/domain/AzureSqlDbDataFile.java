package com.zaltadex.idc.database.domain;

/**
 * Logical data file of an Azure SQL DB database.
 * 
 */
public class AzureSqlDbDataFile extends DataFile {

    /**
     * Data-file subclass that adds only the file-id constructor.
     */
    private static final long serialVersionUID = 1770303192224783710L;
    
    public AzureSqlDbDataFile() { 
        super(); 
    }

    public AzureSqlDbDataFile(Long id) {
        super();
        setFileID(id);
    }

}
