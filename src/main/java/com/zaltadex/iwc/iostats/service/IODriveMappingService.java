package com.zaltadex.iwc.iostats.service;

import com.zaltadex.idc.database.domain.DataFile;
import com.zaltadex.idc.database.domain.DataFileDrive;
import com.zaltadex.iwc.iostats.domain.DriveCreationException;

import java.util.List;

/**
 * Abstracts access to the file->drive mappings for the IO statistics module.
 *
 */
public interface IODriveMappingService {
    /**
     * Return a list of IDC's DataFile objects for the given database ID. This set
     * will include dropped files (file IDs < 0), so filter them as appropriate.
     *
     * @param databaseId The instance ID of the database.
     * @return A list of DataFile objects; an empty list if no lookup is available for the database.
     */
    public List<DataFile> getDataFiles(Integer databaseId);

    /**
     * Return a {@link DataFileDrive} entity for the given database and drive ID.
     *
     * @param databaseId  Database instance ID.
     * @param driveId     Drive ID.
     * @return            A {@link DataFileDrive} entity.
     */
    public DataFileDrive getDataFileDriveForDrive(Integer databaseId, Long driveId);

    /**
     * Returns the {@link DataFileDrive} entity for the drive containing the
     * given file.
     *
     * @param databaseId The database instance ID.
     * @param fileId The FileID for which to retrieve the drive mapping.
     * @return The data file drive assigned to this file ID.
     */
    public DataFileDrive getDataFileDriveForFile(Integer databaseId, Long fileId);

    /**
     * Returns the list of all {@link DataFileDrive} entries for
     * the database instance specified by ID.
     *
     * @param databaseId  Database instance ID.
     * @return            A list of {@link DataFileDrive} entries.
     */
    public List<DataFileDrive> getDataFileDrives(Integer databaseId);

    /**
     * Returns all {@link DataFileDrive} objects that belong to the given drive name.
     *
     * @param databaseId The database instance ID.
     * @param driveName  The drive name whose entries to return.
     * @return A list of {@link DataFileDrive} entries.
     */
    public List<DataFileDrive> getDataFileDrives(Integer databaseId, String driveName);

    /**
     * Returns a list of file names for a given database instance ID.
     *
     * @param databaseId   Database instance ID
     * @return             A list of strings.
     */
    public List<String> getFilesOnInstance(Integer databaseId);

    /**
     * Returns a list of file names for a given database drive ID.
     *
     * @param databaseId   Database instance ID.
     * @param driveId      Drive ID.
     * @return             A list of strings.
     */
    public List<String> getFilesOnDrive(Integer databaseId, Long driveId);

    /**
     * Look if any existing drive has a drive name or drive location that matches any of the
     * names given. This is used to detect that a given drive would show up twice.
     * @param databaseId Database ID.
     * @param name The drive name to check for.
     * @param location The drive location to check for.
     * @return A list of drives that matched the criteria given.
     */
    public List<DataFileDrive> getExistingByNameOrPath(Integer databaseId, String name, String location);

    // MODIFICATION METHODS

    /**
     * Stores data from the drive specified and updates all fileID-to-drive mappings afterwards.
     * @param databaseId Database instance ID for which the drive mapping changes.
     * @param drive The data file drive entry to update or insert.
     */
    public void saveDataFileDrive(Integer databaseId, DataFileDrive drive) throws DriveCreationException;

    /**
     * Deletes the drive object given by databaseId and driveId and updates all
     * fileID-to-drive mappings afterwards.
     * @param databaseId The database instance for which an existing drive entry should be deleted.
     * @param driveId The drive ID to delete.
     */
    public void deleteDataFileDrive(Integer databaseId, Long driveId);
}
