package com.zaltadex.iwc.iostats.dao;

import com.zaltadex.idc.database.domain.DataFileDrive;

import java.util.List;

/**
 * Access to the mapping between data files and the drives they live on, scoped by database id.
 */
public interface IODriveMappingDao {

    /**
     * Gets a DataFileDrive corresponding to the given Drive ID.
     * @param dbId the database ID
     * @param driveId the drive ID
     * @return a DataFileDrive corresponding to the drive ID.
     */
    DataFileDrive getDataFileDriveForDrive(Integer dbId, Long driveId);

    /**
     * Gets a DataFileDrive corresponding to the given File ID.
     * @param dbId the database ID
     * @param fileId the file ID
     * @return a DataFileDrive corresponding to the file ID.
     */
    DataFileDrive getDataFileDriveForFile(Integer dbId, Long fileId);

    /**
     * Get List of all DatafileDrive objects for the given database
     * @param dbId the database ID
     * @return the DataFileDrive objects of the database
     */
    List<DataFileDrive> getDataFileDrives(Integer dbId);

    /**
     * Same as the single-argument form, narrowed to drives whose path starts with the given path.
     */
    List<DataFileDrive> getDataFileDrives(Integer dbId, String path);

    /**
     * Gets a list of the physical files on the given database instance.
     * @param dbId the database ID
     * @return a List<String> of the datafiles on the instance.
     */
    List<String> getFilesOnInstance(Integer dbId);

    /**
     * Gets a list of the physical files on the given drive.
     * @param dbId the database ID
     * @param driveId the drive ID
     * @return a List<String> of the datafiles on that drive.
     */
    public List<String> getFilesOnDrive(Integer dbId, Long driveId);

    /**
     * Stores the data file and drive record for the given database.
     */
    void saveDataFileDrive(Integer dbId, DataFileDrive file);

    /**
     * Links a data file id to a drive id in the mapping for the database.
     */
    void saveDataFileDriveMap(Integer dbId, Long dataFileId, Long dataDriveId);

    /**
     * Returns the number of rows removed for that data file.
     */
    int deleteDataFileDrive(Integer dbId, Long datafileId);

    /**
     * Finds existing records matching a name or path within the repository.
     */
    List<DataFileDrive> getExistingByNameOrPath(Integer dbId, String name, String filePath);

}
