package com.zaltadex.iwc.iostats.service;

import com.zaltadex.idc.database.dao.DatabaseFileLookupDao;
import com.zaltadex.idc.database.domain.DataFile;
import com.zaltadex.idc.database.domain.DataFileDrive;
import com.zaltadex.idc.database.domain.DatabaseFileLookupDaos;
import com.zaltadex.idc.iostats.IOStatsUtils;
import com.zaltadex.idc.util.FileUtils;
import com.zaltadex.iwc.iostats.dao.IODriveMappingDao;
import com.zaltadex.iwc.iostats.domain.DriveCreationException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

/**
 * The default implementation for {@link IODriveMappingService}, fully
 * based on the underlying DAO layer. This object makes sure to propagate
 * any changes to drive or file mappings to all attached listeners.
 *
 */
public class IODriveMappingServiceImpl implements IODriveMappingService {
    private static final Logger LOGGER = LoggerFactory.getLogger(IODriveMappingServiceImpl.class);

    private IODriveMappingDao ioDriveMappingDao;
    private DatabaseFileLookupDaos fileLookupDaos;

    private List<IODriveChangeListener> listeners = new ArrayList<IODriveChangeListener>();

    public void setIoDriveMappingDao(IODriveMappingDao ioDriveMappingDao) {
        this.ioDriveMappingDao = ioDriveMappingDao;
    }

    public void setDatabaseFileLookupDaos(DatabaseFileLookupDaos databaseFileLookupDaos) {
        this.fileLookupDaos = databaseFileLookupDaos;
    }

    /**
     * The lock is held on the incoming list, not on the field, so a concurrent add on the old list
     * is not excluded; the given list is kept and later changed in place.
     */
    public void setDriveChangeListeners(List<IODriveChangeListener> driveChangeListeners) {
        synchronized (driveChangeListeners) {
            this.listeners = driveChangeListeners;
        }
    }

    /**
     * Adds and notifications both lock the current list, so a listener is never added during a
     * notification pass.
     */
    public void addDriveChangeListener(IODriveChangeListener driveChangeListener) {
        synchronized (this.listeners) {
            this.listeners.add(driveChangeListener);
        }
    }


    @Override
    public List<DataFile> getDataFiles(Integer databaseId) {
        final DatabaseFileLookupDao lookupDao = this.fileLookupDaos.getDatabaseFileLookupDao(databaseId);
        if (lookupDao != null) {
            return lookupDao.getAllDataFiles();
        }
        else {
            LOGGER.warn("Unable to find DatabaseFileLookupDao for requested DB ID: {}", databaseId);
            return Collections.emptyList();
        }
    }

    @Override
    public DataFileDrive getDataFileDriveForDrive(Integer databaseId, Long driveId) {
        return this.ioDriveMappingDao.getDataFileDriveForDrive(databaseId, driveId);
    }

    @Override
    public DataFileDrive getDataFileDriveForFile(Integer databaseId, Long fileId) {
        return this.ioDriveMappingDao.getDataFileDriveForFile(databaseId, fileId);
    }

    @Override
    public List<DataFileDrive> getDataFileDrives(Integer databaseId) {
        return this.ioDriveMappingDao.getDataFileDrives(databaseId);
    }

    @Override
    public List<DataFileDrive> getDataFileDrives(Integer databaseId, String driveName) {
        return this.ioDriveMappingDao.getDataFileDrives(databaseId, driveName);
    }

    @Override
    public List<String> getFilesOnInstance(Integer databaseId) {
        return this.ioDriveMappingDao.getFilesOnInstance(databaseId);
    }

    @Override
    public List<String> getFilesOnDrive(Integer databaseId, Long driveId) {
        return this.ioDriveMappingDao.getFilesOnDrive(databaseId, driveId);
    }

    @Override
    public List<DataFileDrive> getExistingByNameOrPath(Integer databaseId, String name, String location) {
        return this.ioDriveMappingDao.getExistingByNameOrPath(databaseId, name, location);
    }

    // MODIFICATION METHODS

    @Override
    public void saveDataFileDrive(Integer databaseId, DataFileDrive drive) throws DriveCreationException {
        // The custom flag is checked before normalizing because checkConstraints unboxes it; a
        // null flag would otherwise fail as a NullPointerException instead of a clear assertion.
        Assert.notNull(drive.getCustom(), "The custom flag must be set.");
        // Trailing separators are stripped before the collision check, so "D:\data\" and "D:\data"
        // compare as the same path.
        drive.setDrivePath(normalizePath(drive.getDrivePath()));
        this.checkConstraints(databaseId, drive);

        this.ioDriveMappingDao.saveDataFileDrive(databaseId, drive);

        // Now recalculate the file-to-drive mappings given the new drive grouping.
        this.updateDriveMappings(databaseId);
    }

    private void checkConstraints(Integer databaseId, DataFileDrive drive) throws DriveCreationException {
        Assert.notNull(drive.getDriveName(), "The Drive Name must be set.");
        Assert.notNull(drive.getDrivePath(), "The Drive Path must be set.");
        Assert.isTrue(drive.getCustom(), "Cannot save root drives.");

        // Check if the constraints are already fullfilled, i.e. we have no name or location
        // collison between this entry and any existing one.
        final List<DataFileDrive> collisions = this.ioDriveMappingDao.getExistingByNameOrPath(databaseId,
            drive.getDriveName(), drive.getDrivePath());
        if (collisions.isEmpty()) {
            // This is fine.
            return;
        }
        // A name match takes precedence: an entry with the same name is never checked on its path.
        // Any other entry counts only if it has a different ID, so re-saving a drive does not
        // collide with itself.
        for (DataFileDrive collision : collisions) {
            // A collision is only acceptable if it is the drive itself, i.e. has the same ID.
            if (collision.getDriveName().equalsIgnoreCase(drive.getDriveName())) {
                // When a new drive has a null ID, equals on an existing ID is false, so any name
                // or path match is rejected.
                if (!collision.getDriveId().equals(drive.getDriveId())) {
                    // Duplicate drive name
                    throw new DriveCreationException(1);
                }
            }
            else if (collision.getDrivePath().equalsIgnoreCase(drive.getDrivePath()) &&
                !collision.getDriveId().equals(drive.getDriveId())) {
                // Duplicate drive path
                throw new DriveCreationException(2);
            }
        }
    }

    @Override
    public void deleteDataFileDrive(Integer databaseId, Long driveId) {
        // Mappings are rebuilt only if the delete returned normally; an exception skips the
        // rebuild and the listeners.
        this.ioDriveMappingDao.deleteDataFileDrive(databaseId, driveId);

        // If the deletion of the drive succeeded without an exception we need to update all drives again.
        this.updateDriveMappings(databaseId);
    }

    // If and only if the core file lookup table has actually been updated, this method will notify
    // any listeners on an event by the DriveChangeListener interface.
    private void updateDriveMappings(Integer databaseId) {
        final DatabaseFileLookupDao lookupDao = this.fileLookupDaos.getDatabaseFileLookupDao(databaseId);
        if (lookupDao == null) {
            return;
        }

        boolean wasChanged = false;
        // Caches the list of drive entries per drive name so they are not loaded for each file.
        final Map<String, List<DataFileDrive>> cache = new HashMap<String, List<DataFileDrive>>();
        for (DataFile file : lookupDao.getAllDataFiles()) {
            // Dropped files keep negative IDs and are skipped, so their old drive mapping stays as
            // it was.
            if (file.getID() < 0) {
                // Negative IDs denote dropped files; their mappings are left untouched.
                continue;
            }

            // The drive name comes from the file name, with 32 passed as a limit; files sharing
            // that name share one cache entry.
            final String driveName = FileUtils.getDrive(file.getFileName(), 32);

            List<DataFileDrive> allDrives = cache.get(driveName);
            if (allDrives == null) {
                allDrives = this.ioDriveMappingDao.getDataFileDrives(databaseId, driveName);
                cache.put(driveName, allDrives);
            }
            // A null result is cached as null, so the DAO is queried again for the next file on
            // that drive and the file is left unmapped.
            if (allDrives == null) {
                continue;
            }

            // With no entry covering the file, a non-custom drive is created whose name and path
            // are both the drive name.
            DataFileDrive match = IOStatsUtils.findBestMatch(file.getFileName(), allDrives);
            // No existing drive entry covers this file yet.
            if (match == null) {
                // Create a new drive that is managed automatically.
                match = new DataFileDrive();
                match.setDriveName(driveName);
                match.setDrivePath(driveName);
                match.setLevels(FileUtils.getDirectoryLevels(driveName, false));
                match.setCustom(Boolean.FALSE);

                // After this save the new drive is expected to carry an ID, since the next mapping
                // uses match.getDriveId().
                this.ioDriveMappingDao.saveDataFileDrive(databaseId, match);

                // Drop the cached list so later files on this drive see the new entry.
                cache.remove(driveName);
            }
            // Every live file is remapped even if its drive is unchanged, so any live file marks
            // the lookup as changed.
            this.ioDriveMappingDao.saveDataFileDriveMap(databaseId, file.getID(), match.getDriveId());
            if (!wasChanged) {
                wasChanged = true;
            }
        }

        // The lookup cache is cleared before listeners are told, which lets them rebuild from
        // fresh mappings.
        if (wasChanged) {
            lookupDao.clearCache();
            this.notifyDriveChangeListeners(databaseId);
        }
    }

    private void notifyDriveChangeListeners(Integer databaseId) {
        synchronized (this.listeners) {
            // All listeners receive the same timestamp for one change.
            final long timestamp = System.currentTimeMillis();
            for (IODriveChangeListener listener : this.listeners) {
                try {
                    listener.onDriveChangeEvent(databaseId, timestamp);
                }
                catch (Exception e) {
                    LOGGER.warn("Error notifying IODriveChangeListener [{}]", listener.getClass().getName(), e);
                }
            }
        }
    }

    /**
     * Only trailing slashes or backslashes are removed; an all-separator path such as "//" becomes
     * empty. A null path fails here before the assertions run.
     */
    private static String normalizePath(String path) {
        //To avoid issues when looking for similitudes among paths, we remove the ending separator
        int numSlashes = 0;
        for (int i = path.length() - 1; i > -1; i--) {
            final char c = path.charAt(i);
            if (c != '\\' && c != '/') {
                break;
            }
            numSlashes++;
        }
        return numSlashes > 0 ? path.substring(0, path.length() - numSlashes) : path;
    }

}
