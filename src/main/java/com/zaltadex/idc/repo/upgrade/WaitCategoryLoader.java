/*
 * Reloads the CON_WAIT_CATEGORIES table from a classpath file of category,wait-event-name lines
 * when the wait-category artifact appears in an upgrade list. upgradeNeeded filters the list by
 * artifact name and runs a TransactionUpgrade for each match. That callback clears the table,
 * reads the file into a map from category to sorted event names, inserts one row per pair, and
 * then records the new version. Any failure marks the transaction rollback-only, so the delete,
 * the inserts and the version update are committed together or not at all.
 */
package com.zaltadex.idc.repo.upgrade;

import com.zaltadex.iwc.repository.RepositoryArtifact;
import com.zaltadex.iwc.repository.RepositoryVersionedArtifact;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.springframework.dao.DataAccessException;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;

public class WaitCategoryLoader extends UpgradeNotificationListenerImpl {

	private static final RepositoryVersionedArtifact CON_WAIT_CATEGORY_VERSION = RepositoryVersionedArtifact.CON_WAIT_CATEGORY_VERSION;

	private static final String TRUNCATE_CON_WAIT_CATEGORIES = "delete from CON_WAIT_CATEGORIES";
	private static final String INSERT_CON_WAIT_CATEGORIES		= "insert into CON_WAIT_CATEGORIES (CATEGORY, WAIT_EVENT_NAME) values (?,?)";
    /**
     * Classpath resource name, resolved through this class's class loader in getWaitCategoryList.
     */
    private String propertyFileName;
    
    public void setPropertyFileName(String propertyFileName) {
		this.propertyFileName = propertyFileName;
	}

    /* Called if an upgrade is required.
	 * @see com.zaltadex.idc.repo.upgrade.UpgradeNotificationListener#upgradeNeeded(java.util.List)
	 */
	@Override
	public void upgradeNeeded(List<RepositoryArtifact> artifacts) {

		for (RepositoryArtifact artifact : artifacts) {
			String artfifactName = CON_WAIT_CATEGORY_VERSION.getArtifactName();
			// Filter out artifacts that we don't care about
			if (!artfifactName.equals(artifact.getArtifactName()))
				continue;
			
			// Perform upgrades in a transaction
			getTransactionTemplate().execute( new TransactionUpgrade() );
		}
	}

	/**
	 * Used in a Spring transaction to contain the upgrade in a transaction
	 */
	class TransactionUpgrade implements TransactionCallback {

		@Override
		public Object doInTransaction(TransactionStatus status) {

			try{
				loadPropertyTable();
				// This runs only after the load succeeds, so an exception while loading skips the
				// version update.
				updateVersion(CON_WAIT_CATEGORY_VERSION);
			} catch (Exception e) {
				logger.warn("Error occurred updating {}. Upgrade not performed.", CON_WAIT_CATEGORY_VERSION.getArtifactName(), e);

				// Mark the transaction for rollback to undo the changes
				status.setRollbackOnly();
			}
			return null;
		}

	}

    private void loadPropertyTable() throws Exception {
	    truncateTable();
	    HashMap<String, Set<String>> deviceList = getWaitCategoryList();
        for (String category : deviceList.keySet()) {
            for (String waitEventName : deviceList.get(category)) {
		        insertDevice(category, waitEventName);
            }
        }
    }

    private HashMap<String, Set<String>> getWaitCategoryList() throws Exception{
        HashMap<String, Set<String>> ret = new HashMap<>();

        try{
            InputStream inputStream = this.getClass().getClassLoader().getResourceAsStream(propertyFileName);
			if (inputStream == null) {
				throw new FileNotFoundException("Can't find file " + propertyFileName);
			}
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String line;

            while((line = bufferedReader.readLine()) != null) {

				// comments
                if (line.trim().startsWith("#"))
                    continue;

				// Records will be CSV records
				int comma = line.indexOf(",");
				// Lines with no comma, or with a comma in the first position (an empty category),
				// are skipped. For example, ",x" is ignored, while "A,b,c" splits at the first
				// comma into category "A" and event "b,c".
				if (comma <= 0)
					continue;

				// Read [Category],[WaitEventName]
                try{
                    String category = line.substring(0,comma).trim();
                    // A trailing comma, as in "A,", yields an empty event name, and that empty
                    // name is still stored.
                    String waitEventName = line.substring(comma + 1).trim();
                    Set<String> waitEventNames = ret.get(category);

                    if (waitEventNames == null){
                        // A TreeSet drops duplicate names and keeps each category's names sorted,
                        // so a repeated line produces only one inserted row.
                        waitEventNames = new TreeSet<>();
                        ret.put(category,waitEventNames);
                    }
                    waitEventNames.add(waitEventName);
                } catch (StringIndexOutOfBoundsException e){
                }
            }

            return ret;
        }
        catch (Exception e){
            // Any failure, including a missing file, is rethrown as a plain Exception naming the
            // file. doInTransaction then logs it and marks the transaction for rollback.
            throw new Exception("Error occurred reading " + propertyFileName);
        }

    }

    private void truncateTable() throws DataAccessException {
		// Deleting every row makes the reload replace the previous contents rather than merge with
		// them.
		getJdbcTemplate().execute(TRUNCATE_CON_WAIT_CATEGORIES);
	}

    private int insertDevice(String category, String waitEventName) throws DataAccessException {
		Object[] params = new Object[]{ category, waitEventName };

		return getJdbcTemplate().update(INSERT_CON_WAIT_CATEGORIES, params);
	}


}
