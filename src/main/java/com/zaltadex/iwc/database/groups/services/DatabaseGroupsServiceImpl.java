/*
 * Creates, updates, deletes and assigns database groups for the current repository. Each write
 * first resolves the repository, checks administrator rights and validates the inputs. It then
 * writes through the DAO and calls refreshDatabases on the managed repository. Validation collects
 * every offending database before throwing, so one error names them all.
 */
package com.zaltadex.iwc.database.groups.services;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.exceptions.DpaException;
import com.zaltadex.ignite.common.exceptions.ExceptionCode;
import com.zaltadex.ignite.common.exceptions.MessageSeverity;
import com.zaltadex.ignite.common.exceptions.ParameterType;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.core.AbstractRepositoryService;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.database.dao.DatabaseGroupDao;
import com.zaltadex.iwc.database.exceptions.InvalidDatabaseGroupNameException;
import com.zaltadex.iwc.database.exceptions.InvalidDatabaseGroupingException;
import com.zaltadex.iwc.database.groups.DatabaseGroup;
import com.zaltadex.iwc.database.groups.DatabaseGroupType;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.repository.exceptions.InsufficientRepositoryPrivilegesException;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;
import com.zaltadex.iwc.services.DatabaseGroupsService;
import com.telletix.dpa.rest.HttpStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Service;

@Service
public class DatabaseGroupsServiceImpl extends AbstractRepositoryService implements DatabaseGroupsService {
	private final DatabaseGroupDao databaseGroupDao;

	public DatabaseGroupsServiceImpl(DatabaseGroupDao databaseGroupDao) {
		this.databaseGroupDao = databaseGroupDao;
	}

	@Override
	public void assignDatabaseToGroup(DatabaseGroup group, MonitoredDatabase database) {
		// The group is checked before the database, so when both are null the error names the
		// group.
		checkDatabaseGroupExists(group);
		if (database == null) {
			throw (new DpaException(ExceptionCode.ILLEGAL_ARGUMENT, MessageSeverity.ERROR,
					HttpStatus.BAD_REQUEST)).addContextInfo("database", ParameterType.NUMBER, "Database does not exist.");
		}

		final DatabaseGroup databaseGroup = database.getGroup();
		// getId already returns a String, so this is a plain id comparison, and assigning a
		// database to the group it already belongs to is rejected.
		if (databaseGroup != null && databaseGroup.getId().equals(String.valueOf(group.getId()))) {
			throw (new DpaException(ExceptionCode.INVALID_ARGUMENT, MessageSeverity.ERROR,
					HttpStatus.BAD_REQUEST)).addContextInfo("database", ParameterType.NUMBER,
					"The database already assigned to this group.");
		}

		// This is the only privilege check on the assign path, because validateDatabasesInGroup
		// throws for non-administrators.
		validateDatabasesInGroup(getRepository(), group, Collections.singletonList(database.getId()));

		// Long.valueOf parses the string id, so a non-numeric id throws NumberFormatException
		// before anything is written.
		databaseGroupDao.addDatabasesToGroup(Collections.singletonList(database.getId()), Long.valueOf(group.getId()));

		// This is reached only when the write above returned without throwing.
		getManagedRepository().refreshDatabases();
	}

	@Override
	public void removeDatabaseFromGroup(int databaseId) {
		Repository repository = getRepository();
		if (!repository.getIsRepositoryAdministrator()) {
			throw new InsufficientRepositoryPrivilegesException(repository, "Remove database from group");
		}
		// The id is passed on as a string without checking that the database exists or is grouped.
		databaseGroupDao.ungroupDatabase(Integer.toString(databaseId));
		getManagedRepository().refreshDatabases();
	}

	@Override
	public int saveDatabaseGroup(@Nullable Integer id, @NonNull String name, @NonNull DatabaseGroupType groupType,
								  @NonNull List<Integer> databaseIds) {
		if (id != null) {
			logger.info("Saving database group [id={}, name={}, type={}, databases={}]", id, name, groupType, databaseIds);
		} else {
			logger.info("Creating database group [name={}, type={}, databases={}]", name, groupType, databaseIds);
		}
		// The existence check comes before the privilege check, so a non-administrator sending an
		// unknown id gets the bad-request error first.
		if (id != null && (!databaseGroupDao.isExistingDatabaseGroup(id))) {
			throw new DpaException(ExceptionCode.ILLEGAL_ARGUMENT, MessageSeverity.ERROR,
					HttpStatus.BAD_REQUEST, "Database group does not exist.");
		}
		Repository repository = getRepository();
		if (!repository.getIsRepositoryAdministrator()) {
			throw new InsufficientRepositoryPrivilegesException(repository, "Save database group");
		}

		if (StringUtils.isEmpty(name)) {
			throw new InvalidDatabaseGroupNameException(name, "A name must be specified for a database group to " +
					"be saved");
		}
		// A name of exactly 50 characters is accepted; 51 is rejected.
		if (name.length() > 50) {
			throw new InvalidDatabaseGroupNameException(name, "Database group names cannot exceed 50 characters");
		}
		// The id is passed along, null when creating, with the name being tested.
		if (databaseGroupDao.getGroupNameExists(name, id)) {
			throw new InvalidDatabaseGroupNameException(name, "The name [" + name + "] is already in use by another " +
					"database group");
		}
		// For a new group id is null, and String.valueOf gives the text "null". Any database
		// already in some group then has a different group id and is reported as already grouped.
		DatabaseGroup databaseGroup = new DatabaseGroup(repository, String.valueOf(id), name, groupType);
		// An empty list skips validation and saves a group with no members; the administrator
		// check above still applies.
		if (!databaseIds.isEmpty()) {
			validateDatabasesInGroup(repository, databaseGroup, databaseIds);
		}

		// The DAO's int result is returned unchanged after the refresh.
		int i = databaseGroupDao.saveDatabaseGroup(id, name, groupType, databaseIds);
		getManagedRepository().refreshDatabases();
		return i;
	}

	@Override
	public void deleteDatabaseGroup(int groupId) {
		Repository repository = getRepository();
		if (!repository.getIsRepositoryAdministrator()) {
			throw new InsufficientRepositoryPrivilegesException(repository, "Delete database group");
		}
		// Deleting an id that has no group only logs a warning and does not throw.
		DatabaseGroup databaseGroupById = repository.getDatabaseGroupById(String.valueOf(groupId));
		if (databaseGroupById != null) {
			logger.debug("Deleting database group [id={},name={}]", databaseGroupById.getId(), databaseGroupById.getName());
			databaseGroupDao.deleteDatabaseGroup(groupId);
			getManagedRepository().refreshDatabases();
		} else {
			logger.warn("Attempt to delete database group that does not exist [id={}]", groupId);
		}
	}

	/**
	 * Requires administrator rights even though some callers have already checked them. It gathers
	 * names of databases in another group and of databases that do not fit the type.
	 * Already-grouped databases take precedence, so they are the only ones reported when both
	 * lists are non-empty.
	 */
	private void validateDatabasesInGroup(Repository repository, DatabaseGroup dbGroup, List<Integer> databaseIds) {
		if (!repository.getIsRepositoryAdministrator()) {
			throw new InsufficientRepositoryPrivilegesException(repository, "Validate database group");
		} else {
			List<String> alreadyGroupedDbs = new ArrayList<>();
			List<String> invalidGroupingDbs = new ArrayList<>();

			for (Integer dbId : databaseIds) {
				MonitoredDatabase monitoredDatabase = repository.getDatabaseById(dbId);
				// A database counts as already grouped only when its group id differs from the
				// target group's. For example, a database in group "7" is accepted into group "7"
				// but rejected for group "9".
				boolean alreadyGrouped = monitoredDatabase.getDatabaseGroup() != null &&
						(!monitoredDatabase.getDatabaseGroup().getId().equals(String.valueOf(dbGroup.getId())));
				if (alreadyGrouped) {
					alreadyGroupedDbs.add(monitoredDatabase.getName());
				}
				if (checkDbInvalidInGroupType(monitoredDatabase, dbGroup.getGroupType())) {
					invalidGroupingDbs.add(monitoredDatabase.getName());
				}
			}

			if (!alreadyGroupedDbs.isEmpty()) {
				String[] names = alreadyGroupedDbs.toArray(new String[0]);
				throw InvalidDatabaseGroupingException.getAlreadyGroupedException(dbGroup.getName(), names);
			} else if (!invalidGroupingDbs.isEmpty()) {
				String[] names = invalidGroupingDbs.toArray(new String[0]);
				// Only RAC and CDB groups can reach here, because checkDbInvalidInGroupType never
				// flags a database for any other type.
				if (dbGroup.getGroupType() == DatabaseGroupType.RAC) {
					throw InvalidDatabaseGroupingException.getRACGroupException(dbGroup.getName(), names);
				} else if (dbGroup.getGroupType() == DatabaseGroupType.CDB) {
					throw InvalidDatabaseGroupingException.getCDBGroupException(dbGroup.getName(), names);
				}
			}
		}
	}

	/**
	 * RAC groups accept only databases of type ORACLE, and CDB groups accept only Oracle PDB
	 * databases. Every other type, including null, accepts any database.
	 */
	private boolean checkDbInvalidInGroupType(MonitoredDatabase monitoredDatabase, DatabaseGroupType dbGroupType) {
		boolean rac = dbGroupType == DatabaseGroupType.RAC;
		boolean cdb = dbGroupType == DatabaseGroupType.CDB;
		if (rac) {
			return monitoredDatabase.getDatabaseType() != DatabaseType.ORACLE;
		} else if (cdb) {
			return !monitoredDatabase.isOraclePDBDatabase();
		} else {
			return false;
		}
	}

	/**
	 * Only rejects null; it does not ask the DAO whether the group is stored.
	 */
	private void checkDatabaseGroupExists(DatabaseGroup group) {
		if (group == null) {
			throw (new DpaException(ExceptionCode.ILLEGAL_ARGUMENT, MessageSeverity.ERROR,
					HttpStatus.BAD_REQUEST)).addContextInfo("databaseGroupId", ParameterType.NUMBER,
					"Database group does not exist.");
		}
	}
	/**
	 * Turns both repository access failures into a DpaException with SERVICE_UNAVAILABLE, so
	 * callers see one error type.
	 */
	private Repository getRepository() {
		try{
			return getRepositoryManager().getRepository();
		} catch (RepositoryNotAccessibleException | RepositoryAccessException e){
			throw new DpaException(ExceptionCode.REPOSITORY_NOT_ACCESSIBLE, MessageSeverity.ERROR, HttpStatus.SERVICE_UNAVAILABLE,
					"Repository not accessible.");
		}
	}
}
