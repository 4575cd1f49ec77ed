/*
 * Normalizes Oracle wait events during a summary poll by giving them repository file and object
 * ids. init must run first: after the parent setup it loads the data-file limit and the highest
 * accepted Oracle file number, which lookupDatabaseFile checks against. normalizeOther then
 * resolves files event by event, mapping each event's wait text to the parameter that holds its
 * file number. It resolves objects in batches, serving native object ids from the inherited cache
 * and sending only misses to the lookup DAO.
 */
package com.zaltadex.idc.database.service.summarypoll;

import com.zaltadex.idc.database.dao.DatabaseFileLookupDao;
import com.zaltadex.idc.database.dao.DatabaseObjectLookupDao;
import com.zaltadex.idc.database.domain.FileInfo;
import com.zaltadex.idc.database.domain.FileeType;
import com.zaltadex.idc.database.domain.SQLWaitEvent;
import com.zaltadex.idc.database.domain.SQLWaitEventList;
import com.zaltadex.idc.database.service.SummaryPollService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OracleSummaryPollService extends AbstractSummaryPollService implements SummaryPollService {

	/**
	 * Applies whenever the system property is absent, blank, unparsable or cannot be read.
	 */
	private static long DEFAULT_MAX_FILE_NUMBER = 1000000L;

	private int maxDataFiles;

	/**
	 * Inclusive upper bound for accepted file numbers; Long.MAX_VALUE when the system property is
	 * zero or negative.
	 */
	private long maxFileNumber;
	
	@Override
	public void init() throws Exception {
		super.init();   
		// Read once here and reused for every data file lookup in later polls.
		maxDataFiles = getDatabaseFileLookupDao().getMaxDataFiles();
		determineMaximumPossibleFileNumber();
	} 

	@Override
	protected void normalizeOther(List waitEventLists) {
		normalizeDatabaseFiles(waitEventLists);
		normalizeDatabaseObjects(waitEventLists);
	}
	
	/**
	 * Using the file type mapping of the external wait events, determine the
	 * file type (i.e Primary, Tertiary, etc), and normalize the oracle file
	 * number accordingly
	 * 
	 * @param waitEventLists
	 */
	private void normalizeDatabaseFiles(List waitEventLists) {
		SQLWaitEventList currentWaitEventList;
		SQLWaitEvent sqlWaitEvent;
		
		// Loop through wait event lists and look up the database file of each wait event
		int resultSize = waitEventLists.size();
		for (int i = 0; i < resultSize; i++) {
			
			currentWaitEventList = (SQLWaitEventList) waitEventLists.get(i);

			int listSize = currentWaitEventList.size();
			for (int j = 0; j < listSize; j++) {
				sqlWaitEvent = currentWaitEventList.get(j);
	
				// determine file type, normalize when configured.
				lookupDatabaseFile(sqlWaitEvent);
			}
		}
	}
	private void normalizeDatabaseObjects(List<SQLWaitEventList> waitEventLists) {
		// Groups cache misses by native id so each distinct id is fetched once, however many
		// events share it.
		Map<Long, List<SQLWaitEvent>> nativeObjectIDWaitEventMap = new HashMap<Long, List<SQLWaitEvent>>();
		
		for (SQLWaitEventList eventList : waitEventLists) {
			// Lists without object polling keep their events' object ids untouched.
			if (eventList.isObjectPollEnabled()) {
				int size = eventList.size();
				for (int i = 0; i < size; i++) {
					SQLWaitEvent event = eventList.get(i);
	
					Long nativeObjectID = event.getNativeObjectID();
					if (nativeObjectID != null && nativeObjectID > 0L) {
						
						Long objID = lookupDatabaseObjectFromCache(nativeObjectID);
						if (objID == null) {
							List<SQLWaitEvent> list = nativeObjectIDWaitEventMap.get(nativeObjectID);
							if (list == null) {
								list = new ArrayList<SQLWaitEvent>();
								nativeObjectIDWaitEventMap.put(nativeObjectID, list);
							}
							list.add(event);
						} else {
							event.setObjectID(objID);
						}
					} else {
						// Null, zero or negative native ids cannot be looked up and are marked
						// OBJECT_NOT_SPECIFIED instead.
						event.setObjectID(DatabaseObjectLookupDao.OBJECT_NOT_SPECIFIED);
					}
				}
			}
		}
		
		if (!nativeObjectIDWaitEventMap.isEmpty()) {

			int objectFetchSize = getObjectFetchSize();
			List<Long> objectIds = new ArrayList<Long>(objectFetchSize);
			Map<Long, Long> resultMap = new HashMap<Long, Long>();
			// Ids are sent in batches of the fetch size: 250 distinct ids with a fetch size of 100
			// give two calls of 100 in this loop and a final call of 50 below. A fetch size of
			// zero or less makes every id its own call.
			for (Long nativeObjectID : nativeObjectIDWaitEventMap.keySet()) {
				objectIds.add(nativeObjectID);
				if (objectIds.size() >= objectFetchSize) {
					resultMap.putAll(lookupDatabaseObjects(objectIds));
					objectIds.clear();
				}
			}

			if (!objectIds.isEmpty()) {
				resultMap.putAll(lookupDatabaseObjects(objectIds));
			}

			// Each returned mapping is cached and copied to all events grouped under that native
			// id; ids absent from the result leave their events unchanged. The equality check
			// guards the grouping and fails the poll if an event sits under the wrong id.
			for (Map.Entry<Long, Long> entry : resultMap.entrySet()) {
				Long nativeObjectID = entry.getKey();
				Long objectID = entry.getValue();
				addDatabaseObjectToCache(nativeObjectID, objectID);
				List<SQLWaitEvent> waitEvents = nativeObjectIDWaitEventMap.get(nativeObjectID);
				for (SQLWaitEvent waitEvent: waitEvents) {
					if (nativeObjectID.equals(waitEvent.getNativeObjectID())) {
						waitEvent.setObjectID(objectID);
					} else {
						throw new IllegalStateException("expected native object id [" + nativeObjectID + "] but got [" + waitEvent.getNativeObjectID() + "]");
					}
				}
			}
		}
	}

	private void lookupDatabaseFile(SQLWaitEvent sqlWaitEvent) {

		if (sqlWaitEvent.getWaitEvent().equals("-8888") ||
			sqlWaitEvent.getWaitEvent().equals("-8888") ) {
			return;
		}

		// The file-type map here and the control file list below are both fetched through the DAO
		// for every event.
		FileeType fileType = getFileWaitEventMap().get(sqlWaitEvent.getWaitText());

		if (fileType == null || fileType == FileeType.Not_File) {
			return;
		}

		// determine oracle file number from event:
		Long oracleFileNumber = Long.valueOf(-1);

		// The file type says which event parameter carries the file number; any other type keeps
		// -1, which the range check below rejects.
		switch (fileType) {
		case Primary:
			oracleFileNumber = sqlWaitEvent.getPrimary();
			break;
		case Secondary:
			oracleFileNumber = sqlWaitEvent.getSecondary();
			break;
		case Tertiary:
			oracleFileNumber = sqlWaitEvent.getTertiary();
			break;
		default:
			break;
		}

		// Accepted numbers run from 0 to maxFileNumber inclusive; with the default of 1000000, a
		// value of 1000001 returns here and the event's file id is not set.
		if ((oracleFileNumber == null) || (oracleFileNumber < 0)
				|| (oracleFileNumber > maxFileNumber)) {
			return;
		}

		Long confFileId = null;

		// Control file waits get the constant RDS_CTRL_FILE when ORACLE_LOOKUP_CONTROL_FILES is
		// off and a real lookup when it is on. Other waits need a positive number, so file number
		// 0 ends with a null file id being set.
		if (getControlFileWaitEventList().contains(sqlWaitEvent.getWaitText())) {

			if (!getMonitoredDatabaseProperties().getParameter(Parameter.ORACLE_LOOKUP_CONTROL_FILES).getBoolean()) {
				confFileId = DatabaseFileLookupDao.RDS_CTRL_FILE;
			} else {
				confFileId = getDatabaseFileLookupDao().lookupControlFile(oracleFileNumber);
			}

		} else if (oracleFileNumber > 0) {

			FileInfo fi = getDatabaseFileLookupDao().lookupDatabaseFileOracle(
					oracleFileNumber, maxDataFiles);
			if (fi != null) {
				confFileId = fi.getConfId();
			}
		}
		
		logger.trace("File Type: {} Oracle File Number: {} Conf File Id: {}", fileType, oracleFileNumber, confFileId);
		sqlWaitEvent.setFileID(confFileId);
	}

	private Long lookupDatabaseObjectFromCache(Long nativeObjectId) {
		return getFromDatabaseObjectCache(nativeObjectId);
	}
	private void addDatabaseObjectToCache(Long nativeObjectId, Long objectId) {
		putInDatabaseObjectCache(nativeObjectId, objectId);
	}
	private Map<Long, Long> lookupDatabaseObjects(List<Long> databaseObjects) {
		return getDatabaseObjectLookupDao().lookupDatabaseObjects(databaseObjects);
	}
	private Map<String, FileeType> getFileWaitEventMap() {
		return getSqlWaitEventDao().getExternalEventIdsByFilee();
	}
	private List getControlFileWaitEventList() {
		return getSqlWaitEventDao().getExternalEventIdsByNameLike("%control file%");
	}
	private int getObjectFetchSize() {
		return getDatabaseParameter(getMonitoredDatabaseProperties().getId(), Parameter.OBJECTPOLL_FETCH_SIZE).getInteger();
	}

	/**
	 * Example: a property of 500 gives 500, 0 or -3 removes the limit, and abc or an empty value
	 * keeps 1000000. The outer catch keeps the default if reading the property fails.
	 */
	private void determineMaximumPossibleFileNumber() {
		maxFileNumber = DEFAULT_MAX_FILE_NUMBER;

		try {
			String valueStr = System
					.getProperty("com.zaltadex.idc.oracle.databaseFile.maxNumber");
			if (StringUtils.hasText(valueStr)) {
				try {
					long value = Long.parseLong(valueStr);
					if (value <= 0 ) {
						logger.debug("Maximum Oracle file number disabled due to value of [{}].",value);
						maxFileNumber = Long.MAX_VALUE;				
					} else {
						logger.debug("Maximum Oracle file number overridden with value [{}]",value);
						maxFileNumber = value;				
					}
				} catch (Exception e) {
					logger.debug("Invalid value [{}] for system property 'com.zaltadex.idc.oracle.databaseFile.maxNumber'",valueStr);
					maxFileNumber = DEFAULT_MAX_FILE_NUMBER;				
				}
			} else {
				maxFileNumber = DEFAULT_MAX_FILE_NUMBER;				
			}
		} catch (Exception ex) {
			maxFileNumber = DEFAULT_MAX_FILE_NUMBER;
			logger.debug("Error determining maximum Oracle file number: {}", ex.toString());
		}

		logger.trace("MaxFileNumber: {}", maxFileNumber);
	}

}
