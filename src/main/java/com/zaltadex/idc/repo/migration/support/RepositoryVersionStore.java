package com.zaltadex.idc.repo.migration.support;

import com.telletix.dpa.core.utils.SpringJdbcUtils;
import com.tacitknowledge.util.migration.MigrationException;
import com.tacitknowledge.util.migration.PatchInfoStore;

import java.sql.SQLException;
import java.sql.Types;
import java.util.Date;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Keeps the patch level in the CON_VERSION row named REPOVERSION. Creating the store and locking
 * it are not supported.
 */
public class RepositoryVersionStore implements PatchInfoStore {

	/** args types for repo version */
	private static final int[] REPO_VERSION_ARG_TYPES = { Types.BIGINT, Types.TIMESTAMP };

	/** repo version WHERE clause */
	private static final String REPO_VERSION_WHERE_CLAUSE = " WHERE ARTIFACT='REPOVERSION'";
	
	/** sql to get the repo version */
	private static final String GET_REPO_VERSION = "SELECT VERSION FROM CON_VERSION"+REPO_VERSION_WHERE_CLAUSE;

	/** sql to set the current repo version */
	private static final String SET_REPO_VERSION = "UPDATE CON_VERSION SET VERSION=?,LASTCHANGE=?"+REPO_VERSION_WHERE_CLAUSE;

	/** holds reference to migration context */
	private RepositoryMigrationContext context;

	public RepositoryVersionStore(RepositoryMigrationContext context) {
		this.context = context;
	}

	/** inherited docs */
	public int getPatchLevel() throws MigrationException {
		// Fails unless exactly one REPOVERSION row exists.
		return SpringJdbcUtils.queryForInt(getJdbcTemplate(), GET_REPO_VERSION);
	}

	/** inherited docs */
	public void updatePatchLevel(int newLevel) throws MigrationException {
		// Updates the timestamp along with the level. If the row is missing, nothing is updated
		// and no error is raised.
		getJdbcTemplate().update(SET_REPO_VERSION, new Object[] { Integer.valueOf(newLevel), new Date() }, REPO_VERSION_ARG_TYPES);
	}

	/** Every patch up to the stored level counts as applied. */
	public boolean isPatchApplied(int patchLevel) throws MigrationException {
		return patchLevel <= getPatchLevel();
	}

	/** Going back below a patch leaves the level just under it, so that patch runs again. */
	public void updatePatchLevelAfterRollBack(int rollbackLevel) throws MigrationException {
		updatePatchLevel(rollbackLevel - 1);
	}

	/** The levels from 1 up to the stored level. */
	public Set<Integer> getPatchesApplied() throws MigrationException {
		return IntStream.rangeClosed(1, getPatchLevel()).boxed().collect(Collectors.toSet());
	}

	/** inherited docs */
	public void createPatchStoreIfNeeded() throws MigrationException {
		// The version table must already exist before a migration runs.
		throw new UnsupportedOperationException("create patch store not supported");
	}

	/** inherited docs */
	public boolean isPatchStoreLocked() throws MigrationException {
		throw new UnsupportedOperationException("locking not supported");
	}

	/** inherited docs */
	public void lockPatchStore() throws MigrationException, IllegalStateException {
		throw new UnsupportedOperationException("locking not supported");
	}

	/** inherited docs */
	public void unlockPatchStore() throws MigrationException {
		throw new UnsupportedOperationException("locking not supported");
	}

	/**
	 * Convenience method for subclasses.
	 * @return the context's JDBC template
	 */
	protected JdbcTemplate getJdbcTemplate() throws MigrationException {
		try {
			return context.getJdbcTemplate();
		} catch (SQLException e) {
			throw new MigrationException("Could not get JDBC template from context", e);
		}
	}
}
