/*
 * Upgrades an Oracle monitored database and builds the vendor event type catalog for it. On Amazon
 * deployments the upgrade creates RDS views. Elsewhere, if the monitoring user owns none of the X
 * views yet, it creates views named x_$... over the x$ tables through SYS.UTL_CON with one
 * generated key and grants the monitoring user select on them. In both cases it then reconciles
 * the predicate collection setting with the detected version. The event map is read from
 * v$event_name, with each row classified for blocking, file and RAC handling, then extended with
 * one derived entry per v$latch row under the latch free event and with two fixed derived entries.
 */
package com.zaltadex.idc.database.service.upgrade;

import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.idc.database.domain.EventType;
import com.zaltadex.idc.database.domain.FileeType;
import com.zaltadex.idc.database.service.UpgradeService;
import com.zaltadex.idc.wizard.dao.OracleSetupDao;
import com.zaltadex.ignite.common.parameters.FeatureState;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;
import com.zaltadex.iwc.core.utils.ValueTransformer;
import com.zaltadex.iwc.explainplans.utils.PlanUtils;
import com.telletix.dpa.credentials.service.CredentialsService;
import com.telletix.dpa.database.properties.domain.enums.DeploymentLocationType;

import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.util.Assert;

public class OracleUpgradeService extends AbstractUpgradeService implements UpgradeService {

	/**
	 * Compared case-insensitively against event names; the single matching event becomes the
	 * parent id of every latch-derived event.
	 */
	private static final String LATCH_FREE = "latch free";

	/**
	 * The event query is assembled from these three parts, with the wait_class column inserted
	 * only for Oracle 10 and later; see getEventTypeMapQuery.
	 */
	private static final String GET_EVENT_TYPE_MAP_SQL_PREFIX = "SELECT event#, name, parameter1, parameter2, parameter3";
	private static final String GET_EVENT_TYPE_MAP_WAIT_CLASS = ", wait_class";
	private static final String GET_EVENT_TYPE_MAP_SQL_SUFFIX = " FROM v$event_name";
	private static final String GET_LATCH_TYPE_MAP_SQL = "SELECT latch#, name FROM v$latch";
	/**
	 * Classpath resource whose property values, lowercased, name wait events that are never
	 * classified as file waits, whatever their parameter names say.
	 */
	private static final String EXCLUDE_FILE_WAIT_TYPES_FILE = "/resources/repository/exclude_file_wait_types.properties";

	/**
	 * Parameter names that mark an event parameter as a file number; getFileEventType matches
	 * lowercased parameter names against these exact strings, so 'File#' counts but 'file# ' with
	 * a trailing space does not.
	 */
	private final Set<String> validFileStringValues = new HashSet<String>(Arrays.asList("file_id",
	                                                                                    "file#",
	                                                                                    "0 or file #",
	                                                                                    "fileno",
	                                                                                    "file number",
	                                                                                    "file",
	                                                                                    "file id"));

	/**
	 * Both collaborators are set through setters and are dereferenced during the upgrade; the
	 * credentials service supplies the monitoring user that receives the grants.
	 */
	private OracleSetupDao oracleSetupDao;
	private CredentialsService credentialsService;

	/**
	 * Any exception raised here, including the IllegalStateException from a failed Assert.state
	 * precheck, is caught by the outer handler and only logged at debug level, so the upgrade does
	 * not propagate these failures, and a failure part way leaves the later views, grants and the
	 * predicate setting unchanged.
	 */
	@Override
	protected void upgradeMonitoredDatabase() {
		DatabaseVersion version = getMonitoredDatabaseProperties().getDatabaseVersion();
		try {
			// The monitoring user's name is needed for the UTL_CON privilege check and for the
			// select grants below.
			String username = credentialsService.getCredentials(getMonitoredDatabaseProperties().getId()).getUsername();
			DeploymentLocationType location =
					DeploymentLocationType.fromString(getMonitoredDatabaseProperties().getParameter(Parameter.DATABASE_DEPLOYMENT).getValue());
			// The UTL_CON path below runs only for non-Amazon locations and only when the
			// monitoring user owns none of the X views, so a database already prepared that way is
			// left untouched.
			if (location == DeploymentLocationType.AMAZON) {
				getOracleSetupDao().createRdsViews();
			} else {
				if (!getOracleSetupDao().anyXViewOwnedByMonUserExists()) {

					// Both prechecks run before any view is created, so a missing package or
					// privilege stops the upgrade before the database is changed.
					Assert.state(getOracleSetupDao().validateUTLCONPackage(), "SYS.UTL_CON does not exist");

					Assert.state(getOracleSetupDao().validateUserForUTLCONExecute(username),
							"monitoring user does not have EXECUTE privilege on SYS.UTL_CON");

					// One key is generated per upgrade and passed to every view creation and grant
					// below.
					String packageKey = generatePackageKey();

					String viewName = "x_$kglna1";
					getOracleSetupDao().createViewWithUTLCON(viewName, "select * from x$kglna1", true, packageKey);

					viewName = "x_$ksuse";
					getOracleSetupDao().createViewWithUTLCON(viewName, "select * from x$ksuse", true, packageKey);

					viewName = "x_$ksusecst";
					getOracleSetupDao().createViewWithUTLCON(viewName, "select * from x$ksusecst", true, packageKey);

					viewName = "x_$kcccf";
					getOracleSetupDao().createViewWithUTLCON(viewName, "select * from x$kcccf", true, packageKey);

					viewName = "x_$kglcursor";
					getOracleSetupDao().createViewWithUTLCON(viewName, "select * from x$kglcursor", true, packageKey);

					viewName = "x_$kcfio";
					getOracleSetupDao().createViewWithUTLCON(viewName, "select * from x$kcfio", true, packageKey);

					viewName = "x_$kcftio";
					getOracleSetupDao().createViewWithUTLCON(viewName, "select * from x$kcftio", true, packageKey);

					// A null version is treated like 11 or later, so the alert log view is
					// attempted when the version is unknown; its failure is logged at debug and
					// does not stop the remaining steps.
					if (version == null || version.getMajorVersionNumber() >= 11) {
						try {
							viewName = "x_$dbgalertext";
							getOracleSetupDao().createViewWithUTLCON(viewName, "select * from x$dbgalertext", true, packageKey);
						} catch (Exception e) {
							logger.debug("Error creating view for x$dbgalertext (can ignore): {}", e.toString());
						}
					}

					// These grants name the seven views created above; the alert view is granted
					// separately so that its failure cannot block them.
					List<String> permissions = new ArrayList<String>();
					permissions.add("select on x_$kglna1");
					permissions.add("select on x_$ksuse");
					permissions.add("select on x_$ksusecst");
					permissions.add("select on x_$kcccf");
					permissions.add("select on x_$kglcursor");
					permissions.add("select on x_$kcfio");
					permissions.add("select on x_$kcftio");
					String[] stringPermissions = permissions.toArray(new String[permissions.size()]);
					getOracleSetupDao().grantObjectPermissionsWithUTLCON(username, stringPermissions, false, packageKey);

					if (version == null || version.getMajorVersionNumber() >= 11) {
						try {
							permissions.clear();
							permissions.add("select on x_$dbgalertext");
							String[] stringPermissionsdb = permissions.toArray(new String[permissions.size()]);
							getOracleSetupDao().grantObjectPermissionsWithUTLCON(username, stringPermissionsdb, false, packageKey);
						} catch (Exception e) {
							logger.debug("Error granting select on view x_$dbgalertext (can ignore): {}", e.toString());
						}
					}

					// Synonyms are created only for the two file I/O views; a failure here is
					// logged as a warning and the predicate step still runs.
					try {
						getOracleSetupDao().createSynonym("x$kcfio", "sys.x_$kcfio");
						getOracleSetupDao().createSynonym("x$kcftio", "sys.x_$kcftio");
					} catch (Exception e) {
						logger.warn("Error recreating synonyms: {}", e.toString());
					}

				}
			}

			// Auto-enable Predicate collection depending on the database version.
			Integer databaseId = getMonitoredDatabaseProperties().getId();
			ParameterValue predicateCollectionOption = getParameterService().getDatabaseParameterValue(
					databaseId, Parameter.PLANPOLL_COLLECT_PREDICATES);
			// A stored value that FeatureState cannot resolve is read as AUTO_OFF, which makes it
			// eligible for the automatic update below.
			FeatureState pcState =
					FeatureState.valueOfWithDefault(predicateCollectionOption.getString(),
					                                FeatureState.AUTO_OFF);
			// Auto-turn off/on predicate collection depending on newly-detected versions
			if (pcState == FeatureState.AUTO_ON || pcState == FeatureState.AUTO_OFF) {
				// Only the automatic states are rewritten, so an explicit setting survives
				// upgrades; for example AUTO_OFF becomes AUTO_ON when PlanUtils reports predicate
				// collection as supported for the upgraded version.
				boolean upgradedVersionSupportsPredicateParsing = PlanUtils.isPredicateCollectionSupported(version);
				predicateCollectionOption =
						new ParameterValue(upgradedVersionSupportsPredicateParsing ? FeatureState.AUTO_ON.toString()
						                                                           : FeatureState.AUTO_OFF.toString());
				getParameterService().updateDatabaseParameterValue(databaseId,
				                                                   Parameter.PLANPOLL_COLLECT_PREDICATES,
				                                                   predicateCollectionOption);
			}

		} catch (Exception e) {
			logger.debug("Could not recreate monitoring views on monitored database when upgraded to [{}] due to [{}].", version, e.getMessage());
		}
	}

	/**
	 * Reads the exclusion resource on every call and collects its property values, not its keys,
	 * lowercased with the English locale to match the lowercased event names in getFileEventType.
	 * A missing resource throws RuntimeException, and an IOException is logged and rethrown
	 * wrapped, so getEventTypeMap fails before touching the database.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private Set<String> loadExcludeFileWaitNames() {
		try {
			try (InputStream excludeFileWaitTypesFileStream = getClass().getResourceAsStream(EXCLUDE_FILE_WAIT_TYPES_FILE)) {
				Set<String> excludeFileWaitNames = new HashSet<String>();
				Properties excludeFileWaitTypesProperties = new Properties();
				if (excludeFileWaitTypesFileStream == null) {
					throw new RuntimeException("failed to load file wait types to exclude");
				} else {
					excludeFileWaitTypesProperties.load(excludeFileWaitTypesFileStream);
				}
				// The raw cast is needed because Properties exposes keySet as Set<Object>; keys
				// read by Properties.load are Strings.
				for (String key : (Set<String>) (Set) excludeFileWaitTypesProperties.keySet()) {
					String value = excludeFileWaitTypesProperties.getProperty(key);
					if (value != null) {
						excludeFileWaitNames.add(value.toLowerCase(Locale.ENGLISH));
					}
				}
				return excludeFileWaitNames;
			}
		} catch (IOException e) {
			logger.error("failed to load file wait types to exclude", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Yields 'SELECT event#, name, parameter1, parameter2, parameter3, wait_class FROM
	 * v$event_name' for Oracle 10 or later, and the same text without ', wait_class' for older
	 * versions.
	 */
	private String getEventTypeMapQuery() {
		StringBuilder query = new StringBuilder();
		query.append(GET_EVENT_TYPE_MAP_SQL_PREFIX);
		if (isOracle10OrGreater()) {
			query.append(GET_EVENT_TYPE_MAP_WAIT_CLASS);
		}
		query.append(GET_EVENT_TYPE_MAP_SQL_SUFFIX);
		return query.toString();
	}

	/**
	 * Reads the current version on each call, so the row loop and the classifiers consult the
	 * properties once per check for every event.
	 */
	private boolean isOracle10OrGreater() {
		return getMonitoredDatabaseProperties().getCurrentVersion().getMajorVersionNumber() >= 10;
	}

	/**
	 * Keys are event# values as strings. Each value carries the name, the three parameter names,
	 * the wait class on Oracle 10 and later, and the blockee, file and RAC flags derived from
	 * them. The wait class must be set before classification, because isBlockeeEventType and
	 * isRACEventType read it.
	 */
	@Override
	public Map<String, EventType> getEventTypeMap() {
		Set<String> excludeFileWaitNames = loadExcludeFileWaitNames();
		Map<String, EventType> eventTypeMap = new HashMap<String, EventType>();
		DataSource monitoredDatabaseDataSource = getMonitoredDatabaseDataSource();
		Connection monitoredDatabaseConnection = null;
		PreparedStatement monitoredDatabaseEventStatement = null;
		ResultSet monitoredDatabaseEventResultset = null;
		String latchFreeEventType = null;
		try {
			monitoredDatabaseConnection = DataSourceUtils.getConnection(monitoredDatabaseDataSource);
			monitoredDatabaseEventStatement = monitoredDatabaseConnection.prepareStatement(getEventTypeMapQuery());
			monitoredDatabaseEventResultset = monitoredDatabaseEventStatement.executeQuery();
			while (monitoredDatabaseEventResultset.next()) {
				String eventType = monitoredDatabaseEventResultset.getString("event#");
				EventType oracleEventType = new EventType(monitoredDatabaseEventResultset.getString("name"));
				oracleEventType.setPrimary(monitoredDatabaseEventResultset.getString("parameter1"));
				oracleEventType.setSecondary(monitoredDatabaseEventResultset.getString("parameter2"));
				oracleEventType.setTertiary(monitoredDatabaseEventResultset.getString("parameter3"));
				if (isOracle10OrGreater()) {
					oracleEventType.setWaitClass(monitoredDatabaseEventResultset.getString("wait_class"));
				}
				oracleEventType.setBlockee(isBlockeeEventType(oracleEventType));
				oracleEventType.setFile(getFileEventType(oracleEventType, excludeFileWaitNames));
				// Now check for special handling oracle event types.
				if (isRACEventType(oracleEventType)) {
					oracleEventType.setGroup("RAC");
				}
				if (isLatchFreeEventType(oracleEventType)) {
					// Only one "latch free" event type is expected; its id prefixes the latch event ids.
					Assert.state((latchFreeEventType == null),
					             "Did not expect more than 1 \"latch free\" event types.");
					// A second latch free row raises IllegalStateException, which is not an
					// SQLException, so it skips translation and reaches the caller after the
					// finally cleanup.
					latchFreeEventType = eventType;
				}
				eventTypeMap.put(eventType, oracleEventType);
			}

			// Latch rows are added only when a latch free event was found; each gets the key
			// eventId.latchNumber, so latch free event '96' with latch# '12' gives '96.12', and
			// each is always a blockee and never a file wait.
			if (latchFreeEventType != null) {
				monitoredDatabaseEventStatement = monitoredDatabaseConnection.prepareStatement(GET_LATCH_TYPE_MAP_SQL);
				monitoredDatabaseEventResultset = monitoredDatabaseEventStatement.executeQuery();
				while (monitoredDatabaseEventResultset.next()) {
					String eventType = createVendorIdForLatch(latchFreeEventType,
					                                          monitoredDatabaseEventResultset.getString("latch#"));
					EventType latchEventType = new EventType(monitoredDatabaseEventResultset.getString("name"),
					                                         "DERIVED");
					latchEventType.setBlockee(true);
					latchEventType.setFile(FileeType.Not_File);
					eventTypeMap.put(eventType, latchEventType);
				}
			}

			// Add in derived EventTypes
			EventType cpuEventType = new EventType("CPU", "DERIVED");
			// The derived CPU and Memory/CPU entries use the fixed keys -9999 and -8888, the same
			// keys the Sybase service uses, and put replaces any database row stored under the
			// same string.
			eventTypeMap.put("-9999", cpuEventType);
			EventType memoryEventType = new EventType("Memory/CPU", "DERIVED");
			eventTypeMap.put("-8888", memoryEventType);

		} catch (SQLException sqle) {
			// Resources are released before translating, and the locals are then nulled so the
			// finally block receives nulls instead of the already released objects.
			cleanupDatabaseResources(monitoredDatabaseDataSource, monitoredDatabaseConnection,
			                         monitoredDatabaseEventStatement, monitoredDatabaseEventResultset);
			monitoredDatabaseDataSource = null;
			monitoredDatabaseConnection = null;
			monitoredDatabaseEventStatement = null;
			monitoredDatabaseEventResultset = null;
			// The translated exception carries the rebuilt event query as its SQL text, even when
			// the failure came from the latch query.
			throw getExceptionTranslator().translate("OracleEventMapping",
			                                         getEventTypeMapQuery(),
			                                         sqle);
		} finally {
			cleanupDatabaseResources(monitoredDatabaseDataSource, monitoredDatabaseConnection,
			                         monitoredDatabaseEventStatement, monitoredDatabaseEventResultset);
		}
		return eventTypeMap;
	}

	/**
	 * On Oracle 10 and later an event is excluded exactly when its wait class equals 'idle'
	 * ignoring case; older versions, which are not queried for a wait class, fall back to the
	 * inherited rule.
	 */
	@Override
	public boolean isEventTypeExcluded(EventType eventType) {
		if (isOracle10OrGreater()) {
			return "idle".equalsIgnoreCase(eventType.getWaitClass());
		} else {
			return super.isEventTypeExcluded(eventType);
		}
	}

	/**
	 * A null name is never latch free; otherwise the name must equal 'latch free' ignoring case.
	 */
	private boolean isLatchFreeEventType(EventType oracleEventType) {
		Assert.notNull(oracleEventType, "Event type parameter must not be null!");
		String oracleEventName = oracleEventType.getName();
		boolean isLatchFreeEvent = false;
		if (oracleEventName != null) {
			isLatchFreeEvent = oracleEventName.equalsIgnoreCase(LATCH_FREE);
		}
		return isLatchFreeEvent;
	}

	/**
	 * Flags an event as RAC when its uppercased name starts with GC or contains GLOBAL CACHE or
	 * GLOBAL CR, or, on Oracle 10 and later, when its wait class is exactly 'Cluster' in that
	 * case; for example 'gc buffer busy' matches by prefix.
	 */
	private boolean isRACEventType(EventType oracleEventType) {
		Assert.notNull(oracleEventType, "Event type parameter must not be null!");
		String oracleEvent = oracleEventType.getName();
		boolean isRACEvent = false;
		if (oracleEvent != null) {
			oracleEvent = oracleEvent.toUpperCase();
			isRACEvent |= oracleEvent.startsWith("GC");
			isRACEvent |= oracleEvent.contains("GLOBAL CACHE");
			isRACEvent |= oracleEvent.contains("GLOBAL CR");
			if (isOracle10OrGreater()) {
				isRACEvent |= "Cluster".equals(oracleEventType.getWaitClass());
			}
		}
		return isRACEvent;
	}

	/**
	 * Returns which of the three parameters holds a file number, testing parameter1, then
	 * parameter2, then parameter3 and stopping at the first match; excluded or unnamed events are
	 * Not_File. For example, parameters 'File#', 'block#', 'blocks' give Primary, while 'block#',
	 * 'file number' give Secondary.
	 */
	private FileeType getFileEventType(EventType oracleEventType, Set<String> excludeFileWaitNames) {
		Assert.notNull(oracleEventType, "Event type parameter must not be null!");
		FileeType fileType = FileeType.Not_File;
		String oracleEvent = oracleEventType.getName();
		if (oracleEvent != null &&
				!excludeFileWaitNames.contains(oracleEvent.toLowerCase(Locale.ENGLISH))) {
			String primary = oracleEventType.getPrimary();
			if (primary != null) {
				primary = primary.toLowerCase(Locale.ENGLISH);
				if (validFileStringValues.contains(primary.toLowerCase())) {
					fileType = FileeType.Primary;
				}
			}
			if (fileType == FileeType.Not_File) {
				String secondary = oracleEventType.getSecondary();
				if (secondary != null) {
					secondary = secondary.toLowerCase(Locale.ENGLISH);
					if (validFileStringValues.contains(secondary.toLowerCase())) {
						fileType = FileeType.Secondary;
					}
				}
			}
			if (fileType == FileeType.Not_File) {
				String tertiary = oracleEventType.getTertiary();
				if (tertiary != null) {
					tertiary = tertiary.toLowerCase(Locale.ENGLISH);
					if (validFileStringValues.contains(tertiary.toLowerCase())) {
						fileType = FileeType.Tertiary;
					}
				}
			}
		}
		return fileType;
	}

	/**
	 * Marks an event as a blockee when its uppercased name starts with ENQ; Oracle 10 and later
	 * also accept the wait class 'Concurrency' in exact case, while older versions instead accept
	 * names containing ROW CACHE.
	 */
	private boolean isBlockeeEventType(EventType oracleEventType) {
		Assert.notNull(oracleEventType, "Event type parameter must not be null!");
		String oracleEvent = oracleEventType.getName();
		boolean isBlockeeEvent = false;
		if (oracleEvent != null) {
			oracleEvent = oracleEvent.toUpperCase();
			isBlockeeEvent |= oracleEvent.startsWith("ENQ");
			if (isOracle10OrGreater()) {
				isBlockeeEvent |= "Concurrency".equals(oracleEventType.getWaitClass());
			} else {
				isBlockeeEvent |= oracleEvent.contains("ROW CACHE");
			}
		}
		return isBlockeeEvent;
	}

	/**
	 * Produces the composite map key for a latch-derived event: the event id, a dot, then the
	 * latch number.
	 */
	private String createVendorIdForLatch(String event, String latch) {
		StringBuilder builder = new StringBuilder();
		builder.append(event);
		builder.append('.');
		builder.append(latch);
		return builder.toString();
	}

	/**
	 * Builds a key from four random letters from A to T (nextInt(20) offset from 'A'), then the
	 * database's formatted system date, then four to seven more such letters (nextInt(4) + 4). It
	 * returns what ValueTransformer resolves after the assembled text is applied to it. Each call
	 * draws fresh randomness and queries the database for the date.
	 */
	private String generatePackageKey() {
		StringBuilder key = new StringBuilder();
		final int upper_ascii_diff = 20;
		SecureRandom random = new SecureRandom();
		// first set of random characters
		for (int i = 0; i < 4; i++) {
			key.append((char) (random.nextInt(upper_ascii_diff) + "A".charAt(0)));
		}
		key.append(getOracleSetupDao().getFormattedSysDate());

		// second set of random characters
		int rand = random.nextInt(4) + 4;
		for (int i = 0; i < rand; i++) {
			key.append((char) (random.nextInt(upper_ascii_diff) + "A".charAt(0)));
		}

		ValueTransformer.applyTransform(this, 11,
		                                0,
		                                key.toString());
		return ValueTransformer.resolveValue(this).toString();
	}

	/**
	 * upgradeMonitoredDatabase and generatePackageKey reach the DAO through this getter, so a
	 * subclass override of it changes which DAO they use.
	 */
	public OracleSetupDao getOracleSetupDao() {
		return this.oracleSetupDao;
	}

	public void setOracleSetupDao(OracleSetupDao oracleSetupDao) {
		this.oracleSetupDao = oracleSetupDao;
	}

	public void setCredentialsService(CredentialsService credentialsService) {
		this.credentialsService = credentialsService;
	}
}
